package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the JPEG bytes come from. Each call opens a fresh stream, because one file is read
 * several times per edit.
 */
public abstract class XmpSource {
    public abstract InputStream getInputStream() throws IOException;
}
