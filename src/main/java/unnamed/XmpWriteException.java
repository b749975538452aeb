package unnamed;

/**
 * Segments that cannot be written back as a JPEG.
 */
public class XmpWriteException extends Exception {
    public XmpWriteException(String message) {
        super(message);
    }
}
