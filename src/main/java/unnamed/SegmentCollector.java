/*
 * Visitor that gathers every JPEG segment in reading order for JpegXmpWriter. Non-app data becomes
 * an OtherSegment, and each app segment becomes one XmpSegment placed in both lists.
 */
package unnamed;

import java.util.List;

class SegmentCollector implements SegmentVisitor {

  SegmentCollector( JpegXmpWriter _owner, List _segments, List _appSegments) {
    owner = _owner;
    collected = _segments;
    appCollected = _appSegments;
  }

  final JpegXmpWriter owner;

  private final List collected;

  private final List appCollected;

  /**
   * Returning true asks the reader to pass non-app segments as well, so the whole file can be
   * rewritten.
   */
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
    appCollected.add(segment);
    // Returning true keeps the reader going through all segments.
    return true;
  }
}
