/*
 * Maps each flash mode to the drawable resource id of its shadowed icon, filling five entries in
 * the constructor; a mode without an entry gets null from get.
 */
package unnamed;

import com.lorsalix.retinet.smile.R;

import java.util.HashMap;

public class FlashIconMap extends HashMap<FlashMode, Integer> {
    public FlashIconMap() {
        super();
        put(FlashMode.OFF, R.drawable.ic_action_flash_off_shadow);
        put(FlashMode.ON, R.drawable.ic_action_flash_on_shadow);
        put(FlashMode.AUTO, R.drawable.ic_action_flash_automatic_shadow);
        put(FlashMode.RED_EYE, R.drawable.ic_action_flash_red_eye_shadow);
        put(FlashMode.TORCH, R.drawable.ic_action_flash_torch_shadow);
    }

}
