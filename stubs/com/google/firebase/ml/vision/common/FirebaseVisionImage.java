/*
 * Stand-in for Firebase ML Kit's image: keeps the luminance of an NV21 frame, turned upright.
 */
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImage {
    private final byte[] grey;
    private final int width;
    private final int height;

    private FirebaseVisionImage(byte[] grey, int width, int height) {
        this.grey = grey;
        this.width = width;
        this.height = height;
    }

    /**
     * NV21 starts with one luminance byte a pixel, row by row.
     */
    public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata) {
        int w = metadata.width;
        int h = metadata.height;
        int turns = metadata.rotation & 3;
        int outWidth = turns % 2 == 0 ? w : h;
        byte[] grey = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int outX = turns == 0 ? x : turns == 1 ? h - 1 - y : turns == 2 ? w - 1 - x : y;
                int outY = turns == 0 ? y : turns == 1 ? x : turns == 2 ? h - 1 - y : w - 1 - x;
                grey[outY * outWidth + outX] = data[y * w + x];
            }
        }
        return new FirebaseVisionImage(grey, outWidth, turns % 2 == 0 ? h : w);
    }

    /**
     * The image as a binary PGM file.
     */
    public byte[] toPgm() {
        byte[] header = ("P5\n" + width + " " + height + "\n255\n").getBytes();
        byte[] pgm = new byte[header.length + grey.length];
        System.arraycopy(header, 0, pgm, 0, header.length);
        System.arraycopy(grey, 0, pgm, header.length, grey.length);
        return pgm;
    }
}
