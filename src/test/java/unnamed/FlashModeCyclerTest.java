/*
 * Checks the order FlashModeCycler steps through flash modes from OFF. get is driven with a fake
 * camera whose supported modes are given per case, for the back and front camera.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlashModeCyclerTest {

    /**
     * The parameters come from Robolectric's Camera and are returned as they are. Support is
     * answered only from the given list.
     */
    private static CameraParametersProvider camera(final FlashMode... supported) {
        final Camera.Parameters parameters = Camera.open().getParameters();
        return new CameraParametersProvider() {
            @Override public Camera.Parameters getCameraParameters() { return parameters; }
            @Override public boolean supportsFlashMode(FlashMode mode) { return Arrays.asList(supported).contains(mode); }
        };
    }

    /**
     * Feeds each result back into get, starting from OFF, so expected lists the successive modes
     * in order.
     */
    private static void assertCycle(FlashModeCycler cycler, FlashMode... expected) {
        FlashMode mode = FlashMode.OFF;
        for (FlashMode next : expected) {
            mode = (FlashMode) cycler.get(mode);
            assertEquals(next, mode);
        }
    }

    @Test
    public void unsupportedModesAndTheFrontCameraKeepTheBasicCycle() {
        // With TORCH supported on the back camera, TORCH comes after AUTO and the cycle then
        // returns to OFF. ON and AUTO appear though neither is in the supported list.
        assertCycle(new FlashModeCycler(camera(FlashMode.TORCH), Camera.CameraInfo.CAMERA_FACING_BACK),
                FlashMode.ON, FlashMode.AUTO, FlashMode.TORCH, FlashMode.OFF);
        // On the front camera, the supported RED_EYE and TORCH are both left out, leaving ON,
        // AUTO, OFF.
        assertCycle(new FlashModeCycler(camera(FlashMode.RED_EYE, FlashMode.TORCH), Camera.CameraInfo.CAMERA_FACING_FRONT),
                FlashMode.ON, FlashMode.AUTO, FlashMode.OFF);
    }
}
