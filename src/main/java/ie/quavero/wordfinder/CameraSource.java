/*
 * Drives one camera device from open to release. start picks the first camera with the wanted
 * facing and sets the supported preview size nearest the requested one, NV21 format and, when
 * asked for and supported, torch flash. It then works out the frame rotation and tells the overlay
 * the upright frame size. Frames come back through FrameCallback in one reusable buffer, and the
 * processing flag lets only one recognition run at a time. The setters take effect only if called
 * before start, which reads them once; stop and start can alternate, and release also drops the
 * processor.
 */
package ie.quavero.wordfinder;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.io.IOException;
import java.util.List;

/**
 * Opens a camera, shows its preview on a surface and hands each preview frame to the frame
 * processor, skipping frames while one is in work. Frames and the processor's results arrive on the
 * main thread.
 */
public class CameraSource {
    /**
     * Static, so MainActivity's flash switch applies to every later camera.
     */
    private static boolean usingTorchMode;

    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Target for nearestSize; while it and the height stay zero, the supported size with the
     * smallest width plus height is nearest.
     */
    private int requestedPreviewWidth;
    private int requestedPreviewHeight;
    /**
     * Chosen in start and read by each frame callback as the frame's width and height.
     */
    private Camera.Size previewSize;
    /**
     * Clockwise quarter turns that bring a frame upright.
     */
    private int rotation;
    private TextRecognitionProcessor frameProcessor;
    /**
     * True from the moment a frame is sent for recognition until its task completes, whether it
     * succeeded or failed.
     */
    private boolean processing;

    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
        this.activity = activity;
        this.graphicOverlay = graphicOverlay;
    }

    public static void setUsingTorchMode(Boolean usingTorchMode) {
        CameraSource.usingTorchMode = usingTorchMode;
    }

    public void setRequestedPreviewWidth(int requestedPreviewWidth) {
        this.requestedPreviewWidth = requestedPreviewWidth;
    }

    public void setRequestedPreviewHeight(int requestedPreviewHeight) {
        this.requestedPreviewHeight = requestedPreviewHeight;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setMachineLearningFrameProcessor(TextRecognitionProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
    }

    /**
     * Opens the camera and starts its preview on the holder's surface. Does nothing while the camera is open.
     */
    public void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        // The id < 0 test ends the loop at the first match, so of two cameras with the same facing
        // the lower id wins, and info keeps that camera's data for the orientation maths below.
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        // A device with no camera of that facing, or none at all, fails here before any camera is
        // opened.
        if (id < 0) {
            throw new IOException("No camera with facing " + facing);
        }
        camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        previewSize = nearestSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> flashModes = parameters.getSupportedFlashModes();
        // flashModes is null when the camera reports no flash; then, or without torch support, the
        // flash mode is left as the camera had it.
        if (usingTorchMode && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        camera.setParameters(parameters);

        // getRotation gives 0 to 3 quarter turns of the display, so degrees is 0, 90, 180 or 270.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // A front camera's sensor angle adds the display turn and a back camera's subtracts it: a
        // back camera at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0, and a front
        // camera at 270 with the display at 0 gives 270.
        int angle = facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        // The front preview is mirrored, so it is turned by the complement: an angle of 270
        // becomes (360 - 270) % 360 = 90.
        camera.setDisplayOrientation(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - angle) % 360 : angle);
        // info.orientation and degrees are multiples of 90, so rotation is 0 to 3; an angle of 270
        // gives 3.
        rotation = angle / 90;
        // On an odd quarter turn the upright frame is portrait, so a 640x480 preview at rotation 1
        // reaches the graphics as 480x640.
        if (rotation % 2 == 0) {
            graphicOverlay.setCameraInfo(previewSize.width, previewSize.height, facing);
        } else {
            graphicOverlay.setCameraInfo(previewSize.height, previewSize.width, facing);
        }

        // Callback and buffer go in before startPreview; in buffer mode the camera fills only a
        // queued buffer, so without one no frame would arrive.
        camera.setPreviewCallbackWithBuffer(new FrameCallback());
        // NV21 takes 12 bits per pixel, a full luma plane plus a quarter-size chroma plane:
        // 640x480 needs 307200 + 153600 = 460800 bytes.
        camera.addCallbackBuffer(new byte[previewSize.width * previewSize.height * 3 / 2]);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /**
     * Stops the preview and frees the camera device; start opens it again.
     */
    public void stop() {
        if (camera != null) {
            camera.stopPreview();
            // Detaches FrameCallback so no further frames are delivered to it before the device is
            // released.
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            // Null lets a later start open the camera again and makes a second stop do nothing.
            camera = null;
        }
    }

    public void release() {
        stop();
        // Without a processor, any frame still delivered is only handed back to the camera until a
        // new processor is set.
        frameProcessor = null;
    }

    private Camera.Size nearestSize(List<Camera.Size> sizes) {
        // The list must not be empty, as get(0) would throw; the strict < below keeps the first of
        // equally near sizes.
        Camera.Size nearest = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (distance(size) < distance(nearest)) {
                nearest = size;
            }
        }
        return nearest;
    }

    private int distance(Camera.Size size) {
        // Sum of the width and height gaps: asking for 1280x720, a 640x480 size scores 640 + 240 =
        // 880 and 1280x720 scores 0.
        return Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
    }

    private class FrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A frame that arrives while another is in recognition, or before a processor is set,
            // is not processed; it is only returned below.
            if (!processing && frameProcessor != null) {
                processing = true;
                frameProcessor.process(data, previewSize.width, previewSize.height, rotation, graphicOverlay)
                        .addOnCompleteListener(new OnCompleteListener<FirebaseVisionText>() {
                            @Override
                            public void onComplete(Task<FirebaseVisionText> task) {
                                // onComplete runs after success and after failure, so a failed
                                // recognition still lets the next frame through.
                                processing = false;
                            }
                        });
            }
            // The buffer is queued again whether or not the frame was processed; it is the only
            // buffer, so without this no later frame would be delivered.
            camera.addCallbackBuffer(data);
        }
    }
}
