package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The SOS (or EOI) marker and all bytes after it, written back unchanged.
 */
public class OtherSegment extends Segment {
    private final byte[] markerBytes;
    private final byte[] imageData;

    public OtherSegment(byte[] markerBytes, byte[] imageData) {
        this.markerBytes = markerBytes;
        this.imageData = imageData;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(markerBytes);
        out.write(imageData);
    }
}
