package unnamed;

import android.util.Log;

/**
 * Warnings of the JPEG XMP reader and writer.
 */
public class XmpLogger {
    public static void warn(String message) {
        Log.w("JpegXmp", message);
    }
}
