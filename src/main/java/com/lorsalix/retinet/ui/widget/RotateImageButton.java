package com.lorsalix.retinet.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button whose icon can be turned by a quarter turn to follow the device orientation.
 */
public class RotateImageButton extends ImageButton {

    private int degrees = 0;

    public RotateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the drawable turned counter-clockwise by degrees (0, 90, 180 or 270) about its centre. */
    public void setImageResource(int resId, int degrees) {
        this.degrees = degrees;
        setImageResource(resId);
        invalidate();
    }

    /** A drawable set directly is shown as it is (the caller has already turned it). */
    @Override
    public void setImageDrawable(Drawable drawable) {
        degrees = 0;
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(-degrees, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
