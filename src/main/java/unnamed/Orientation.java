package unnamed;

/**
 * Enum for directions.
 */
public enum Orientation {
    /**
     * Top direction.
     */
    TOP(0),
    /**
     * Left direction.
     */
    LEFT(1),
    /**
     * Bottom direction.
     */
    BOTTOM(2),
    /**
     * Right direction.
     */
    RIGHT(3);

    /**
     * Numeric value of the enumeration.
     */
    public final int value;

    /**
     * @param value A custom value for the enumeration.
     */
    Orientation(int value) {
        // fromValue looks members up by this code and returns the first match, so codes must stay
        // unique.
        this.value = value;
    }

    /**
     * Returns enumeration value.
     *
     * @param value Numeric value to look up.
     * @return One of the enumeration values.
     */
    public static Orientation fromValue(int value) {
        for (Orientation orientation : Orientation.values()) {
            if (orientation.value == value) {
                return orientation;
            }
        }
        // Unknown codes throw rather than return null, so callers need no null check.
        throw new IllegalArgumentException("There is no 'Orientation'"
                + " enum with this value");
    }
}
