package unnamed;

import android.view.View;

import com.lorsalix.retinet.app.utils.MultipleOrientationSlidingDrawer;

/**
 * Drawer controller listener.
 */
public class DrawerToggleListener implements View.OnClickListener {
    /**
     * Current drawer object.
     */
    final MultipleOrientationSlidingDrawer drawer;

    /**
     * Construction with specific sliding drawer.
     *
     * @param drawer The sliding drawer to control.
     */
    private DrawerToggleListener(MultipleOrientationSlidingDrawer drawer) {
        this.drawer = drawer;
    }

    /**
     * Construction with specific sliding drawer; the second argument is not used.
     *
     * @param drawer The sliding drawer to control.
     * @param other  Not used.
     */
    public DrawerToggleListener(MultipleOrientationSlidingDrawer drawer, DrawerToggleListener other) {
        // The second argument is dropped here; only the drawer is kept.
        this(drawer);
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // A locked drawer ignores clicks. Otherwise the drawer's animate-on-click setting picks an
        // animated toggle or an immediate one.
        if (!MultipleOrientationSlidingDrawer.isLocked(drawer)) {
            if (MultipleOrientationSlidingDrawer.isAnimateOnClick(drawer)) {
                drawer.animateToggle();
            } else {
                drawer.toggle();
            }
        }
    }

}
