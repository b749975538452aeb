/*
 * Plain holder for a notification action's icon resource, title and pending intent.
 */
package unnamed;

import android.app.PendingIntent;

public class NotificationAction {

    public NotificationAction() {
    }

    public int icon;
    public CharSequence title;
    public PendingIntent intent;

}
