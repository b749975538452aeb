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
    public void visitOtherSegment(int majorMarker, byte[] minorMarker, byte[] data)
    {
    }

    @Override
    public boolean wantsOtherSegments()
    {
        // Wants no image data: the walk ends at SOS, or earlier when visitAppSegment returns false.
        return false;
    }

    @Override
    public boolean visitAppSegment(int majorMarker, byte[] minorMarker, int minorMarkerLength, byte[] payload, byte[] data) throws XmpParseException
    {
        // 0xFFD9 ends the image, 0xFFE1 is an APP1 segment
        if (majorMarker == 65497) return false;
        // Other APP1 segments are skipped without error. Returning true keeps the walk going.
        if ((majorMarker == 65505) && (new JpegSegmentUtils().isXmpSegment(data)))
            this.segments.add(new JpegSegmentUtils().extractXmp(data));
        return true;
    }
}
