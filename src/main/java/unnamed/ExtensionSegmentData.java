/*
 * Holds one parsed extension segment as named byte fields: md5, full_length, offset and xml.
 */
package unnamed;

import java.util.HashMap;

public class ExtensionSegmentData extends HashMap<String, byte[]> {

  final ExtensionSegmentParser owner;

  public ExtensionSegmentData( ExtensionSegmentParser _owner ) {
    super();  
    owner = _owner;
  }

}
