/*
 * Stand-in for Firebase ML Kit's on-device text recognizer: it hands the image to Debian's
 * tesseract (`tesseract stdin stdout -l eng tsv`) off the main thread and builds blocks, lines
 * and elements from tesseract's word rows.
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Unlike ML Kit's recognizer, which implements Closeable and has a close method that releases its
 * model, this stub has no close method; each processImage call instead starts a fresh tesseract
 * process, and all calls share one single-thread executor.
 */
public class FirebaseVisionTextRecognizer {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public Task<FirebaseVisionText> processImage(final FirebaseVisionImage image) {
        return Tasks.call(EXECUTOR, new Callable<FirebaseVisionText>() {
            @Override
            public FirebaseVisionText call() throws Exception {
                return recognize(image.toPgm());
            }
        });
    }

    private static FirebaseVisionText recognize(byte[] pgm) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", "eng", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(pgm);
        }
        FirebaseVisionText text = new FirebaseVisionText();
        FirebaseVisionText.TextBlock block = null;
        FirebaseVisionText.Line line = null;
        String blockKey = null;
        String lineKey = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
            // Columns: level, page, block, paragraph, line, word, left, top, width, height,
            // confidence, text. Level 5 rows are words.
            for (String row = out.readLine(); row != null; row = out.readLine()) {
                String[] c = row.split("\t");
                if (c.length < 12 || !c[0].equals("5") || c[11].trim().isEmpty()) {
                    continue;
                }
                if (!c[2].equals(blockKey)) {
                    blockKey = c[2];
                    lineKey = null;
                    block = new FirebaseVisionText.TextBlock();
                    text.blocks.add(block);
                }
                if (!(c[3] + "." + c[4]).equals(lineKey)) {
                    lineKey = c[3] + "." + c[4];
                    line = new FirebaseVisionText.Line();
                    block.lines.add(line);
                }
                int left = Integer.parseInt(c[6]);
                int top = Integer.parseInt(c[7]);
                line.elements.add(new FirebaseVisionText.Element(c[11].trim(),
                        new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]))));
            }
        }
        if (process.waitFor() != 0) {
            throw new IOException("tesseract exited with " + process.exitValue());
        }
        return text;
    }
}
