/*
 * Turns pinch gestures into preview zoom steps. onScaleBegin clears the preview's touch-down
 * state, records the starting factor and focus, and starts a smooth zoom when that mode is active.
 * onScale passes each change in factor to Preview.zoomPreview. onScaleEnd stops the smooth zoom,
 * clears the scaling flag and resets focus.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.ScaleGestureDetector;

import com.lorsalix.retinet.camera.Preview;

/**
 * Used to process custom actions arising from a scale/zoom gesture.
 */
public class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private static final String TAG = "Preview";
    final Preview preview;
    private boolean scaling = false;
    private float startScale = 0;
    private float endScale = 0;
    private float previousScale = 0;
    private float startFocusX = 0;
    private float endFocusX = 0;
    private float startFocusY = 0;
    private float endFocusY = 0;

    public ZoomGestureListener(Preview preview) {
        super();
        this.preview = preview;
    }

    public final boolean isScaling() {
        return scaling;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false keeps the detector measuring from the gesture start, so getScaleFactor
        // is cumulative and subtracting previousScale gives the step: 1.00, 1.05, 1.12 yield 0.05
        // then 0.07.
        float curScale = detector.getScaleFactor();
        float scaleTo = curScale - previousScale;
        Preview.zoomPreview(preview, scaleTo);

        Log.d(TAG, String.format("Scale gesture ongoing. Scale: %f (Previous scale %f) (Current [%f, %f])...",
                curScale, previousScale, detector.getFocusX(), detector.getFocusY()));
        previousScale = curScale;
        return false;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Preview.setTouchDownState(preview, false);
        scaling = true;
        startScale = detector.getScaleFactor();
        // Seeding previousScale makes the first onScale step relative to the factor at gesture
        // start.
        previousScale = startScale;
        endScale = 0;
        startFocusX = detector.getFocusX();
        startFocusY = detector.getFocusY();
        if (Preview.isSmoothZoomActive(preview)) {
            Log.d(TAG, "Starting smooth zoom...");
            // The smooth zoom targets the preview's current zoom level.
            Preview.getCamera().startSmoothZoom(Preview.getZoomLevelOf(preview));
        }
        Log.d(TAG, String.format("Scale gesture begins (Scale %f; Start [%f, %f])...",
                startScale, startFocusX, startFocusY));
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // The end scale and focus are only logged.
        endScale = detector.getScaleFactor();
        endFocusX = detector.getFocusX();
        endFocusY = detector.getFocusY();
        if (Preview.isSmoothZoomActive(preview)) {
            Log.d(TAG, "Stopping smooth zoom...");
            Preview.getCamera().stopSmoothZoom();
        }
        Log.d(TAG, String.format("Scale gesture ended (Scale %f; End [%f, %f])...",
                endScale, endFocusX, endFocusY));
        scaling = false;
        preview.resetFocus();
    }
}
