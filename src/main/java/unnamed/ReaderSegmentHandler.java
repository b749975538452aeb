package unnamed;

/**
 * Visitor that fills the owner's standard list and extension map from APP1 segments. It asks for
 * no other segments.
 */
class ReaderSegmentHandler implements SegmentVisitor {
  ReaderSegmentHandler(ExtendedJpegXmpReader _owner) {
    owner = _owner;
  }

  final ExtendedJpegXmpReader owner;

  @Override
  public boolean wantsOtherSegments() {
      return false;
  }

  @Override
  public void visitOtherSegment(int marker, byte[] markerBytes, byte[] imageData) {
  }

  @Override
  public boolean visitAppSegment(int marker, byte[] markerBytes, int segmentLength,
                  byte[] lengthBytes, byte[] payload) throws XmpParseException {
    // 0xFFD9: EOI marker
    if (marker == 0xFFD9) {
      return false;
    // 0xFFE1: APP1 marker
    } else if (marker == 0xFFE1) {
      // multiple extension segments may be out of order, so we should process them all

      // Make parser lazily
      if (owner.extensionParser == null) {
        owner.extensionParser = new ExtensionSegmentParser();
      }

      // this should match the standard xmp
      if (owner.segments != null && owner.extensionParser.isStandardSegment(payload)) {
        owner.segments.add(owner.extensionParser.extractStandardXmp(payload));
        if (owner.extensionSegments == null) {
          return false;
        }
      }
      else {
        if ((owner.extensionSegments != null)
            && owner.extensionParser.isExtensionSegment(payload)) {
          ExtensionSegmentData parseData = owner.extensionParser.parseExtensionSegment(payload);
          // A later segment with the same offset replaces the earlier one.
          owner.extensionSegments.put(StreamUtils.readInt(parseData.get("offset")), parseData);
        }
      }
    }
    return true;
 }
} // ReaderSegmentHandler
