/*
 * Redraws the preview on every camera preview frame by invalidating its view; the frame bytes and
 * camera are not used.
 */
package unnamed;

import android.hardware.Camera;

import com.lorsalix.retinet.camera.Preview;

/**
 * Implement a per-frame preview callback.
 */
public class PreviewFrameCallback implements Camera.PreviewCallback {
    final Preview preview;

    public PreviewFrameCallback(Preview preview) {
        this.preview = preview;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        preview.invalidate();
    }
}
