/*
 * Anchor positions that BitmapTextDrawer accepts for placing text.
 */
package unnamed;

public enum TextLocation {

    CENTER,
    TOP_CENTER,
    BOTTOM_CENTER;

}
