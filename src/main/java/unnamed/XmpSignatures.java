package unnamed;

import java.nio.charset.Charset;

/**
 * Signature that starts every standard XMP APP1 payload.
 */
public class XmpSignatures {
    // "http://ns.adobe.com/xap/1.0/" in ascii, null-terminated, 29 bytes
    public static final ByteSequence standardSignature =
            new ByteSequence("http://ns.adobe.com/xap/1.0/\0".getBytes(Charset.forName("US-ASCII")));
}
