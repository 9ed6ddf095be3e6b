/*
 * Runs the back camera preview with text recognition, using the word-colour map and preview size
 * that MainActivity passes as intent extras. onCreate stores the map in the static mapOcr and this
 * activity in a static context that TextGraphic reads. It creates and starts the CameraSource once
 * camera permission is held, either at once or after the permission result arrives. The preview is
 * stopped in onPause and the source released in onDestroy. A double tap saves a half-size JPEG
 * screenshot of the preview when write-storage permission is held.
 */
package ie.quavero.wordfinder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OcrActivity extends AppCompatActivity {
    private static String TAG = MainActivity.class.getSimpleName();
    private CameraSource cameraSource = null;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    private GestureDetectorCompat gestureDetector;
    private static final int GET_PERMISSION_REQUEST = 0;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
    /**
     * Set in onCreate; TextGraphic reads resources through it, so TextGraphic objects must only be
     * built after this activity was created.
     */
    private static Context ocrActivityContext;
    int requestedHeight;
    int requestedWidth;
    /**
     * Public and static so code outside this activity can read the words and colours; onCreate
     * replaces it with the map from the intent.
     */
    public static Map<String, Integer> mapOcr = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr);
        ocrActivityContext = this;

        Intent intent = getIntent();
        // Becomes null if the activity is started without a "map" extra.
        mapOcr = (Map<String, Integer>) intent.getSerializableExtra("map");
        // The defaults 1080 and 1920 only apply when the extras are missing; MainActivity always
        // sends both.
        requestedHeight = intent.getIntExtra("height", 1080);
        requestedWidth = intent.getIntExtra("width", 1920);

        graphicOverlay = findViewById(R.id.graphics_overlay);
        preview = findViewById(R.id.camera_source_preview);

        // Without camera permission a request is made and the camera is created later, in
        // onRequestPermissionsResult.
        if (getPermissions()){
            createCameraSource();
            startCameraSource();
        }
        // Built after the camera setup; onTouchEvent feeds every touch to it.
        gestureDetector = new GestureDetectorCompat(this, new MyGestureListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Restarts the preview after a pause; it does nothing while cameraSource is still null,
        // e.g. before permission is granted.
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            // Stops the preview but keeps the CameraSource, so onResume can start it again.
            preview.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            // Frees the camera; cameraSource is null here if it was never created or failed to
            // start.
            cameraSource.release();
        }
    }

    private void createCameraSource() {

        // The null check makes repeat calls reuse the existing source, e.g. one from onCreate and
        // one after a permission grant.
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
            cameraSource.setRequestedPreviewHeight(requestedHeight);
            cameraSource.setRequestedPreviewWidth(requestedWidth);
            cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
            // Frames go to the text recognition processor, which draws its results on
            // graphicOverlay.
            cameraSource.setMachineLearningFrameProcessor(new TextRecognitionProcessor());
        }

    }

    private void startCameraSource() {
        if (cameraSource != null) {
            try {
                if (preview == null) {
                    Log.d(TAG, "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    Log.d(TAG, "resume: graphOverlay is null");
                }
                // Hands the source and overlay to the preview view, which starts the camera.
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // After a start failure the source is released and dropped, so later start calls
                // do nothing until it is created again.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector only watches the event; the return value still comes from the superclass.
        this.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures";


        @Override
        public boolean onDoubleTap(MotionEvent event) {

            // Only checks the permission; if it is missing, a toast tells the user to grant it in
            // Settings and no request is made.
            if (checkWriteExternalStoragePermission()){
                Bitmap bitmap = takeScreenshot(preview);
                saveBitmap(bitmap);
            }else{
                Toast.makeText(OcrActivity.this,
                        "Write external permissions required to save screenshoot go to Settings and grand permission ",Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    public void saveBitmap(Bitmap bitmap) {
        // Screenshots go to Pictures/wordFinder under external storage; the folders are created on
        // first use.
        File imagePath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures/wordFinder/");
        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }
        // Names have one-second resolution, so two saves in the same second share a name and the
        // second overwrites the first.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());

        File file = new File(imagePath, timeStamp + ".jpg");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // JPEG at quality 50 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
            fileOutputStream.close();
            Toast.makeText(OcrActivity.this, "Screenshot saved", Toast.LENGTH_SHORT).show();
            // Registers the saved file with the media store so galleries list it.
            MediaScannerConnection.scanFile(OcrActivity.this, new String[]{file.getPath()}, null, null);
        } catch (IOException e) {
            Log.e("IOException", e.getMessage(), e);
            Toast.makeText(OcrActivity.this, "Screenshot could not be saved", Toast.LENGTH_SHORT).show();
        }
    }

    public static Bitmap takeScreenshot(View view) {

        // Half size in each dimension with integer division, e.g. a 1080x1920 view gives a 540x960
        // bitmap, and an odd 1081 width gives 540.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth()/2, view.getHeight()/2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The whole view is drawn at half scale.
        canvas.scale(0.5f, 0.5f);
        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null) {
            // The view's background is painted first, or white if it has none, and the view is
            // drawn on top.
            backgroundDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }


    /**
     * Returns true only when camera permission is already held. Otherwise it asks for camera and
     * write-storage permission together and returns false; the answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean getPermissions(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},GET_PERMISSION_REQUEST);
            return false;
        }
    }


    /**
     * Pure check with no request; used before saving a screenshot.
     */
    private boolean checkWriteExternalStoragePermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Like the check above, but asks for write-storage permission when it is missing; the answer
     * comes back with WRITE_EXTERNAL_STORAGE_PERMISSION.
     */
    private boolean getWriteExternalStoragePermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},WRITE_EXTERNAL_STORAGE_PERMISSION);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results come in the order requested: index 0 is camera and index 1 is storage. Any other
        // length, such as an empty array from an interrupted request, is ignored.
        if (requestCode == GET_PERMISSION_REQUEST && grantResults.length == 2)
        {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(getApplicationContext(),"Camera permission denied application will not work",Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(this,"Camera permission granted",Toast.LENGTH_SHORT).show();
                createCameraSource();
                startCameraSource();
            }

            // Storage permission only affects screenshots; the camera runs without it.
            if (grantResults[1] != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this,"Application need external storage to save screenshots",Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(this,"External storage permission granted you can save screenshots",Toast.LENGTH_SHORT).show();
            }
        }
        // Handles the answer to the storage-only request.
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION && grantResults.length == 1){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this,"External storage permission granted you can save screenshots",Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(this,"Application need external storage to save screenshots",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns null until onCreate has run once.
     */
    public static Context getOcrActivityContext(){
        return ocrActivityContext;
    }

}
