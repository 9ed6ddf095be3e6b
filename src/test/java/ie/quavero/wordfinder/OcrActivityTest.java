/*
 * Runs OcrActivity as MainActivity starts it, under Robolectric with native graphics, and follows
 * camera, recognition, drawing, screenshots and lifecycle. setUp registers one back camera and
 * puts "apple" in red into MainActivity's map before each test. startOcr grants the given
 * permissions, clicks start, builds OcrActivity from the sent Intent and calls surfaceCreated on
 * the preview's surface holder, so the camera can open. Private state of OcrActivity and
 * CameraSource is read by reflection to check the camera and the processing flag. Recognition runs
 * on the device recognizer, so the frame test waits for its result.
 */
package ie.quavero.wordfinder;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrActivityTest {
    private MainActivity main;
    private ActivityController<OcrActivity> controller;
    private OcrActivity activity;

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Without this camera info, CameraSource.start finds no back camera;
        // withoutACameraTheSourceIsDropped clears it to test that case.
        ShadowCamera.addCameraInfo(0, info);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The map is filled directly, without the add word controls, and is sent when start is
        // clicked.
        main.textColorMap.put("apple", Color.RED);
    }

    /**
     * Start on MainActivity, then the host's part: the preview's surface comes into being.
     */
    private void startOcr(String... granted) {
        // Permissions are granted before the click, so OcrActivity sees them when it is created;
        // with none given it asks for them.
        shadowOf(main.getApplication()).grantPermissions(granted);
        main.findViewById(R.id.start_button).performClick();
        controller = Robolectric.buildActivity(OcrActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
        ViewGroup preview = activity.findViewById(R.id.camera_source_preview);
        // The SurfaceView is the preview's first child, as CameraSourcePreview adds it in its
        // constructor.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        // Callbacks are called from a copy of the list, so one that changes the holder's callbacks
        // while running does not break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    private Object cameraSource() {
        // Null means OcrActivity has no camera source at that point.
        return ReflectionHelpers.getField(activity, "cameraSource");
    }

    private Camera camera() {
        return ReflectionHelpers.getField(cameraSource(), "camera");
    }

    @Test
    public void cameraPermissionIsAskedForThenStartsTheCameraOrToasts() {
        startOcr();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no permission granted, both camera and storage access are asked for in one request,
        // and no source exists yet.
        assertArrayEquals(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(cameraSource());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        // Denial leaves the activity without a source and shows a toast.
        assertTrue(ShadowToast.showedToast("Camera permission denied application will not work"));
        assertNull(cameraSource());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Once granted, the surface already exists, so the camera opens and previews at once.
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void listedWordsInTheFrameAreMarkedInTheirColoursAsTheSwitchesSay() throws Exception {
        // Added before startOcr so the Intent sent to OcrActivity holds both words.
        main.textColorMap.put("cherry", Color.BLUE);
        startOcr(CAMERA);
        String line = "apple banana cherry";
        Paint ink = new Paint();
        ink.setTextSize(48);
        Bitmap image = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas page = new Canvas(image);
        page.drawColor(Color.WHITE);
        page.drawText(line, 20, 240, ink);
        // An NV21 frame for 640x480 is 460800 bytes: the luma plane first, then the chroma bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so the frame is grey scale.
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < 640 * 480; i++) {
            // Black text on white has equal red, green and blue, so the red channel serves as luma
            // for each pixel.
            frame[i] = (byte) Color.red(image.getPixel(i % 640, i / 640));
        }

        // Sends the frame through CameraSource's FrameCallback as the camera would.
        shadowOf(camera()).invokePreviewCallback(frame);
        // Waits up to 600 times 50 ms, 30 s, for recognition to finish; idling the main looper
        // lets the task's listeners run, and one of them clears processing.
        for (int i = 0; i < 600 && (boolean) ReflectionHelpers.getField(cameraSource(), "processing"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        GraphicOverlay overlay = activity.findViewById(R.id.graphics_overlay);
        // Graphics scale frame x by view width over 640, so expected positions are scaled the same
        // way.
        float scale = overlay.getWidth() / 640f;
        Map<Integer, Float> boxes = new HashMap<>();
        List<String> texts = new ArrayList<>();
        // Records each rectangle's left edge by paint colour and each text with its colour in hex,
        // in place of real drawing.
        Canvas recorder = new Canvas() {
            @Override
            public void drawRect(RectF box, Paint paint) {
                boxes.put(paint.getColor(), box.left);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text + " " + Integer.toHexString(paint.getColor()));
            }
        };

        ((Switch) main.findViewById(R.id.draw_text_switch)).setChecked(true);
        overlay.draw(recorder);
        // banana is not in the map, so only apple in red and cherry in blue are drawn.
        assertEquals(Arrays.asList("apple ffff0000", "cherry ff0000ff"), texts);
        assertEquals(2, boxes.size());
        // apple starts at x 20 in the frame; 6 frame pixels of slack allow for the recognizer's
        // box edges.
        assertEquals(20 * scale, boxes.get(Color.RED), 6 * scale);
        // cherry starts after the measured width of "apple banana " from x 20.
        assertEquals((20 + ink.measureText("apple banana ")) * scale, boxes.get(Color.BLUE), 6 * scale);

        ((Switch) main.findViewById(R.id.draw_overlay_switch)).setChecked(false);
        boxes.clear();
        texts.clear();
        overlay.draw(recorder);
        // The switches on MainActivity still govern OcrActivity's drawing: with the overlay off
        // only texts are drawn, and with text off only boxes.
        assertEquals(2, texts.size());
        assertTrue(boxes.isEmpty());

        ((Switch) main.findViewById(R.id.draw_overlay_switch)).setChecked(true);
        ((Switch) main.findViewById(R.id.draw_text_switch)).setChecked(false);
        texts.clear();
        overlay.draw(recorder);
        assertEquals(2, boxes.size());
        assertTrue(texts.isEmpty());
    }

    private void doubleTap() {
        long t = SystemClock.uptimeMillis();
        for (long down : new long[]{t, t + 100}) {
            // Two taps 100 ms apart at the same point make the double tap.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 300, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 150, 300, 0));
        }
    }

    @Test
    public void doubleTapSavesAHalfSizeScreenshotOnlyWithStoragePermission() {
        startOcr(CAMERA);
        doubleTap();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Write external permissions required"));

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Counting the process's open file descriptors before and after shows the save leaves no
        // file open.
        int openFiles = new File("/proc/self/fd").list().length;
        doubleTap();
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/wordFinder").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals(Set.of(saved[0].getPath()), ShadowMediaScannerConnection.getSavedPaths());
        // The saved picture is half the width of the preview it shows.
        assertEquals(activity.findViewById(R.id.camera_source_preview).getWidth() / 2,
                BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
    }

    @Test
    public void screenshotHoldsTheWholeViewAtHalfSize() {
        View view = new View(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.RED);
                Paint blue = new Paint();
                blue.setColor(Color.BLUE);
                canvas.drawRect(100, 100, 200, 200, blue);
            }
        };
        // A 200x200 view: red, with a blue square from 100 to 200.
        view.layout(0, 0, 200, 200);
        Bitmap shot = OcrActivity.takeScreenshot(view);
        assertEquals(100, shot.getWidth());
        // At half size, pixel 25,25 comes from 50,50, in the red area.
        assertEquals(Color.RED, shot.getPixel(25, 25));
        // Pixel 75,75 comes from 150,150, inside the blue square.
        assertEquals(Color.BLUE, shot.getPixel(75, 75));
    }

    @Test
    public void pauseStopsThePreviewResumeRestartsItDestroyReleasesTheCamera() {
        startOcr(CAMERA);
        Camera first = camera();
        assertTrue(shadowOf(first).isPreviewing());
        Camera.Parameters parameters = first.getParameters();
        // Only the shadow's default preview size is supported at first, so 640 wide is picked.
        assertEquals(640, parameters.getPreviewSize().width);
        // Adds a 1280x720 size and torch support to these parameters, so the camera opened on
        // resume can pick them.
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH);
        // The static flag is read at the next start, which comes with resume.
        CameraSource.setUsingTorchMode(true);
        controller.pause();
        assertFalse(shadowOf(first).isPreviewing());
        assertTrue(shadowOf(first).isReleased());

        controller.resume();
        // Reset right after resume, so later tests start with the torch off.
        CameraSource.setUsingTorchMode(false);
        Camera second = camera();
        assertTrue(shadowOf(second).isPreviewing());
        // With 1280x720 now supported it is the exact match for the default request.
        assertEquals(1280, second.getParameters().getPreviewSize().width);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, second.getParameters().getFlashMode());
        Object source = cameraSource();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(second).isReleased());
        // destroy releases the camera and drops the frame processor from the source kept from
        // before.
        assertNull(ReflectionHelpers.getField(source, "frameProcessor"));
    }

    @Test
    public void withoutACameraTheSourceIsDropped() {
        // With no camera info, start finds no back camera and throws.
        ShadowCamera.clearCameraInfo();
        startOcr(CAMERA);
        controller.pause().resume();
        // After pause and resume without a camera the activity holds no source.
        assertNull(cameraSource());
    }
}
