/*
 * Copies one file through FileUtils.copy, turning an IOException into false and a log line naming
 * both files and the error message.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FileCopier {
    private static final String TAG = "FileCopier";

    public static boolean copy(File src, File dst) {
        try {
            FileUtils.copy(src, dst);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy " + src + " to " + dst + ": " + e.getMessage());
            return false;
        }
    }
}
