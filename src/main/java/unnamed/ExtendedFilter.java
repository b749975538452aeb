/*
 * Accepts app segments holding extended XMP, so JpegXmpWriter can drop them.
 */
package unnamed;

class ExtendedFilter implements SegmentFilter {
    @Override
    public boolean accepts(AppSegment segment) {
      return segment.isExtendedXmp();
    }
  }
