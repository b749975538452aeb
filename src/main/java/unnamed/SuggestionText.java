/*
 * A NotificationCompat.Style subclass that only adds a package-visible text field.
 */
package unnamed;

import android.support.v4.app.NotificationCompat;

public class SuggestionText extends NotificationCompat.Style {
    CharSequence text;
}
