/*
 * Holds its own copy of the given bytes, so later changes to the caller's array do not reach it;
 * reads and writes use that copy.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An immutable byte constant.
 */
public class ByteSequence {
    private final byte[] bytes;

    public ByteSequence(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public int length() {
        return bytes.length;
    }

    public byte get(int index) {
        return bytes[index];
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(bytes);
    }
}
