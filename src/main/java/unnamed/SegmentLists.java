package unnamed;

import java.util.List;

/**
 * Every segment of a file in order, and the marker segments alone.
 */
public class SegmentLists {
    public final List<Segment> allSegments;
    public final List<AppSegment> appSegments;

    public SegmentLists(List allSegments, List appSegments) {
        this.allSegments = allSegments;
        this.appSegments = appSegments;
    }
}
