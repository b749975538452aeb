/*
 * Closes any number of resources in one call and skips null entries; mayThrow decides whether an
 * IOException from close is rethrown or ignored.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    public static void closeAll(boolean mayThrow, Closeable... closeables) throws IOException {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // A rethrow ends the loop, so closeables later in the array are not closed.
                    if (mayThrow) {
                        throw e;
                    }
                }
            }
        }
    }
}
