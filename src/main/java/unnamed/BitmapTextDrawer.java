/*
 * Draws a string in place onto the given bitmap and returns whether it drew. The text size is
 * scaled by screen density, and the text is laid out centred across the bitmap width with a
 * one-pixel drop shadow. The canvas is then moved to one of three anchor positions before drawing.
 * It returns false for a null bitmap or an unhandled location. A null locationEnum throws at the
 * switch.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

public class BitmapTextDrawer {

    public static boolean drawTextOnBitmap(Context context, Bitmap bitmap, TextLocation locationEnum, String text, Paint.Align textAlign, int textColor, int textShadowColor, int textSize, int horizontalOffset, int verticalOffset){

        String tag = "NitmapUtils" + ".DrawTextOnBitmap";

        boolean success = true;

        if(bitmap == null){
            Log.e(tag, "bitmap argument is null");
            success = false;
        }else{
            TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            textPaint.setColor(textColor);
            // textSize is treated as density-independent units: 14 at density 2.0 becomes 28.0,
            // and the int cast gives a 28-pixel text size.
            final float scale = context.getResources().getDisplayMetrics().density;
            // The config is looked up and defaulted but not used by the drawing below.
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // set default bitmap config if none
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }

            textPaint.setTextSize((int)(textSize * scale));

            textPaint.setShadowLayer(1f, 0f, 1f, textShadowColor);

            Canvas canvas = new Canvas(bitmap);

            // The layout wraps at the canvas width, which for a bitmap canvas is the bitmap width,
            // so sl.getWidth() equals imageWidth. The centring term in every case below is
            // therefore 0, and horizontalOffset alone shifts the text; ALIGN_CENTER does the
            // centring inside the layout.
            StaticLayout sl = new StaticLayout(text, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);

            // Saving here lets restore undo the translate after drawing, so the caller's canvas
            // state is unchanged.
            canvas.save();

            // Calculate the positions
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            int textWidth = sl.getWidth();
            int textHeight = sl.getHeight();

            int xPosition, yPosition;

            switch (locationEnum){
                case CENTER:
                    xPosition = ( (imageWidth - textWidth) / 2 ) + horizontalOffset;
                    yPosition = ((imageHeight - textHeight) / 2) + verticalOffset;
                    break;
                case TOP_CENTER:
                    xPosition = ( (imageWidth - textWidth) / 2 ) + horizontalOffset;
                    yPosition = verticalOffset;
                    break;
                case BOTTOM_CENTER:
                    xPosition = ( (imageWidth - textWidth) / 2 ) + horizontalOffset;
                    // verticalOffset is subtracted here, so a positive offset lifts the text off
                    // the bottom edge: height 200, text height 40 and offset 10 give y = 150.
                    yPosition = imageHeight - textHeight - verticalOffset;
                    break;
                default:
                    Log.e(tag, "Illegal value for locationEnum");
                    return false;
            }

            canvas.translate(xPosition, yPosition);
            sl.draw(canvas);
            canvas.restore();

        }

        return success;
    }
}
