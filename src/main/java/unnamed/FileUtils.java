/*
 * Helpers for copying a file in 8 KB chunks and for deleting a file with retries.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        // Each stream closes in its own finally, so the input still closes when opening the output
        // fails.
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static boolean deleteWithRetry(File file) {
        // At most five delete attempts, with a 50 ms pause after each failure; an interrupt ends
        // the loop early.
        for (int attempt = 0; attempt < 5 && file.exists(); attempt++) {
            if (!file.delete()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return !file.exists();
    }
}
