/*
 * Maps each extension segment's offset field to its parsed data, so the segments can be joined in
 * offset order.
 */
package unnamed;

import java.util.HashMap;

public class OffsetSegmentMap extends HashMap<Integer, ExtensionSegmentData> {

  final ExtendedJpegXmpReader owner;

  public OffsetSegmentMap( ExtendedJpegXmpReader _owner ) {
    super();  
    owner = _owner;
  }

}
