/*
 * Rewrites a JPEG's XMP. Each public write method first reads every segment of the source through
 * SegmentCollector. It then drops the old standard and/or extended XMP app segments using the
 * filters, builds new APP1 segments from the given strings, and passes the merged list to
 * writeSegments. Standard XMP is cut into chunks behind the standard signature. Extended XMP
 * chunks carry the extension signature, a 32-character MD5, the full length and the chunk's
 * offset, which is the layout ExtensionSegmentParser reads back. In every filter call the write
 * methods make, non-app segments pass through unchanged.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class JpegXmpWriter extends XmpWriterBase {

  /**
   * Cuts the UTF-8 bytes into chunks of at most maxXmpSize bytes, each prefixed with the standard
   * signature. An empty string adds no segment.
   */
  private void writeStandardSegments(String xmpToWrite, List<AppSegment> segments) throws IOException {
    byte[] xmpBytes = xmpToWrite.getBytes("utf-8"); //$NON-NLS-1$
    // Leaves room within the 65535 limit for the signature plus 2 more bytes, so signature, chunk
    // and those 2 bytes never exceed 65535.
    int maxXmpSize = 65535 - XmpSignatures.standardSignature.length() - 2;

    // Oversized XML only produces a warning; the loop below still writes all of it, spread over
    // several standard segments.
    if (xmpBytes.length > maxXmpSize) {
      XmpLogger.warn(
          "Warning: XMP Standard XML length > max segment size of " + maxXmpSize + " bytes."); //$NON-NLS-1$ //$NON-NLS-2$
    }
    int offset = 0;
    while (offset < xmpBytes.length) {
      // For example, with xmpBytes.length = maxXmpSize + 10 the loop runs twice, writing
      // maxXmpSize bytes and then 10 bytes.
      int chunkSize = Math.min(xmpBytes.length - offset, maxXmpSize);
      // 0xFFE1: APP1 marker
      segments.add(new XmpSegment(0xFFE1, standardSegmentBytes(xmpBytes, offset, chunkSize)));
      offset += chunkSize;
    }
  } // writeStandardSegments

  /**
   * Every chunk carries the same hash and total length plus its own byte offset, so a reader can
   * sort the chunks and join them back.
   */
  private void writeExtendedSegments(String xmpToWrite, List<AppSegment> segments, String xmpMd5Hash)
      throws IOException, NoSuchAlgorithmException {
    byte[] xmpBytes = xmpToWrite.getBytes("utf-8"); //$NON-NLS-1$
    int xmpLength = xmpBytes.length;

    // A supplied hash is used only if it has exactly 32 characters. Otherwise the MD5 of the UTF-8
    // bytes is computed and turned into hex text by StreamUtils.toHex.
    if (xmpMd5Hash == null || xmpMd5Hash.length() != 32) {
      // We need an ascii String of the Md5 of the XMP String
      byte[] md5 = MessageDigest.getInstance("MD5").digest(xmpBytes); //$NON-NLS-1$
      xmpMd5Hash = StreamUtils.toHex(md5);
    }
    int offset = 0;
    while (offset < xmpBytes.length) {
      // signature, marker length, 32 bytes md5, 4 bytes full length, 4 bytes offset
      int maxXmpSize = 65535 - XmpExtensionSignature.extensionSignature.length() - 2
          - 32 - 4 - 4;

      // maxXmpSize is the same on every pass, so offsets run 0, maxXmpSize, 2 × maxXmpSize and so
      // on, and only the last chunk can be shorter.
      int chunkSize = Math.min(xmpBytes.length - offset, maxXmpSize);
      // 0xFFE1: APP1 marker
      segments.add(new XmpSegment(0xFFE1,
          extendedSegmentBytes(xmpBytes, offset, chunkSize, xmpMd5Hash, xmpLength)));
      offset += chunkSize;
    }
  } // writeExtendedSegments

  /** Writes the standard signature and the chunk.
   * @param xmpBytes
   * @param offset
   * @throws IOException
   */
  private byte[] standardSegmentBytes(byte[] xmpBytes, int offset, int len) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XmpSignatures.standardSignature.writeTo(out);
    out.write(xmpBytes, offset, len);
    return out.toByteArray();
  } // standardSegmentBytes

  /** Writes the 'http:' xmp signature, the MD5, the xmp length, the offset and the chunk.
   * @param xmpBytes
   * @param offset
   * @param xmpMd5Hash
   * @param xmpLength
   * @throws IOException
   */
  private byte[] extendedSegmentBytes(byte[] xmpBytes, int offset, int len, String xmpMd5Hash,
      int xmpLength)
      throws IOException {
    // The field order must match what ExtensionSegmentParser reads: signature, 32 hash bytes, full
    // length, offset, then the chunk. The hash text must therefore encode to exactly 32 bytes, as
    // hex digits do.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XmpExtensionSignature.extensionSignature.writeTo(out);
    out.write(xmpMd5Hash.getBytes()); //MD5
    // The total length and the offset are written as 4-byte integers in byteOrder.
    out.write(ByteConversion.intToBytes(xmpLength, byteOrder));
    out.write(ByteConversion.intToBytes(offset, byteOrder));
    out.write(xmpBytes, offset, len);

    return out.toByteArray();
  } // extendedSegmentBytes

  /**
   * Byte order for the length and offset fields of extended segments; the reader decodes them with
   * StreamUtils, so both sides must agree.
   */
  protected static final Endianness byteOrder = Endianness.BIG_ENDIAN;

  protected final JpegSegmentReader    reader     = new JpegSegmentReader();

  @Override
  protected SegmentLists readSegments(XmpSource source) throws IOException,
      XmpParseException {
    // Every segment goes into segments in file order, and app segments also go into appSegments
    // (see SegmentCollector).
    List segments = new ArrayList();
    List appSegments = new ArrayList();
    SegmentCollector collector = new SegmentCollector(this, segments, appSegments);
    reader.read(source, collector);
    return new SegmentLists(segments, appSegments);
  }

  private static final SegmentFilter extendedFilter = new ExtendedFilter();

  private static final SegmentFilter standardFilter = new StandardFilter();

  /**
   * Keeps non-app segments and any app segment that neither filter accepts, which drops both the
   * standard and the extended XMP.
   */
  protected <T extends Segment> List<T> filterByBothFilters(List<T> segments) {
    return filterSegmentsByBoth(segments, extendedFilter, standardFilter);
  } // filterByBothFilters

  protected <T extends Segment> List<T> filterStandardSegments(List<T> segments) {
    return filterSegments(segments, standardFilter);
  } // filterStandardSegments
  
  protected <T extends Segment> List<T> filterSegments(List<T> segments,
                             SegmentFilter segmentFilter) {
    return filterSegmentsInverted(segments, segmentFilter, false);
  } // filterSegments

  protected <T extends Segment> List<T> filterSegmentsByBoth(List<T> segments, SegmentFilter filter1,
      SegmentFilter filter2) {
    return filterSegmentsByBothInverted(segments, filter1, filter2, false);
  } // filterSegmentsByBoth

  /**
   * With invert false, an app segment is dropped if either filter accepts it. With invert true,
   * only app segments that both filters accept are kept, and non-app segments are dropped.
   */
  protected <T extends Segment> List<T> filterSegmentsByBothInverted(List<T> segments, SegmentFilter filter1,
      SegmentFilter filter2, boolean invert) {
    List<T> filteredSegments = new ArrayList<T>();

    for (int i = 0; i < segments.size(); i++) {
      T segment = segments.get(i);
      if ((segment instanceof AppSegment)) {
        if ((invert ^ filter1.accepts((AppSegment) segment))
            || (invert ^ filter2.accepts((AppSegment) segment))) {
          continue;
        }
      } else if (invert) {
        continue;
      }
      filteredSegments.add(segment);
    }
    return filteredSegments;
  } // filterSegmentsByBothInverted
  
  /**
   * With invert false, the accepted app segments are removed; with invert true, only they remain.
   * For example, [image data, standard XMP, other APP1] filtered by standardFilter gives [image
   * data, other APP1], or [standard XMP] when inverted.
   */
  protected <T extends Segment> List<T> filterSegmentsInverted(List<T> segments,
                             SegmentFilter segmentFilter, boolean invert) {
    List<T> filteredSegments = new ArrayList<T>();

    for (int i = 0; i < segments.size(); i++) {
      T segment = segments.get(i);
      if ((segment instanceof AppSegment)) {
        if (invert ^ segmentFilter.accepts((AppSegment) segment)) {
          continue;
        }
      } else if (invert) {
        continue;
      }
      filteredSegments.add(segment);
    }
    return filteredSegments;
  } // filterSegmentsInverted

  /**
   * Writes the source without its standard and extended XMP segments.
   */
  public void writeXmp(XmpSource source, OutputStream out) throws IOException,
      XmpParseException {
    SegmentLists segments = readSegments(source);
    // Both XMP kinds are dropped and nothing new is added, so the output keeps only the other
    // segments.
    List<Segment> newSegments = filterByBothFilters(segments.allSegments); //list

    // re-write rawXmp
    writeSegments(out, newSegments);
  }

  /**
   * Removes the old extended segments and merges in extended segments built from
   * extendedXmpToWrite. A null md5sum makes the hash be computed.
   */
  public void writeXmpWithChecksum(XmpSource source, OutputStream out, String extendedXmpToWrite,
      String md5sum)
      throws IOException, NoSuchAlgorithmException, XmpParseException, XmpWriteException {
    SegmentLists segments = readSegments(source);

    // Only extended segments are removed, so the existing standard XMP stays.
    List<Segment> remainingSegments = filterSegments(segments.allSegments, extendedFilter); // list

    // write extended XMP
    ArrayList list = new ArrayList();
    // An md5sum that is null or not 32 characters long makes writeExtendedSegments compute the
    // hash itself.
    writeExtendedSegments(extendedXmpToWrite, list, md5sum);
    
    // re-write rawXmp
    writeSegments(out, mergeSegments(remainingSegments, list));

  }

  /**
   * Replaces only the standard segments; the extended segments (voice note, annotation jar) stay.
   */
  public void writeStandardXmp(XmpSource source, OutputStream out, String xmpToWrite)
      throws IOException, XmpParseException, XmpWriteException {
    SegmentLists segments = readSegments(source);

    // Only standard segments are removed here.
    List<Segment> remainingSegments = filterStandardSegments(segments.allSegments);

    ArrayList list = new ArrayList();
    writeStandardSegments(xmpToWrite, list);

    writeSegments(out, mergeSegments(remainingSegments, list));
  }

  public void writeXmpWithSegments(XmpSource source, OutputStream out, String xmpToWrite,
      String extendedXmpToWrite, String md5sum) throws IOException, NoSuchAlgorithmException,
      XmpParseException, XmpWriteException {
    SegmentLists segments = readSegments(source);

    // filter out all old standard and extended segments
    List<Segment> trimmedSegments = filterByBothFilters(segments.allSegments);

    ArrayList list = new ArrayList();

    // write standard XMP
    if (xmpToWrite != null) {
      // A null xmpToWrite leaves the old standard XMP removed with nothing in its place; a null
      // extendedXmpToWrite does the same for extended XMP. New standard chunks precede the
      // extended ones in the list.
      writeStandardSegments(xmpToWrite, list);
    }

    // write extended XMP
    if (extendedXmpToWrite != null) {
      writeExtendedSegments(extendedXmpToWrite, list, md5sum);
    }

    // re-write rawXmp
    writeSegments(out, mergeSegments(trimmedSegments, list));
  }
}// JpegXmpWriter
