package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lorsalix.retinet.annotation.contentprovider.AnnotationContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to encapsulate retrieval of albums from media store and related information.
 */
public class MediaStoreAlbums {

    /**
     * List of albums.
     */
    private static List<SyncRecord> albums;

    /**
     * Currently selected album.
     */
    private static SyncRecord currentAlbum;

    static {
        // Shared by all callers for the life of the process.
        albums = new ArrayList<SyncRecord>();
        currentAlbum = null;
    }

    /**
     * Getter for current album.
     */
    public static SyncRecord getCurrentAlbum() {
        return currentAlbum;
    }

    /**
     * Getting an album from the list.
     *
     * @param index Position in the list.
     */
    public static SyncRecord getAlbum(int index) {
        // Out-of-range indexes, including negatives, give null instead of throwing.
        return ((index >= 0) && (index < albums.size()))
                ? albums.get(index)
                : null;
    }

    /**
     * Finding album information.
     *
     * @param albumName The album name.
     */
    public static SyncRecord findAlbum(String albumName) {
        // A null or blank name never matches. loadAlbums skips the same names.
        if (albumName == null || StringUtils.isBlank(albumName)) {
            return null;
        }

        SyncRecord album;
        for (int i = 0; i < albums.size(); i++) {
            album = albums.get(i);
            // Exact, case-sensitive match; the first album with the name wins.
            if (albumName.equals(album.getName())) {
                return album;
            }
        }

        return null;
    }

    /**
     * Modifying the current selected album.
     *
     * @param album {@link SyncRecord} object that holds the information about
     *              the album.
     */
    public static void setCurrentAlbum(SyncRecord album) {
        // Passing null leaves RuntimeSettings.viewAlbumName untouched, so selectDefaultAlbum can
        // later reselect the same album by name.
        currentAlbum = album;
        if (album != null) {
            // Keep static RuntimeSettings.viewAlbumName up to date...
            RuntimeSettings.viewAlbumName = album.getName();
        }
    }

    /**
     * Updating the album information.
     *
     * @param context Current context.
     * @param album   {@link SyncRecord} object that holds the information about
     *                the album.
     */
    public static void loadAlbumDetails(Context context, SyncRecord album) {
        if (album != null) {
            String[] projection = getAlbumColumns();
            String selection = "mediastore_album_name=?";
            String[] selectionArgs = new String[]{album.getName()};
            ContentResolver cr = context.getContentResolver();
            // Newest row first, so only the most recently modified entry of the album is read.
            Cursor c = cr.query(AnnotationContentProvider.CONTENT_URI, projection, selection, selectionArgs,
                    "media_date_last_modified DESC");
            if (c != null && c.moveToFirst()) {
                int index;
                if ((index = c.getColumnIndex("media_filename")) >= 0) {
                    album.setId(c.getString(index));
                }
                if ((index = c.getColumnIndex("media_date_last_modified")) >= 0) {
                    album.setTimestamp(c.getLong(index));
                }
            }

            // Closed whether or not a row was found.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Fill up the list of albums.
     */
    public static void loadAlbums(Cursor c) {
        int index = -1;
        String medianame;
        SyncRecord album;

        // A null or empty cursor keeps the existing list; only a non-empty cursor clears and
        // rebuilds it.
        if (c != null && c.moveToFirst()) {
            albums.clear();

            do {
                // Rows without the album-name column are skipped.
                if ((index = c.getColumnIndex("mediastore_album_name")) >= 0) {
                    medianame = c.getString(index);
                    if (StringUtils.isBlank(medianame)) {
                        /*
                         * Pictures without proper album names are ignored.
                         */
                        String fileName = "UNKNOWN FILE NAME";
                        if ((index = c.getColumnIndex("media_filename")) >= 0) {
                            fileName = c.getString(index);
                        }
                        Log.w("MediaStoreAlbums".concat(".update"),
                                "DB Entry with null or blank album name was found for picture: "
                                        + fileName + ". Ignoring. Could be a picture in cache from"
                                        + " sharing.");
                        // In a do-while, continue jumps to the moveToNext() condition, so the loop
                        // still advances.
                        continue;
                    } else {
                        if ("SmileTempFolder".equals(medianame)) {
                            // Ignore any media in the temporary Smile folder.
                            continue;
                        }
                        // Albums are merged by name. The first row seen sets the id from its
                        // filename; later rows only raise the count.
                        album = findAlbum(medianame);
                        if (album == null) {
                            album = new SyncRecord();
                            album.setName(medianame);
                            if ((index = c.getColumnIndex("media_filename")) >= 0) {
                                album.setId(c.getString(index));
                            }
                            albums.add(album);
                        }
                        album.setCount(album.getCount() + 1);
                    }
                }
            } while (c.moveToNext());
        }

        // Also runs for a null or empty cursor. The default album is appended last, without an id,
        // when no row named it.
        if (StringUtils.isNotBlank(RuntimeSettings.captureAlbumName)
                && findAlbum(RuntimeSettings.captureAlbumName) == null) {
            album = new SyncRecord();
            album.setName(RuntimeSettings.captureAlbumName);
            albums.add(album);
        }
    }

    /**
     * Getter for current albums.
     */
    public static List<SyncRecord> getAlbums() {
        // Returns the live list, not a copy; changes made by a caller affect this class.
        return albums;
    }

    /**
     * Getter for album names.
     */
    public static List<String> getAlbumNames() {
        List<String> albumNames = new ArrayList<String>();

        for (SyncRecord album : albums) {
            if (!StringUtils.isBlank(album.getName())) {
                albumNames.add(AlbumUtils.formatAlbumName(album.getId()));
            }
        }

        return albumNames;
    }

    /**
     * Refreshing the current album.
     */
    public static void clearAlbums() {
        // Clears the selection but keeps RuntimeSettings.viewAlbumName.
        MediaStoreAlbums.setCurrentAlbum(null);
        albums.clear();
    }

    /**
     * Returns the name of the current album, selecting one first if none is selected.
     */
    public static String selectDefaultAlbum() {
        String displayName = null;
        SyncRecord album = MediaStoreAlbums.getCurrentAlbum();
        if (album != null) {
            displayName = album.getName();
        } else {
            // A remembered display name wins over the first album, as long as that album is still
            // in the list.
            if (StringUtils.isNotBlank(RuntimeSettings.viewAlbumName)) {
                album = MediaStoreAlbums.findAlbum(RuntimeSettings.viewAlbumName);
                if (album != null) {
                    MediaStoreAlbums.setCurrentAlbum(album);
                    return MediaStoreAlbums.getCurrentAlbum().getName();
                }
            }

            // With no albums, nothing is selected and null is returned.
            if (albums.size() > 0) {
                MediaStoreAlbums.setCurrentAlbum(albums.get(0));
                displayName = MediaStoreAlbums.getCurrentAlbum().getName();
            }
        }
        return displayName;
    }

    /**
     * Fetching all the columns of the albums.
     */
    public static final String[] getAlbumColumns() {
        // A new array on every call, so callers may modify it.
        return new String[]{
                "_id",
                "mediastore_id",
                "media_filename",
                "mediastore_album_name",
                "media_date_last_modified"
        };
    }

}
