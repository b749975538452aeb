package unnamed;

/**
 * A JPEG or XMP segment that cannot be read.
 */
public class XmpParseException extends Exception {
    public XmpParseException(String message) {
        super(message);
    }
}
