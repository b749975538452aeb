package unnamed;

import java.io.File;

public class AlbumUtils {

    // Lower-case extension without the dot, "" when there is none
    public static String getFileExtension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
    }

    public static String getParentPath(String absFilePath) {
        return new File(absFilePath).getParent();
    }

    /**
     * The folder of an album, named by the path of one of its media files; the capture folder for
     * the default album, which has no media yet.
     */
    public static String formatAlbumName(String albumId) {
        if (StringUtils.isEmpty(albumId)) {
            return ImageUtils.getPicturesDirectory().getAbsolutePath();
        }
        return getParentPath(albumId);
    }
}
