package unnamed;

import android.os.Build;

public class DeviceUtils {

    // Touch screens since Honeycomb report a reliable ACTION_DOWN for a tap
    public static boolean isModernTouch() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean usesClickNavigation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
