/*
 * Wraps each frame as a FirebaseVisionImage with NV21 metadata and runs on-device recognition on
 * it. On success the overlay is rebuilt from scratch: it is cleared, then a TextGraphic is added
 * for each recognised element whose text is a key of OcrActivity.mapOcr. The task is returned with
 * these listeners attached, and CameraSource adds its own completion listener to it to let the
 * next frame through.
 */
package ie.quavero.wordfinder;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

/**
 * Runs text recognition on camera frames and marks every recognised word that is in
 * OcrActivity.mapOcr on the overlay, in that word's colour.
 */
public class TextRecognitionProcessor {
    private static final String TAG = TextRecognitionProcessor.class.getSimpleName();
    /**
     * One recognizer per processor, reused for every frame.
     */
    private final FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance().getOnDeviceTextRecognizer();

    /**
     * Recognises one NV21 frame; rotation is in FirebaseVisionImageMetadata's quarter turns.
     */
    public Task<FirebaseVisionText> process(byte[] data, int width, int height, int rotation, final GraphicOverlay overlay) {
        // Width and height are the raw frame's, before turning; the rotation in the metadata tells
        // the recognizer how the frame stands.
        FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                .setWidth(width)
                .setHeight(height)
                .setRotation(rotation)
                .build();
        return detector.processImage(FirebaseVisionImage.fromByteArray(data, metadata))
                .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                    @Override
                    public void onSuccess(FirebaseVisionText text) {
                        // Clearing first drops the previous frame's marks, so only words found in
                        // this frame are shown.
                        overlay.clear();
                        for (FirebaseVisionText.TextBlock block : text.getTextBlocks()) {
                            for (FirebaseVisionText.Line line : block.getLines()) {
                                for (FirebaseVisionText.Element element : line.getElements()) {
                                    // The lookup needs the element's exact text as a key, so a
                                    // difference in case or attached punctuation gives no match.
                                    Integer color = OcrActivity.mapOcr.get(element.getText());
                                    if (color != null) {
                                        overlay.add(new TextGraphic(overlay, element, color));
                                    }
                                }
                            }
                        }
                        // One redraw is posted after all graphics are added.
                        overlay.postInvalidate();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // After a failure the overlay keeps the last successful frame's marks.
                        Log.w(TAG, "Text recognition failed", e);
                    }
                });
    }
}
