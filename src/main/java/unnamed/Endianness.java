package unnamed;

/**
 * Byte order of multi-byte values in JPEG segments.
 */
public enum Endianness {
    BIG_ENDIAN
}
