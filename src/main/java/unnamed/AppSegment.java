package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A length-prefixed marker segment: marker bytes, two big-endian length bytes, payload.
 */
public class AppSegment extends Segment {
    protected final int marker;
    protected final byte[] markerBytes;
    protected final byte[] lengthBytes;
    protected final byte[] payload;

    public AppSegment(int marker, byte[] payload) {
        this(marker, new byte[] { (byte) (marker >> 8), (byte) marker },
                new byte[] { (byte) ((payload.length + 2) >> 8), (byte) (payload.length + 2) }, payload);
    }

    public AppSegment(int marker, byte[] markerBytes, byte[] lengthBytes, byte[] payload) {
        this.marker = marker;
        this.markerBytes = markerBytes;
        this.lengthBytes = lengthBytes;
        this.payload = payload;
    }

    /** APP0 to APP15 (0xFFE0-0xFFEF). */
    public boolean isAppSegment() {
        return marker >= 0xFFE0 && marker <= 0xFFEF;
    }

    /** An APP1 segment that starts with the XMP extension signature. */
    public boolean isExtendedXmp() {
        // 0xFFE1: APP1 marker
        return marker == 0xFFE1 && XmpHandlerBase.startsWith(payload, XmpExtensionSignature.extensionSignature);
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(markerBytes);
        out.write(lengthBytes);
        out.write(payload);
    }
}
