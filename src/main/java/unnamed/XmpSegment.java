package unnamed;

/**
 * App segment that keeps its marker, marker bytes, length bytes and payload.
 */
public class XmpSegment extends AppSegment {

    /**
     * Instantiates a new xmp segment.
     *
     * @param marker
     *          the marker
     * @param data
     *          the data
     */
    public XmpSegment( int marker, byte[] data)
    {
      // Used for newly built segments, whose data already begins with the signature.
      super(marker, data);
    }

    /**
     * Instantiates a new xmp segment.
     *
     * @param marker
     *          the marker
     * @param markerBytes
     *          the two marker bytes
     * @param lengthBytes
     *          the two length bytes
     * @param payload
     *          the data after the length bytes
     */
    public XmpSegment( int marker, byte[] markerBytes, byte[] lengthBytes, byte[] payload)
    {
      super(marker, markerBytes, lengthBytes, payload);
    }

    /**
     * Checks if this is an APP1 segment that starts with the standard XMP signature.
     *
     * @return true, if successful
     */
    public boolean isStandardXmp() {
      // 0xFFE1: APP1 marker
      return marker == 0xFFE1 && JpegXmpWriter.startsWith(payload, XmpSignatures.standardSignature);
    }
}// XmpSegment
