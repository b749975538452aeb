/*
 * Handler callback that does activity work on the handler's thread, chosen by the message type
 * stored as an enum ordinal in msg.what.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorsalix.retinet.smile.MainActivity;

public class MainActivityMessageHandler implements Handler.Callback {

    final MainActivity activity;

    public MainActivityMessageHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what must be a valid ordinal of MainMessageType; a value out of range throws here,
        // before the try, so it is not caught below.
        MainMessageType t = MainMessageType.values()[msg.what];
        try {
            String[] payload;
            switch (t) {
            case SHOW_TOAST:
                // SHOW_TOAST expects a String in obj; a wrong type throws ClassCastException,
                // which is caught and printed.
                this.activity.showToast((String) msg.obj);
                break;
            case SHOW_POPUP:
                // Both payload cases expect a String array with at least two entries; a shorter
                // one throws and is caught.
                payload = (String[]) msg.obj;
                MainActivity.showPopup(this.activity, payload[0], payload[1]);
                break;
            case GENERATE_NOTIFICATION:
                payload = (String[]) msg.obj;
                MainActivity.generateNotification(this.activity, payload[0], payload[1]);
                break;
            // The icon task's message and the media observer's message lead to the same preview
            // refresh at the current orientation.
            case GALLERY_ICON_CHANGED:
                Log.d("MainActivity", "Handling GALLERY_ICON_CHANGED...");
                this.activity.updatePreviewIcon(MainActivity.getOrientation(this.activity));
                break;
            case CONTENT_OBSERVER_EVENT:
                Log.d("MainActivity", "Handling CONTENT_OBSERVER_EVENT...");
                this.activity.updatePreviewIcon(MainActivity.getOrientation(this.activity));
                break;
            // ORDER_CHANGED and any other type fall here and do nothing.
            default:
                break;
            }
        } catch (Exception e) {
            // log and do nothing
            e.printStackTrace();
        }
        // Returning false lets the Handler also run its own handleMessage.
        return false;
    }

}
