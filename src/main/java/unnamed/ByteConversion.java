package unnamed;

/**
 * Integer to bytes in the JPEG's byte order.
 */
public class ByteConversion {
    public static byte[] intToBytes(int value, Endianness byteOrder) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }
}
