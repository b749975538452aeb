/*
 * Reads a JPEG from an XmpSource marker by marker and hands each segment to a SegmentVisitor.
 * After the SOI check, read skips fill bytes, reads each segment's two-byte big-endian length and
 * payload, and passes them to visitAppSegment, whose false return ends the walk. At SOS or EOI it
 * can gather every remaining byte for visitOtherSegment, then returns. Each call opens its own
 * stream from the source and closes it in the finally block.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Walks the marker segments of a JPEG up to the image data (SOS) or the end of the image (EOI).
 */
public class JpegSegmentReader {

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Unexpected end of JPEG data.");
        }
        return b;
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int offset = 0;
        while (offset < length) {
            // A single read may return fewer bytes than asked, so the loop keeps reading until
            // length bytes have arrived.
            int n = in.read(bytes, offset, length - offset);
            if (n < 0) {
                throw new EOFException("Unexpected end of JPEG data.");
            }
            offset += n;
        }
        return bytes;
    }

    public void read(XmpSource source, SegmentVisitor visitor) throws IOException, XmpParseException {
        InputStream in = source.getInputStream();
        try {
            // SOI
            if (in.read() != 0xFF || in.read() != 0xD8) {
                throw new XmpParseException("Not a JPEG file: no SOI marker.");
            }
            while (true) {
                int b = readByte(in);
                if (b != 0xFF) {
                    throw new XmpParseException("Invalid JPEG marker byte " + b + ".");
                }
                // FF fill bytes
                do {
                    b = readByte(in);
                } while (b == 0xFF);
                // The byte after the fill bytes becomes the low half of the marker, so DA gives
                // 0xFFDA.
                int marker = 0xFF00 | b;
                byte[] markerBytes = new byte[] { (byte) 0xFF, (byte) b };

                // 0xFFDA: SOS, 0xFFD9: EOI
                if (marker == 0xFFDA || marker == 0xFFD9) {
                    if (visitor.wantsOtherSegments()) {
                        ByteArrayOutputStream rest = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            rest.write(buffer, 0, n);
                        }
                        visitor.visitOtherSegment(marker, markerBytes, rest.toByteArray());
                    }
                    return;
                }

                byte[] lengthBytes = readBytes(in, 2);
                // The length counts its own two bytes: 0x01 0x1E gives 286, so 284 payload bytes
                // follow.
                int segmentLength = ((lengthBytes[0] & 0xFF) << 8) | (lengthBytes[1] & 0xFF);
                // Below 2 the payload size on the next step would be negative.
                if (segmentLength < 2) {
                    throw new XmpParseException("Invalid JPEG segment length " + segmentLength + ".");
                }
                byte[] payload = readBytes(in, segmentLength - 2);
                // The raw marker and length bytes are passed along with the payload so the visitor
                // can keep the segment's exact bytes.
                if (!visitor.visitAppSegment(marker, markerBytes, segmentLength, lengthBytes, payload)) {
                    return;
                }
            }
        } finally {
            in.close();
        }
    }
}
