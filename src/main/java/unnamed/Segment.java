package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One piece of a JPEG file as the writer puts it back.
 */
public abstract class Segment {
    public abstract void write(OutputStream out) throws IOException;
}
