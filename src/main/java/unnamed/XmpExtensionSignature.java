/*
 * Marks extended XMP segments. ExtensionSegmentParser checks for it at the start of the payload
 * and reads the hash right after it, and JpegXmpWriter writes it first in every extended segment.
 */
package unnamed;

public class XmpExtensionSignature extends XmpSignatures {

  //http://ns.adobe.com/xmp/extension/

  // in ascii, null-terminated, 35 bytes
  public static final ByteSequence extensionSignature = new ByteSequence(new byte[] {
      (byte)0x68,(byte)0x74,(byte)0x74,(byte)0x70,(byte)0x3a,(byte)0x2f,(byte)0x2f,
      (byte)0x6e,(byte)0x73,(byte)0x2e,(byte)0x61,(byte)0x64,(byte)0x6f,(byte)0x62,
      (byte)0x65,(byte)0x2e,(byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x2f,
      (byte)0x78,(byte)0x6d,(byte)0x70,(byte)0x2f,(byte)0x65,(byte)0x78,(byte)0x74,
      (byte)0x65,(byte)0x6e,(byte)0x73,(byte)0x69,(byte)0x6f,(byte)0x6e,(byte)0x2f,
      (byte)0x00
  });
}// XmpExtensionSignature
