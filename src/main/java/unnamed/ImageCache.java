/*
 * Holds a context, a directory name and a scale factor that starts at 1.0 until setScale replaces
 * it.
 */
package unnamed;

import android.content.Context;

public class ImageCache {
    private final Context context;
    private final String dirName;
    private float scale = 1.0f;

    public ImageCache(Context context, String dirName) {
        this.context = context;
        this.dirName = dirName;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
