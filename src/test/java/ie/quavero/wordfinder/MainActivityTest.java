/*
 * Drives MainActivity through its views under Robolectric and checks what the user would see and
 * what gets started. Words are added as a user would: colour button, then text, then the add
 * button. Further tests cover the resolution spinner, the colour picker dialog, the flash and
 * drawing switches and the image picker popup, then check the Intent that start sends to
 * OcrActivity. Started activities and toasts are read from Robolectric's shadows, and the torch
 * flag from CameraSource's static field.
 */
package ie.quavero.wordfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new test instance per test, so every test gets a freshly created and resumed
     * activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * The colour button is clicked before the text is set, as the clicked colour becomes the one
     * the next word is added with.
     */
    private void addWord(int colourButton, String word) {
        activity.findViewById(colourButton).performClick();
        ((EditText) activity.findViewById(R.id.editText)).setText(word);
        activity.findViewById(R.id.ad_word_button).performClick();
    }

    /**
     * Returns null when the click started no activity; the returned Intent is taken off the
     * shadow's queue.
     */
    private Intent start() {
        activity.findViewById(R.id.start_button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads the private static flag that MainActivity's flash switch sets.
     */
    private static boolean torchMode() {
        return ReflectionHelpers.getStaticField(CameraSource.class, "usingTorchMode");
    }

    @Test
    public void startScreenShowsItsControls() {
        int[] ids = {R.id.editText, R.id.white_button, R.id.black_button, R.id.green_button, R.id.red_button,
                R.id.blue_button, R.id.color_picker_button, R.id.ad_word_button, R.id.open_images_button,
                R.id.start_button, R.id.flash_light_switch, R.id.draw_overlay_switch, R.id.draw_text_switch,
                R.id.textView};
        for (int id : ids) {
            // isShown needs the view and every parent visible, so this also checks nothing hides
            // the controls.
            assertTrue(activity.findViewById(id).isShown());
        }
        Spinner spinner = activity.findViewById(R.id.resolution_spinner);
        // The spinner starts on 1280x720, which startNeedsAWordAndSendsTheListWithTheSize expects
        // as the sent size.
        assertEquals("1280x720", spinner.getSelectedItem().toString());
        assertTrue(((Switch) activity.findViewById(R.id.draw_overlay_switch)).isChecked());
        // The dim layout stays hidden until an image preview is open.
        assertFalse(activity.findViewById(R.id.bac_dim_layout).isShown());
    }

    @Test
    public void addWordListsEveryWordInItsColour() {
        // The spaces around the word are dropped: the list shows it as "apple".
        addWord(R.id.green_button, " apple ");
        addWord(R.id.red_button, "pear");
        Spanned list = (Spanned) ((TextView) activity.findViewById(R.id.textView)).getText();
        Map<String, Integer> shown = new HashMap<>();
        for (ForegroundColorSpan span : list.getSpans(0, list.length(), ForegroundColorSpan.class)) {
            shown.put(list.subSequence(list.getSpanStart(span), list.getSpanEnd(span)).toString(), span.getForegroundColor());
        }
        // The green button's colour is 0xFF00C000, not Color.GREEN.
        assertEquals(Map.of("apple", 0xFF00C000, "pear", Color.RED), shown);

        // Blank and two-word inputs are refused with a toast, and the map keeps its two words.
        addWord(R.id.red_button, "  ");
        assertEquals("Input text is empty.", ShadowToast.getTextOfLatestToast());
        addWord(R.id.red_button, "red car");
        assertEquals("One word input only allowed.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.textColorMap.size());
    }

    @Test
    public void colourPickerOkColoursButtonAndInputCancelChangesNothing() {
        Button picker = activity.findViewById(R.id.color_picker_button);
        EditText input = activity.findViewById(R.id.editText);
        activity.findViewById(R.id.blue_button).performClick();

        picker.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the dialog click posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, input.getCurrentTextColor());
        // Cancel leaves the input in the colour chosen before, blue, and gives the picker button
        // no colour background.
        assertFalse(picker.getBackground() instanceof ColorDrawable);

        picker.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK applies the dialog's colour, white here, to both the button background and the input
        // text.
        assertEquals(Color.WHITE, ((ColorDrawable) picker.getBackground()).getColor());
        assertEquals(Color.WHITE, input.getCurrentTextColor());
    }

    @Test
    public void startSendsTheChosenResolution() {
        ((Spinner) activity.findViewById(R.id.resolution_spinner)).setSelection(0);
        // The selection listener runs from the looper, so the new size is taken only after idling;
        // item 0 is 640x480.
        shadowOf(Looper.getMainLooper()).idle();
        // start refuses an empty list, so a word is needed before the size can be sent.
        addWord(R.id.black_button, "word");
        Intent intent = start();
        assertEquals(640, intent.getIntExtra("width", 0));
        assertEquals(480, intent.getIntExtra("height", 0));
    }

    @Test
    public void switchesSetTorchModeAndWarnWhenNothingIsDrawn() {
        Switch flash = activity.findViewById(R.id.flash_light_switch);
        flash.setChecked(true);
        assertEquals("Your device don't have flash light", ShadowToast.getTextOfLatestToast());
        assertFalse(flash.isChecked());
        // Without FEATURE_CAMERA_FLASH the switch turns itself back off with a toast and the torch
        // flag stays false.
        assertFalse(torchMode());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        flash.setChecked(true);
        assertTrue(torchMode());
        flash.setChecked(false);
        // With flash reported, the switch sets and clears the static flag directly.
        assertFalse(torchMode());

        ((Switch) activity.findViewById(R.id.draw_overlay_switch)).setChecked(false);
        // With the draw text switch left as the activity started it, turning the overlay off
        // leaves nothing to draw, which brings this warning.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DrawOverlay and DrawText are not set."));
    }

    @Test
    public void openImagesPreviewsThePickedImageUntilThePickerIsCancelled() throws Exception {
        activity.findViewById(R.id.open_images_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());

        // A 4x4 PNG in a temporary file stands in for the picked image.
        File image = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked Uri goes back as the picker's result, which opens the preview popup.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(((BitmapDrawable) ((ImageView) popup.getContentView()).getDrawable()).getBitmap());
        // The dim layout is shown behind the popup while it is open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bac_dim_layout).getVisibility());

        popup.dismiss();
        assertEquals(View.GONE, activity.findViewById(R.id.bac_dim_layout).getVisibility());
        // Dismissing the popup hides the dim layout again and reopens the picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void startNeedsAWordAndSendsTheListWithTheSize() {
        // With an empty word list nothing is started and a toast explains why.
        assertNull(start());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The word list is empty."));

        addWord(R.id.blue_button, "apple");
        Intent intent = start();
        assertEquals(OcrActivity.class.getName(), intent.getComponent().getClassName());
        // The word map travels as the serializable "map" extra, with the spinner's default
        // 1280x720 as width and height.
        assertEquals(Map.of("apple", Color.BLUE), intent.getSerializableExtra("map"));
        assertEquals(1280, intent.getIntExtra("width", 0));
        assertEquals(720, intent.getIntExtra("height", 0));
    }
}
