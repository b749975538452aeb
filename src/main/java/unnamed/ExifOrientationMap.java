package unnamed;

import android.util.SparseIntArray;

/**
 * Swaps 0 and 1; any other key reads as the SparseIntArray default 0.
 */
class ExifOrientationMap extends SparseIntArray {
	ExifOrientationMap() {
		put(0, 1);
		put(1, 0);
	}
}
