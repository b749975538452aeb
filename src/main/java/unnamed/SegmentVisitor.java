package unnamed;

/**
 * Called by JpegSegmentReader for each segment of a JPEG.
 */
public interface SegmentVisitor {
    /** True when the image data after SOS (or EOI) should be handed to visitOtherSegment. */
    boolean wantsOtherSegments();

    void visitOtherSegment(int marker, byte[] markerBytes, byte[] imageData);

    /** Called for every length-prefixed marker segment; false stops the walk. */
    boolean visitAppSegment(int marker, byte[] markerBytes, int segmentLength, byte[] lengthBytes, byte[] payload)
            throws XmpParseException;
}
