/*
 * Holds an original and a scaled bitmap plus a loaded flag.
 */
package unnamed;

import android.graphics.Bitmap;

public class BitmapPair extends BitmapPairBase {

    Bitmap originalBitmap;
    Bitmap scaledBitmap;
    boolean loaded;
    
}
