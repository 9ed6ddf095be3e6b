/*
 * Draws one recognised text element on the graphic overlay, as its bounding box, its text, both or
 * neither. The choice comes from two static flags shared by every instance, which MainActivity's
 * switches set through the static setters. The box is converted with the overlay's translateX and
 * translateY before drawing. Construction reads a dimension through OcrActivity's static context,
 * so that activity must already have been created.
 */
package ie.quavero.wordfinder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

public class TextGraphic extends GraphicOverlay.Graphic {

    private static final float TEXT_SIZE = 54.0f;
    private static final float STROKE_WIDTH = 4.0f;
    private final int TEXT_COLOR = Color.WHITE;
    /**
     * Both flags start false and change only through the setters below, so nothing is drawn until
     * a switch turns one on.
     */
    private static boolean drawOverlay;
    private static boolean drawText;


    private final Paint rectPaint;
    private final Paint textPaint;
    private final FirebaseVisionText.Element text;

    /**
     * Computed for each new instance from OcrActivity's context; it throws if that context is
     * still null.
     */
    int scaledSize = OcrActivity.getOcrActivityContext().getResources().getDimensionPixelSize(R.dimen.myFontSize);

    /**
     * Uses white for both the box outline and the text.
     */
    TextGraphic(GraphicOverlay overlay, FirebaseVisionText.Element text) {
        super(overlay);
        this.text = text;

        rectPaint = new Paint();
        rectPaint.setColor(TEXT_COLOR);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(STROKE_WIDTH);

        textPaint = new Paint();
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(TEXT_SIZE);
    }

    /**
     * Uses the given colour for both paints, e.g. a word's colour from the map.
     */
    TextGraphic(GraphicOverlay overlay, FirebaseVisionText.Element text, int color) {
        super(overlay);
        this.text = text;

        rectPaint = new Paint();
        rectPaint.setColor(color);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(STROKE_WIDTH);

        textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setTextSize(TEXT_SIZE);
    }

    /**
     * Draws the element's bounding box and/or text on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        if (text == null) {
            throw new IllegalStateException("Attempting to draw a null text.");
        }

        // Translates the element's bounding box into view coordinates.
        RectF box = new RectF(text.getBoundingBox());
        box.left = translateX(box.left);
        box.top = translateY(box.top);
        box.right = translateX(box.right);
        box.bottom = translateY(box.bottom);


        // The text baseline sits at the box's bottom-left corner, so the text lines up with the
        // box bottom. With both flags off, no branch matches and nothing is drawn.
        if(drawOverlay && drawText) {
            canvas.drawRect(box, rectPaint);
            canvas.drawText(text.getText(), box.left, box.bottom, textPaint);
        } else if(drawText) {
            canvas.drawText(text.getText(), box.left, box.bottom, textPaint);
        } else if (drawOverlay) {
            canvas.drawRect(box, rectPaint);
        }
    }

    public static void setDrawOverlay(Boolean overlay) {
        drawOverlay = overlay;
    }

    public static void setDrawText(Boolean text) {
        drawText = text;
    }
}
