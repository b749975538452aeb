package unnamed;

import android.graphics.drawable.Drawable;

/**
 * One app offered in the share chooser. ArrayAdapter shows toString() in its text view, so
 * toString() returns the label.
 */
public class ShareTarget {
    private final String label;

    final Drawable icon;

    final String packageName;

    final String activityName;

    public ShareTarget(String label, Drawable icon, String packageName, String activityName) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
        this.activityName = activityName;
    }

    @Override
    public String toString() {
        return label;
    }
}
