/*
 * Maps each flash mode to the one after it, starting from the cycle OFF to ON to AUTO to OFF, and
 * widens that cycle as it is read. Every get goes through resolveMode, which first lets
 * advanceMode splice in the next supported extra mode, RED_EYE then TORCH, after the current last
 * key; unsupported ones are skipped. Modes not in the map give null.
 */
package unnamed;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Used to cycle through the available camera flash options in a defined sequence.
 */
public class FlashModeCycler extends HashMap {
    private int cameraId = 0;
    private CameraParametersProvider parametersSource = null;
    private List<FlashMode> modes = new ArrayList<FlashMode>();
    private FlashMode defaultMode = FlashMode.OFF;
    private FlashMode cycleKey = FlashMode.AUTO;
    private boolean exhausted = false;
    private FlashMode lastMode = defaultMode;
    Iterator<FlashMode> modeIterator;

    public FlashModeCycler(CameraParametersProvider parametersSource, int camera) {
        this.setParametersSource(parametersSource);

        setCameraId(camera);
        this.put(defaultMode, FlashMode.ON);
        this.put(FlashMode.ON, FlashMode.AUTO);
        this.put(FlashMode.AUTO, defaultMode);

        // Additional modes to cycle through at the end
        java.util.Collections.addAll(modes,
                FlashMode.RED_EYE,
                FlashMode.TORCH
        );
        modeIterator = modes.iterator();
    }

    private boolean trySetMode(FlashMode mode) {
        boolean result = parametersSource.supportsFlashMode(mode);
        if(!result) {
        } else {
            put(mode, lastMode);
            lastMode = mode;
        }
        return result;
    }

    public void setCameraId(int camera) {
        cameraId = camera;
    }

    public void setParametersSource(CameraParametersProvider source) {
        parametersSource = source;
    }

    /**
     * Trace with both extras supported: get(AUTO) maps RED_EYE to OFF and AUTO to RED_EYE, making
     * RED_EYE the cycle key; get(RED_EYE) then adds TORCH, giving OFF, ON, AUTO, RED_EYE, TORCH,
     * OFF. Runs only when cameraId equals CAMERA_FACING_BACK and parameters exist, and stops for
     * good once the list is used up.
     */
    public void advanceMode(Object key) {
        if(!exhausted
                && (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
                && (parametersSource != null)
                && (parametersSource.getCameraParameters() != null)
                && (key == cycleKey)) {
            FlashMode next;
            boolean set = false;
            while(modeIterator.hasNext() && !set) {
                next = modeIterator.next();
                set = trySetMode(next);
                if (set) {
                    put(key, lastMode);
                    cycleKey = lastMode;
                    lastMode = defaultMode;
                }
            }
            if(!modeIterator.hasNext()) {
                exhausted = true;
            }
        }
    }

    public FlashMode resolveMode(Object key) {
        advanceMode(key);
        return (FlashMode) super.get(key);
    }

    @Override
    public Object get(Object key) {
        return resolveMode(key);
    }
}
