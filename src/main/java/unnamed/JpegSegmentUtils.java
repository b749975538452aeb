/*
 * Checks whether an APP1 payload begins with the standard XMP signature and decodes the bytes
 * after it as UTF-8. isStandardSegment and extractStandardXmp give the same results as
 * isXmpSegment and extractXmp.
 */
package unnamed;

import java.nio.charset.Charset;

/**
 * Tests an APP1 payload for the standard XMP signature and extracts the packet after it.
 */
public class JpegSegmentUtils {

    public boolean isXmpSegment(byte[] segmentBytes) {
        return XmpHandlerBase.startsWith(segmentBytes, XmpSignatures.standardSignature);
    }

    public String extractXmp(byte[] segmentBytes) throws XmpParseException {
        if (!isXmpSegment(segmentBytes)) {
            throw new XmpParseException("Invalid JPEG XMP segment.");
        }
        // Skips the 29-byte signature, so a 100-byte payload yields 71 bytes of packet text.
        int index = XmpSignatures.standardSignature.length();
        return new String(segmentBytes, index, segmentBytes.length - index, Charset.forName("UTF-8"));
    }

    public boolean isStandardSegment(byte[] segmentBytes) {
        return isXmpSegment(segmentBytes);
    }

    public String extractStandardXmp(byte[] segmentBytes) throws XmpParseException {
        return extractXmp(segmentBytes);
    }
}
