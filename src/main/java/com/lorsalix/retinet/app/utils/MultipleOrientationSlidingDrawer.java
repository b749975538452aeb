package com.lorsalix.retinet.app.utils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.DrawerHandler;

/**
 * A drawer whose first child is the handle and whose other children are the content, shown when
 * open and hidden when closed.
 */
public class MultipleOrientationSlidingDrawer extends FrameLayout {

    private boolean locked = false;
    private boolean animateOnClick = true;
    private boolean opened = false;
    private boolean animating = false;
    private final Handler handler = new DrawerHandler(this, null);

    public MultipleOrientationSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Ends a pending animated toggle (message 1000 of DrawerHandler). */
    public static void doAnimation(MultipleOrientationSlidingDrawer drawer) {
        if (drawer.animating) {
            drawer.animating = false;
            drawer.toggle();
        }
    }

    public static boolean isLocked(MultipleOrientationSlidingDrawer drawer) {
        return drawer.locked;
    }

    public static boolean isAnimateOnClick(MultipleOrientationSlidingDrawer drawer) {
        return drawer.animateOnClick;
    }

    /** Toggles after one animation frame, through the drawer's handler. */
    public void animateToggle() {
        if (!animating) {
            animating = true;
            handler.sendMessageDelayed(handler.obtainMessage(1000), 16);
        }
    }

    /** Opens a closed drawer or closes an open one at once. */
    public void toggle() {
        opened = !opened;
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(opened ? View.VISIBLE : View.GONE);
        }
    }
}
