/*
 * Does work only when the pager's scroll state changes; page selection and scroll offsets are
 * ignored. In every state it loads the current page and refreshes the play menu and record button.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.util.Log;

import com.lorsalix.retinet.smile.MediaViewPagerActivity;

public class MediaViewPagerPageListener implements ViewPager.OnPageChangeListener {

    final MediaViewPagerActivity activity;

    public MediaViewPagerPageListener(MediaViewPagerActivity mediaViewPagerActivity) {
        this.activity = mediaViewPagerActivity;
    }

    /**
     * Left empty; page loading is driven from scroll state changes instead.
     */
    @Override
    public void onPageSelected(int position) {
        
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Indexed by state for the log line, so it relies on state being 0, 1 or 2, the values of
        // the three ViewPager scroll states.
        String[] TOUCH_SCROLL_STATES = {
                "SCROLL_STATE_IDLE",
                "SCROLL_STATE_DRAGGING",
                "SCROLL_STATE_SETTLING"};
        // Without a pager no page work is done and only the state is logged.
        if (activity.pager != null) {
            int current = activity.pager.getCurrentItem();
            Log.d("MediaViewPagerActivity", "State is: "+TOUCH_SCROLL_STATES[state]+". Item "+current);
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                activity.loadCurrentPage();
                activity.updatePlayMenu(activity.optionsMenu);
                activity.updateRecordButton();
                break;
            // When a drag starts, text visibility and state are refreshed first, then the field
            // gets the activity's pending text back.
            case ViewPager.SCROLL_STATE_DRAGGING:
                activity.loadCurrentPage();
                activity.refreshAnnotationTextVisibility(true);
                activity.refreshTextState();
                if (activity.annotationText != null) {
                    activity.annotationText.setText(activity.pendingText);
                }
                activity.updatePlayMenu(activity.optionsMenu);
                activity.updateRecordButton();
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                activity.loadCurrentPage();
                activity.updatePlayMenu(activity.optionsMenu);
                activity.updateRecordButton();
                break;
        }
        }
        else {
            Log.d("MediaViewPagerActivity", "State is: "+TOUCH_SCROLL_STATES[state]+". mViewPager is null");
        }

    }

}
