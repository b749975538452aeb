package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Splits an extended XMP payload into the byte fields md5, full_length, offset and xml.
 */
public class ExtensionSegmentParser extends JpegSegmentUtils {

  public boolean isExtensionSegment(byte[] segmentBytes) {
    return XmpHandlerBase.startsWith(segmentBytes, XmpExtensionSignature.extensionSignature);
  }

  public ExtensionSegmentData parseExtensionSegment(byte[] segmentBytes)
      throws XmpParseException {
    ExtensionSegmentData retval = new ExtensionSegmentData(this);

    if (!isExtensionSegment(segmentBytes)) {
      throw new XmpParseException("Invalid JPEG XMP Extension Segment.");
    }

    byte[] part;
    int idx = XmpExtensionSignature.extensionSignature.length();

    // signature, 32 bytes md5, 4 bytes full length, 4 bytes offset
    if (segmentBytes.length < idx + 32 + 4 + 4) {
      XmpLogger.warn(String
          .format(
              "Warning: XMP extension segment length of  %s bytes smaller than min length of %s bytes. Keep going.",
              segmentBytes.length, idx + 32 + 4 + 4));
    } else {
      // 32 bytes guid = md5
      int offset = idx + 32;
      try {
        part = Arrays.copyOfRange(segmentBytes, idx, offset);
        retval.put("md5", part);

        // The next 4 bytes contain the length of the full Extended XMP payload.
        idx = offset;
        // Full length and offset take 4 bytes each. With the 35-byte signature, MD5 is bytes 35 to
        // 66, full length 67 to 70, offset 71 to 74, and XML starts at 75.
        offset += 4;
        part = Arrays.copyOfRange(segmentBytes, idx, offset);
        retval.put("full_length", part);

        // The next 4 bytes contain the offset for the current segment of the full Extended
        // XMP payload.
        idx = offset;
        offset += 4;
        part = Arrays.copyOfRange(segmentBytes, idx, offset);
        retval.put("offset", part);

        // The remaining bytes contain a portion of the Extended XMP payload.
        idx = offset;
        offset = segmentBytes.length;
        int len = offset - idx;
        // The XML bytes are kept as they are (ISO-8859-1 maps each byte to one char and back),
        // because a UTF-8 character may span two segments; the reader decodes the joined parts.
        String partXml = new String(segmentBytes, idx, len, "ISO-8859-1"); //$NON-NLS-1$
        retval.put("xml", partXml.getBytes("ISO-8859-1")); //$NON-NLS-1$
      } catch (UnsupportedEncodingException e) {
        throw new XmpParseException("Invalid JPEG XMP Extension Segment.");
      }
    }
    return retval;
  }
} // ExtensionSegmentParser
