/*
 * An empty public base class with no fields or methods of its own.
 */
package unnamed;

public class BitmapPairBase {
}
