package unnamed;

import android.os.Build;

public class VersionCompat {
    static CompatImpl impl;

    static {
        // Checks run newest first, so each device gets the highest matching implementation; impl
        // is set once on class load.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            impl = new JellyBeanCompat();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            impl = new IceCreamSandwichCompat();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            impl = new HoneycombCompat();
        }
        else {
            impl = new PreHoneycombCompat();
        }
    }

}
