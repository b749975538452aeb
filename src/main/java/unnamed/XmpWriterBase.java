package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a JPEG into segments and writes segments back as a JPEG.
 */
public abstract class XmpWriterBase extends XmpHandlerBase {

    protected abstract SegmentLists readSegments(XmpSource source) throws IOException, XmpParseException;

    /**
     * Writes SOI (FF D8) and then each segment in order.
     */
    protected void writeSegments(OutputStream out, List<? extends Segment> segments) throws IOException {
        out.write(0xFF);
        out.write(0xD8);
        for (Segment segment : segments) {
            segment.write(out);
        }
    }

    /**
     * Returns a new list with newSegments inserted after the last APP0-APP15 segment, or at the
     * front when there is none.
     */
    protected <T extends Segment, U extends Segment> List<Segment> mergeSegments(List<T> segments, List<U> newSegments)
            throws XmpWriteException {
        if (segments.isEmpty()) {
            throw new XmpWriteException("JPEG file has no segments.");
        }
        int lastAppIndex = -1;
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            if (segment instanceof AppSegment && ((AppSegment) segment).isAppSegment()) {
                lastAppIndex = i;
            }
        }
        List<Segment> result = new ArrayList<Segment>(segments);
        result.addAll(lastAppIndex + 1, newSegments);
        return result;
    }
}
