package unnamed;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.lorsalix.retinet.app.utils.MultipleOrientationSlidingDrawer;

/**
 * A handler for sliding drawer.
 */
@SuppressLint("HandlerLeak")
public class DrawerHandler extends Handler {
    /**
     * Current drawer object.
     */
    final MultipleOrientationSlidingDrawer drawer;

    /**
     * @param drawer The sliding drawer object.
     */
    private DrawerHandler(MultipleOrientationSlidingDrawer drawer) {
        // super() binds the handler to the constructing thread's Looper. It must be created on a
        // thread that has one, and messages are handled there.
        super();
        this.drawer = drawer;
    }

    /**
     * @param drawer The sliding drawer object.
     * @param other  Not used.
     */
    public DrawerHandler(MultipleOrientationSlidingDrawer drawer, DrawerHandler other) {
        this(drawer);
    }

    /**
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message m) {
        switch (m.what) {
            // Code 1000 triggers doAnimation on the drawer; any other code is ignored.
            case 1000:
                MultipleOrientationSlidingDrawer.doAnimation(drawer);
                break;

            default:
                break;
        }
    }

}
