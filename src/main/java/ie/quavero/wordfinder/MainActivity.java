/*
 * Collects a list of words, each with a chosen text colour, and starts OcrActivity with that list
 * and a camera preview size picked from a spinner. setColour and the colour-picker dialog set the
 * EditText's text colour first. addWord then stores the trimmed word with that colour in
 * textColorMap, and openOcrActivity passes the map, height and width as intent extras. Three
 * switches call static setters on CameraSource and TextGraphic, so flash and drawing choices carry
 * over to the camera screen. A separate path opens the system document picker and shows each
 * picked image in a popup, reopening the picker whenever the popup is dismissed.
 */
package ie.quavero.wordfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yuku.ambilwarna.AmbilWarnaDialog;

public class MainActivity extends AppCompatActivity {
    private static String TAG = MainActivity.class.getSimpleName();
    private Button openImagesButton, colorPickerButton, whiteButton, blackButton, redButton, greenButton, blueButton;
    private EditText editText;
    private RelativeLayout back_dim_layout;
    private Switch flashLightSwitch, drawOverlaySwitch,drawTextSwitch;
    private Spinner spinner;
    private TextView wordsTextView;
    /**
     * Static so getAppContext can hand out the application context without an activity reference;
     * it stays null until the first onCreate runs.
     */
    private static Context appContext;
    /**
     * Request code that onActivityResult matches to tell the document picker's result apart from
     * any other result.
     */
    private static final int READ_REQUEST_CODE = 42;

    /**
     * Word to ARGB text colour; adding the same word again replaces its colour rather than adding
     * a second entry.
     */
    Map<String, Integer> textColorMap = new HashMap<>();
    /**
     * Filled by the spinner's selection listener and sent to OcrActivity as the "height" and
     * "width" extras.
     */
    private int requestedHeight;
    private int requestedWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        openImagesButton = findViewById(R.id.open_images_button);
        editText = findViewById(R.id.editText);
        appContext = this.getApplicationContext();

        whiteButton = findViewById(R.id.white_button);
        blackButton = findViewById(R.id.black_button);
        greenButton = findViewById(R.id.green_button);
        redButton = findViewById(R.id.red_button);
        blueButton = findViewById(R.id.blue_button);
        colorPickerButton = findViewById(R.id.color_picker_button);
        flashLightSwitch = findViewById(R.id.flash_light_switch);
        drawOverlaySwitch = findViewById(R.id.draw_overlay_switch);
        drawTextSwitch = findViewById(R.id.draw_text_switch);
        spinner = findViewById(R.id.resolution_spinner);

        // All three switches share one listener, which tells them apart by view id.
        flashLightSwitch.setOnCheckedChangeListener(switchListener);
        drawOverlaySwitch.setOnCheckedChangeListener(switchListener);
        drawTextSwitch.setOnCheckedChangeListener(switchListener);
        back_dim_layout = findViewById(R.id.bac_dim_layout);
        openImagesButton.setOnClickListener(openImagesLIstener);


        wordsTextView = findViewById(R.id.textView);
        // Lets the word list scroll inside the TextView once it outgrows its height.
        wordsTextView.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The adapter is rebuilt and the selection reset on every resume, so the resolution
        // returns to the default entry each time the screen comes back.
        supportedResolutionsSpiner();

        // CompoundButton only notifies its listener when the state changes, so this pushes
        // drawOverlay=true into TextGraphic only if the switch was off.
        drawOverlaySwitch.setChecked(true);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful picker result with data is handled; a cancelled pick or null data does
        // nothing.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
                showPopupImage(uri);
            }
        }
    }

    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        // Opens the content URI read-only and decodes the whole image at full size; the descriptor
        // is closed after decoding.
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    public static Context getAppContext() {
        return MainActivity.appContext;
    }


    public void openOcrActivity(View view) {
        // Blocks the camera screen until at least one word has been added.
        if (textColorMap == null || textColorMap.isEmpty()) {
            Toast.makeText(this, "The word list is empty. You need to add at least one word to start word search.", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, OcrActivity.class);
            // The field's declared type is Map, so it is cast to Serializable to use the
            // Serializable putExtra overload; the HashMap it holds is serializable.
            intent.putExtra("map", (Serializable) textColorMap);
            intent.putExtra("height", requestedHeight);
            intent.putExtra("width", requestedWidth);
            startActivity(intent);
        }
    }

    public void openImagesGallery() {
        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Filter to show only images, using the image MIME data type.
        intent.setType("image/*");
        // The chosen document comes back through onActivityResult with READ_REQUEST_CODE.
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    public void setColour(View view) {

        // Each colour button copies its own background tint into the EditText's text colour, which
        // addWord later stores with the word. White text gets a grey field background so it stays
        // readable, and the picker button opens a dialog instead.
        switch (view.getId()) {
            case R.id.white_button:
                editText.setTextColor(whiteButton.getBackgroundTintList());
                editText.setBackgroundColor(Color.GRAY);
                break;
            case R.id.black_button:
                editText.setTextColor(blackButton.getBackgroundTintList());
                editText.setBackgroundColor(Color.WHITE);
                break;
            case R.id.green_button:
                editText.setTextColor(greenButton.getBackgroundTintList());
                editText.setBackgroundColor(Color.WHITE);
                break;
            case R.id.red_button:
                editText.setTextColor(redButton.getBackgroundTintList());
                editText.setBackgroundColor(Color.WHITE);
                break;
            case R.id.blue_button:
                editText.setTextColor(blueButton.getBackgroundTintList());
                editText.setBackgroundColor(Color.WHITE);
                break;
            case R.id.color_picker_button:
                startColorPicker();
                break;
        }
    }

    public void startColorPicker() {
        // The dialog starts at white; only onOk changes anything, and cancelling leaves the
        // current colour.
        AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(this, Color.WHITE, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                colorPickerButton.setBackgroundColor(color);
                // setBackgroundColor leaves a ColorDrawable as the background, so the cast holds
                // and the colour read back is the one just picked.
                ColorDrawable viewColor = (ColorDrawable) colorPickerButton.getBackground();
                editText.setTextColor(viewColor.getColor());
                editText.setBackgroundColor(Color.WHITE);
                // Same readability rule as the white button: white text is shown on grey.
                if (color == Color.WHITE) {
                    editText.setBackgroundColor(Color.GRAY);
                }
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {


            }
        });
        colorPicker.show();
    }


    public void addWord(View view) {
        // Whitespace-only input counts as empty, and the field is cleared.
        if (TextUtils.isEmpty(editText.getText().toString().trim())) {
            Toast.makeText(this, "Input text is empty.", Toast.LENGTH_SHORT).show();
            editText.setText("");
        } else if (editText.getText().toString().trim().split("\\s+").length != 1) {
            // Reached when the trimmed text splits on whitespace into more than one piece, e.g.
            // "red car" gives 2.
            Toast.makeText(this, "One word input only allowed.", Toast.LENGTH_SHORT).show();
        } else {
            // Stores the trimmed word with the colour the EditText is currently drawing its text
            // in.
            textColorMap.put(editText.getText().toString().trim(), editText.getCurrentTextColor());
            SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
            // The whole list is rebuilt from the map each time, in HashMap iteration order, not in
            // the order words were added.
            for (Map.Entry<String, Integer> entry : textColorMap.entrySet()) {
                String word = entry.getKey();
                int textColor = entry.getValue();
                SpannableString spannableString = new SpannableString(word);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(textColor);
                spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), 0);
                // White words also get a grey background span so they show on a light background.
                if (textColor == Color.WHITE) {
                    BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.GRAY);
                    spannableString.setSpan(backgroundColorSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ssBuilder.append(spannableString);
                // Each word ends with a space and a newline, so the list shows one word per line.
                ssBuilder.append(" \n");
            }
            // Shows the full coloured list briefly at the top centre of the screen.
            Toast toast = Toast.makeText(getApplicationContext(),
                    ssBuilder, Toast.LENGTH_SHORT);
            int yOffset = 0;
            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, yOffset);
            toast.show();
            // Replaces the previous list with the rebuilt one.
            wordsTextView.setText("");
            wordsTextView.append(ssBuilder);
            editText.setText("");
        }
    }

    public void showPopupImage(Uri uri) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view becomes the root of a PopupWindow.
        View popupImageView = inflater.inflate(R.layout.image_popup, null);
        PopupWindow popupWindow = new PopupWindow(popupImageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup takes key input, so the back key dismisses it.
        popupWindow.setFocusable(true);
        // Gives the window an empty ColorDrawable background, which is transparent.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        Bitmap bitmap = null;
        try {
            // If opening or decoding fails, bitmap stays null and the popup shows an empty
            // ImageView.
            bitmap = getBitmapFromUri(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ImageView imageView = popupImageView.findViewById(R.id.picture_imageView);
        imageView.setImageBitmap(bitmap);
        // The add-word button only supplies a window token; Gravity.CENTER with zero offsets
        // centres the popup on screen.
        popupWindow.showAtLocation((View) findViewById(R.id.ad_word_button), Gravity.CENTER, 0, 0);
        // Dismissing hides the dim layer and reopens the picker, so images can be browsed one
        // after another.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                back_dim_layout.setVisibility(View.GONE);
                openImagesGallery();
            }
        });
        // Dims the screen behind the popup until it is dismissed.
        back_dim_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Writes each switch state into static flags on CameraSource or TextGraphic, which the camera
     * screen reads later.
     */
    CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            switch (buttonView.getId()) {
                case R.id.flash_light_switch: {
                    if (isChecked) {
                        // Torch mode is enabled only on devices that report a camera flash.
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                            CameraSource.setUsingTorchMode(Boolean.TRUE);
                        } else {
                            Toast.makeText(MainActivity.this, "Your device don't have flash light", Toast.LENGTH_SHORT).show();
                            // Unchecking fires this listener again with isChecked false, which
                            // calls setUsingTorchMode(FALSE).
                            flashLightSwitch.setChecked(false);
                        }
                    } else {
                        CameraSource.setUsingTorchMode(Boolean.FALSE);
                    }
                    break;
                }
                case R.id.draw_overlay_switch: {

                    if (isChecked) {
                        // Turns bounding-box drawing on or off for every TextGraphic, since the
                        // flag is static.
                        TextGraphic.setDrawOverlay(Boolean.TRUE);

                    } else {
                        TextGraphic.setDrawOverlay(Boolean.FALSE);
                    }
                    // Reads both switches after the change; a found word is only drawn when at
                    // least one of them is on.
                    if (!drawOverlaySwitch.isChecked() && !drawTextSwitch.isChecked()){
                        Toast.makeText(MainActivity.this,
                                "DrawOverlay and DrawText are not set. To find word you need at least one set.  ",Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case R.id.draw_text_switch: {

                    if (isChecked) {
                        TextGraphic.setDrawText(Boolean.TRUE);

                    } else {
                        TextGraphic.setDrawText(Boolean.FALSE);
                    }
                    if (!drawOverlaySwitch.isChecked() && !drawTextSwitch.isChecked()){
                        Toast.makeText(MainActivity.this,
                                "DrawOverlay and DrawText are not set. To find word you need at least one set.  ",Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Fills the spinner with fixed resolution pairs; the selection listener copies the chosen
     * pair's height and width into the request fields.
     */
    private void supportedResolutionsSpiner() {
        List<SupportedResolution> results = new ArrayList<>();
        results.add(new SupportedResolution(640, 480));
        results.add(new SupportedResolution(960, 720));
        results.add(new SupportedResolution(1024, 768));
        results.add(new SupportedResolution(1280, 720));
        results.add(new SupportedResolution(1280, 960));
        results.add(new SupportedResolution(1280, 1024));
        results.add(new SupportedResolution(1920, 1080));

        // ArrayAdapter shows each entry using its toString().
        ArrayAdapter<SupportedResolution> adapter = new ArrayAdapter<SupportedResolution>(this, android.R.layout.simple_spinner_item, results);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(onItemSelectedListener);
        // Index 3 selects the fourth entry, built as (1280, 720), so that pair is the default
        // until the user changes it.
        spinner.setSelection(3);

    }

    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The item is the SupportedResolution at that adapter position.
            SupportedResolution supportedResolution = (SupportedResolution) parent.getItemAtPosition(position);
            requestedHeight = supportedResolution.getHeight();
            requestedWidth = supportedResolution.getWidth();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    /**
     * Routes the open-images button to the document picker.
     */
    private View.OnClickListener openImagesLIstener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openImagesGallery();
        }
    };
}
