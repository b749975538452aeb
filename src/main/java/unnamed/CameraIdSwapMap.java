package unnamed;

import android.util.SparseIntArray;

/**
 * Swaps camera ids 0 and 1 (back and front); any other key reads as the SparseIntArray default 0.
 */
class CameraIdSwapMap extends SparseIntArray {
	CameraIdSwapMap() {
		put(0, 1);
		put(1, 0);
	}
}
