package unnamed;

import com.lorsalix.retinet.smile.MainActivity;

/**
 * Forwards messages to the activity, which shows them as toasts.
 */
public class ActivityMessageListener implements ProgressListener {

    final MainActivity activity;

    public ActivityMessageListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void showMessage(String message) {
        // Each message goes straight to showToast, with no filtering or queueing.
        this.activity.showToast(message);
    }

}
