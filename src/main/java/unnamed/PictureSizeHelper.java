package unnamed;

import android.hardware.Camera;

public class PictureSizeHelper {

    // The supported picture size with the most pixels, else the current one
    public static Camera.Size findHighest(Camera.Parameters parameters) {
        Camera.Size highest = parameters.getPictureSize();
        if (parameters.getSupportedPictureSizes() != null) {
            for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                if (highest == null || size.width * size.height > highest.width * highest.height) {
                    highest = size;
                }
            }
        }
        return highest;
    }
}
