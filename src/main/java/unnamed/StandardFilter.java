package unnamed;

/**
 * Accepts standard XMP APP1 segments; the cast requires an XmpSegment.
 */
class StandardFilter implements SegmentFilter {
  @Override
  public boolean accepts(AppSegment segment) {
    return ((XmpSegment) segment).isStandardXmp();
  }
}
