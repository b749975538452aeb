package unnamed;

import java.util.UUID;

public class UuidUtils {

    // Null for anything that is not a UUID
    public static UUID parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return UUID.fromString(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
