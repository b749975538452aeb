package unnamed;

/**
 * Common base of the JPEG XMP readers and writers: the byte order and the prefix test.
 */
public abstract class XmpHandlerBase {
    private Endianness byteOrder = Endianness.BIG_ENDIAN;

    protected void setByteOrder(Endianness byteOrder) {
        this.byteOrder = byteOrder;
    }

    /**
     * True when bytes begins with the whole sequence; false for null or shorter arrays.
     */
    public static boolean startsWith(byte[] bytes, ByteSequence prefix) {
        if (bytes == null || prefix == null || bytes.length < prefix.length()) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if (bytes[i] != prefix.get(i)) {
                return false;
            }
        }
        return true;
    }
}
