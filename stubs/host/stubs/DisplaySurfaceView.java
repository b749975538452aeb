/*
 * Stand-in for the display's surface (android.view.SurfaceView): a Robolectric shadow that calls
 * the SurfaceHolder callbacks as a device does. Robolectric's own SurfaceView never calls them.
 * surfaceCreated, then surfaceChanged with the view's size, once the view is attached and laid
 * out; surfaceChanged again when its size changes; surfaceDestroyed when it is detached. It shows
 * what a camera previewing on it sees (DeviceCamera).
 */
package stubs;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DisplaySurfaceView extends ShadowSurfaceView {

    private boolean created = false;
    private int width = -1;
    private int height = -1;

    private List<SurfaceHolder.Callback> callbacks() {
        return new ArrayList<>(getFakeSurfaceHolder().getCallbacks());
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        DeviceCamera.drawPreview(getFakeSurfaceHolder(), canvas, realView.getWidth(), realView.getHeight());
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        final SurfaceView view = (SurfaceView) realView;
        final ViewTreeObserver.OnGlobalLayoutListener layout = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) {
                    return;
                }
                if (!created) {
                    created = true;
                    for (SurfaceHolder.Callback callback : callbacks()) {
                        callback.surfaceCreated(view.getHolder());
                    }
                }
                if (view.getWidth() != width || view.getHeight() != height) {
                    width = view.getWidth();
                    height = view.getHeight();
                    getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, width, height);
                }
            }
        };
        final ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(layout);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(layout);
                }
                view.removeOnAttachStateChangeListener(this);
                if (created) {
                    created = false;
                    width = -1;
                    height = -1;
                    for (SurfaceHolder.Callback callback : callbacks()) {
                        callback.surfaceDestroyed(view.getHolder());
                    }
                }
            }
        });
    }
}
