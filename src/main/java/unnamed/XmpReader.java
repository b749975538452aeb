package unnamed;

import java.io.IOException;

/**
 * Segment walk used by JpegXmpReader; the same walk as JpegSegmentReader.
 */
public class XmpReader {
    public void readSegments(XmpSource source, SegmentVisitor visitor) throws IOException, XmpParseException {
        new JpegSegmentReader().read(source, visitor);
    }
}
