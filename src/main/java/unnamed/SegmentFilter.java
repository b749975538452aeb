/*
 * Tests an app segment; JpegXmpWriter drops the segments a filter accepts.
 */
package unnamed;

interface SegmentFilter {
  boolean accepts(AppSegment segment);
}
