package unnamed;

/**
 * App segment that keeps its marker, signature, full data and the data after the signature.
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
     * @param sig
     *          the segment signature
     * @param data
     *          the data
     * @param xmpData
     *          the data adjusted to strip the signature
     */
    public XmpSegment( int marker, byte[] sig, byte[] data, byte[] xmpData)
    {
      super(marker, sig, data, xmpData);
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
