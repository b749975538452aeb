package unnamed;

import java.util.List;

/**
 * Collects every segment in file order for rewriting. App segments go into both lists as the same
 * object; others go only into the first.
 */
class SegmentCollector implements SegmentVisitor {

  SegmentCollector( JpegXmpWriter _owner, List _segments, List _standardSegments) {
    owner = _owner;
    collected = _segments;
    standardCollected = _standardSegments;
  }

  final JpegXmpWriter owner;

  private final List collected;

  private final List standardCollected;

  @Override
  public boolean wantsOtherSegments() {
        return true;
  }

  @Override
  public void visitOtherSegment(int marker, byte[] markerBytes, byte[] imageData) {
    collected.add(new OtherSegment(markerBytes, imageData));
  }

  @Override
  public boolean visitAppSegment(int marker, byte[] markerBytes, int segmentLength,
                  byte[] lengthBytes, byte[] payload) {
    XmpSegment segment =
        new XmpSegment(marker, markerBytes, lengthBytes, payload);
    collected.add(segment);
    standardCollected.add(segment);
    return true;
  }
}
