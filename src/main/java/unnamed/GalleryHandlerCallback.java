/*
 * Handler callback for the gallery that maps msg.what to a MainMessageType and refreshes the
 * layout on ORDER_CHANGED, ignoring every other type.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.lorsalix.retinet.smile.AbstractGalleryViewActivity;

public class GalleryHandlerCallback implements Handler.Callback {
    final AbstractGalleryViewActivity activity;

    public GalleryHandlerCallback(AbstractGalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what must be a MainMessageType ordinal; any other value throws here, outside the try
        // block.
        MainMessageType type = MainMessageType.values()[msg.what];
        // Exceptions from refreshLayout are printed and swallowed, so one failed refresh does not
        // break message handling.
        try {
            switch (type) {
                case ORDER_CHANGED:
                    activity.refreshLayout();
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false lets the Handler still run its own handleMessage after this callback.
        return false;
    }
}
