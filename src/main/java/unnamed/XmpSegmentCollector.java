package unnamed;

import java.util.List;

/**
 * Collects the XMP text of each XMP APP1 segment into the caller's list until the end of the
 * image.
 */
class XmpSegmentCollector
        implements SegmentVisitor
{
    final JpegXmpReader owner;
    private final List segments;

    XmpSegmentCollector(JpegXmpReader outer, List segments)
    {
        this.owner = outer;
        this.segments = segments;
    }

    @Override
    public void visitOtherSegment(int marker, byte[] markerBytes, byte[] imageData)
    {
    }

    @Override
    public boolean wantsOtherSegments()
    {
        // Wants no image data: the walk ends at SOS, or earlier when visitAppSegment returns false.
        return false;
    }

    @Override
    public boolean visitAppSegment(int marker, byte[] markerBytes, int segmentLength, byte[] lengthBytes, byte[] payload) throws XmpParseException
    {
        // 0xFFD9 ends the image, 0xFFE1 is an APP1 segment
        if (marker == 0xFFD9) return false;
        // Other APP1 segments are skipped without error. Returning true keeps the walk going.
        if ((marker == 0xFFE1) && (new JpegSegmentUtils().isXmpSegment(payload)))
            this.segments.add(new JpegSegmentUtils().extractXmp(payload));
        return true;
    }
}
