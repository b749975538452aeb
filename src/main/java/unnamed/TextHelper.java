/*
 * Forwards emptiness checks to StringUtils, so null and "" both count as empty.
 */
package unnamed;

public class TextHelper {

    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return StringUtils.isNotEmpty(text);
    }
}
