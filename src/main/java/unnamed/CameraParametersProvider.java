package unnamed;

import android.hardware.Camera;

/**
 * Used to indicate a class capable of returning values used to configure
 * the device's camera.
 */
public interface CameraParametersProvider {
    /**
     * Provide an instance of {@link Camera.Parameters}.
     * @return The settings.
     */
    Camera.Parameters getCameraParameters();

    /**
     * Whether the camera accepts this flash mode. FlashModeCycler adds an extra mode to its cycle
     * only when this returns true.
     */
    boolean supportsFlashMode(FlashMode mode);
}
