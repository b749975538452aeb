/*
 * Null-tolerant string tests and a comma joiner. Empty means null or zero length; blank also
 * counts whitespace-only text. hasText and isNullOrEmpty reuse those two tests.
 */
package unnamed;

import java.util.List;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        // trim drops leading and trailing characters up to U+0020, so a string of spaces and tabs
        // is blank but "a " is not.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean hasText(String text) {
        return isNotBlank(text);
    }

    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    // Digits only: null and "" are not numbers
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }

    public static String join(List<String> items) {
        StringBuilder joined = new StringBuilder();
        // A null list gives the empty string, the same as an empty list.
        if (items == null) {
            return "";
        }
        for (String item : items) {
            // The separator goes before every item but the first: ["a", "b"] gives "a, b".
            if (joined.length() > 0) {
                joined.append(", ");
            }
            joined.append(item);
        }
        return joined.toString();
    }
}
