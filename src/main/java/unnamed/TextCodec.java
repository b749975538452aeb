package unnamed;

/**
 * Encoding of user text inside the annotation XML. The XML writer escapes markup itself, so the
 * text is kept as it is.
 */
public class TextCodec {

    public static String encode(String text) {
        return text;
    }

    public static String decode(String text) {
        return text;
    }
}
