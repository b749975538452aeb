package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Reads the standard and the extended XMP of a JPEG. Each kind is collected once per reader and
 * kept in its field, so later calls reuse it without reading the source again.
 */
public class ExtendedJpegXmpReader extends JpegXmpReader {

  // segments
  protected List<String>             segments          = null;

  /**
   * Extension segments keyed by their stated offset. Null means extension segments are not
   * collected on the current read.
   */
  protected OffsetSegmentMap         extensionSegments = null;
  protected String                   cachedXmp         = null;
  protected String                   xmpSource         = null;

  protected ExtensionSegmentParser   extensionParser   = null;

  /**
   * Both read methods share this reader and one visitor. The visitor decides what to collect from
   * which of the two fields are null.
   */
  protected final JpegSegmentReader  segmentReader     = new JpegSegmentReader();

  protected final SegmentVisitor segmentCallback   =
                                                       new ReaderSegmentHandler(this);

  /**
   * This method will take all segments with a valid md5 and combine their XML in offset order.
   *
   * @param extXmpHash The MD5 hash code that is valid, if this is null the first valid hash found
   *                   will be used, segments with other hashes are skipped.
   *
   * @return The concatenated XML from all valid segments.
   */
  private String concatExtensionXml(byte[] extXmpHash) {
    ByteArrayOutputStream xmp = new ByteArrayOutputStream();
    int fullLength = -1;

    // sort the segments before concating
    TreeSet<Integer> keys = new TreeSet<Integer>(extensionSegments.keySet());
    // Keys come out in ascending offset order, so the parts join in payload order, e.g. 0, then
    // 65458.
    for (Iterator<Integer> it = keys.iterator(); it.hasNext();) {
      Integer offset = it.next();
      //process each segment
      ExtensionSegmentData s = extensionSegments.get(offset);

      // check valid md5 sigs
      byte[] md5 = s.get("md5");
      // An MD5 field must be exactly 32 bytes. Missing or shorter ones are skipped without a
      // warning.
      if (md5 == null || md5.length != 32) {
        continue; //skip invalid md5
      }

      // With no hash passed, the first usable MD5 becomes the expected one, so segments of any
      // other payload are dropped.
      if (extXmpHash == null) {
        extXmpHash = md5;
      } else if (!Arrays.equals(md5, extXmpHash)) {
        continue; //skip wrong md5s
      }

      // check length
      int length = StreamUtils.readIntOrDefault(s.get("full_length"), -1);
      // The first accepted segment fixes the expected full length. Later mismatches are only
      // logged.
      if (fullLength < 0) {
        fullLength = length;
      } else if (length != fullLength) {
        XmpLogger
            .warn(String
                .format(
                    "Warning: Inconsistent XML full length %d (expecting %d) at offset %d. Ignored warning.",
                    length, fullLength, offset));
      }

      // check offset length
      int offsetLength = StreamUtils.readIntOrDefault(s.get("offset"), 0);
      if (offsetLength != offset.intValue()) {
        XmpLogger.warn(String.format(
            "Warning: Inconsistent XML offset %d (expecting %d). Ignored warning.", offsetLength,
            offset));
      }
      // full check
      if (offsetLength != xmp.size()) {
        XmpLogger.warn(String
            .format(
                "Warning: Mismatched XML concatenated length %d (expecting %d) at offset %d. Ignored warning.",
                xmp.size(), offsetLength, offset));
      }
      // append this segment's xml; the joined bytes are decoded once, as UTF-8
      byte[] xml = s.get("xml");
      xmp.write(xml, 0, xml.length);
    }

    // Returns an empty string when no segment passes the MD5 check.
    return new String(xmp.toByteArray(), Charset.forName("UTF-8"));
  } // concatExtensionXml

  /** Reads the standard XMP; on listed errors the trace is printed and null is returned. */
  @Override
  public String readXmp(XmpSource xmpSrc, Map<String, Object> options) throws IOException,
      XmpParseException {
    try {
      // Delegates with recurse false, so this call never collects extension segments. A
      // NegativeArraySizeException or NoClassDefFoundError is printed and turns into null.
      return  readXmpInternal(xmpSrc, options, false);
    } catch (NegativeArraySizeException nae) {
      nae.printStackTrace();
      }
    catch (NoClassDefFoundError ncdfe) {
      ncdfe.printStackTrace();
    }
    return null;
  } // readXmp

  /**
   * Returns all standard segments joined in file order, or null when none was found. Once segments
   * exist, a cached result is returned without reading xmpSrc.
   */
  public String readXmpInternal(XmpSource xmpSrc,
                    Map<String, Object> options,
                    boolean recurse) throws IOException, XmpParseException {
    String xmp = null;

    /** If segments is null then nothing was read yet */
    if (segments == null) {

      segments = new ArrayList<String>();
      // run assuming we may need the extensionSegments map
      boolean runExtensionHandlerCheck = false;
      // Extension segments are gathered as well only when recursing and none were gathered before.
      if (recurse && extensionSegments == null) {
        runExtensionHandlerCheck = true;
      }

      OffsetSegmentMap saved = null;
      if (runExtensionHandlerCheck) {
        extensionSegments = new OffsetSegmentMap(this);
      } else {
        // Otherwise the map is hidden during the read so the visitor ignores extension segments,
        // and it is restored afterwards.
        saved = extensionSegments;
        extensionSegments = null;
      }
      segmentReader.read(xmpSrc, segmentCallback);
      if (!runExtensionHandlerCheck) {
        extensionSegments = saved;
      }
    } else if (cachedXmp != null) {
      // If segments is not null, and cached string is not null, return the cached string
      return cachedXmp;
    }

    // If the segments is not null and cached string is null, then make and return the cached string
    int numSegments = segments.size();

    if (numSegments >= 1) {
      // More than one standard segment is only logged; all of them are still concatenated.
      if (numSegments > 1) {
        XmpLogger.warn("Warning: Found " + numSegments
            + " XMP Standard segments > expected 1 segment. Keep going."); //$NON-NLS-1$
      }
      cachedXmp = "";
      for (String s : segments) {
        cachedXmp = cachedXmp.concat(s);
      }
      xmp = cachedXmp;
    }

    return xmp;
  }

  /**
   * Returns the extended XMP whose MD5 matches extXmpHash, or the first one found when it is null.
   * Returns null when no extension segment was read. The source is read only while
   * extensionSegments is null.
   */
  public String readExtendedXmp(XmpSource xmpSrc, Map<String, Object> options, byte[] extXmpHash)
      throws IOException, XmpParseException {
    String xmp = null;

    /** If extensionSegments is null then nothing was read yet */
    if (extensionSegments == null) {
      extensionSegments = new OffsetSegmentMap(this);

      boolean runXmpHandlerCheck = false;
      // Standard segments are collected on this read only if none were collected before. Otherwise
      // the list is hidden so they are skipped.
      if (segments == null) {
        runXmpHandlerCheck = true;
      }
      List<String> saved = null;
      if (runXmpHandlerCheck) {
        segments = new ArrayList<String>();
      } else {
        saved = segments;
        segments = null;
      }
      segmentReader.read(xmpSrc, segmentCallback);
      if (!runXmpHandlerCheck) {
        segments = saved;
      }
    }

    int numExtensionSegments = extensionSegments.size();

    if (numExtensionSegments >= 1) {
      xmp = concatExtensionXml(extXmpHash);
    }

    return xmp;
  } // readExtendedXmp
} // ExtendedJpegXmpReader
