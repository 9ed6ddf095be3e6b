/*
 * Starts the camera only once two things hold, a start request and a live surface; whichever comes
 * second calls startIfReady, and the request is used up when the camera starts. The SurfaceView is
 * the first child, so children added after it are drawn on top, and all of them fill the group.
 */
package ie.quavero.wordfinder;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview on its SurfaceView, under the overlay it holds, and starts the camera
 * source once the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = CameraSourcePreview.class.getSimpleName();
    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    /**
     * Set by start and cleared once the camera starts, so a surface created again later does not
     * by itself restart the camera.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            startRequested = false;
            // Can throw IOException when no camera has the wanted facing; start passes it on to
            // its caller, while surfaceCreated logs it.
            cameraSource.start(surfaceView.getHolder());
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // surfaceCreated cannot throw a checked exception, so a failed start is only
                // logged and the preview stays empty.
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag changes; the camera is not stopped here.
            surfaceAvailable = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child fills the whole group from its own origin, so the overlay and the surface
            // share one size.
            child.layout(0, 0, right - left, bottom - top);
        }
    }
}
