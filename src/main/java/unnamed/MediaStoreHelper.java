package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import java.io.File;

/**
 * Static helpers over the external images table of the media store. Methods that open a cursor
 * themselves close it before returning. Cursors from the query methods belong to the caller.
 */
public class MediaStoreHelper {

    /**
     * Returns the result set for all JPEGs in the media store, newest first. The id and data
     * fields are returned.
     *
     * @param cr to fetch cursor.
     * @return Cursor that can be used to loop over the results in the media
     * store. Each element, i.e. row, contains a field for the data
     * path of the according image.
     */
    public static Cursor queryImages(ContentResolver cr) {
        // A null resolver gives a null cursor, so callers must handle null.
        if (cr == null) {
            return null;
        } else {
            String selection = MediaStore.Images.Media.MIME_TYPE + "=?";
            String[] selectionArgs = new String[]{
                    "image/jpeg"
            };
            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA
            };
            // DATE_MODIFIED is in seconds, so rows from the same second have no defined order
            // among themselves.
            String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
            return cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }
    }

    /**
     * Returns a media store result set for a certain URI. All fields are
     * returned.
     */
    public static Cursor queryByUri(ContentResolver cr, Uri uri) {
        // A null projection returns every column.
        return cr.query(uri, null, null, null, null);
    }

    /**
     * Returns a media store result set for a certain image file. All fields are
     * returned.
     */
    public static Cursor queryByFile(ContentResolver cr, File file) {
        // Matches the stored absolute path exactly, so the same file reached through a different
        // path string is not found.
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = new String[]{file.getAbsolutePath()};
        return cr.query(contentUri, null, selection, selectionArgs, null);
    }

    /**
     * Generates the media store URI for a certain image id.
     *
     * @param id Id in media store.
     * @return Resulting URI.
     */
    public static Uri mediaUriForId(long id) {
        // For example, id 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
        return Uri.withAppendedPath(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Long.toString(id));
    }

    /**
     * Gets file reference for URI. Ensuring this file exists is up to the
     * caller.
     *
     * @param mediaUri URI of media for which to get file reference.
     */
    public static File getFileForUri(Context context, Uri mediaUri) {
        File file = null;
        if (context != null && mediaUri != null) {
            final Cursor cursor = MediaStoreHelper.queryByUri(
                    context.getContentResolver(), mediaUri);
            // Only the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                file = MediaStoreHelper.getFileFromCursor(cursor);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return file;
    }

    /**
     * Returns the data path of the cursor's current row.
     */
    public static String getDataPath(final Cursor cursor) {
        String path = null;
        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException when DATA is missing, so this
            // never yields a negative index.
            int colIndex = cursor.getColumnIndexOrThrow(
                    MediaStore.Images.Media.DATA);

            if (colIndex >= 0) {
                path = cursor.getString(colIndex);
            }
        }
        return path;
    }

    /**
     * Deletes entry from media store and then deletes the file if it still
     * exists.
     */
    public static void deleteFromMediaStore(Context context, File file) {
        // getMediaId gives -1 for files the store does not know. deleteMedia rejects -1, so such
        // files go straight to the file delete below.
        long mediaId = MediaStoreHelper.getMediaId(context.getContentResolver(),
                file);
        boolean deleted = MediaStoreHelper.deleteMedia(context, mediaId);

        // If the media store delete did not work, ensure that the file gets
        // deleted as well.
        if (deleted == false) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Checks whether media id exists in media store.
     */
    public static boolean existsInMediaStore(ContentResolver cr, long mediaId) {
        boolean exists = false;

        if (cr != null) {
            Cursor cursor = queryByUri(cr, mediaUriForId(mediaId));
            if (cursor != null && cursor.moveToFirst()) {
                exists = true;
            }

            if (cursor != null) {
                cursor.close();
            }

        }
        return exists;
    }

    /**
     * Deletes media via its content ID.
     *
     * @param context Context to get content resolver.
     * @param mediaId ID of media.
     * @return true if successful.
     */
    public static boolean deleteMedia(Context context, long mediaId) {
        final String tag = "MediaStoreHelper.deleteFromDb";
        boolean success = false;
        if (context != null) {
            // Negative ids, including -1 from getMediaId, are logged and reported as failure
            // without querying.
            if (mediaId < 0) {
                Log.e(tag, "deleteMedia: mediaId < 0.");
            } else {
                // Builds the same URI that mediaUriForId gives for this id.
                Uri mediaUri = Uri.parse(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + mediaId);
                if (mediaUri != null) {
                    ContentResolver cr = context.getContentResolver();
                    int deletedRows = cr.delete(mediaUri, null, null);
                    // Success means at least one row was removed.
                    if (deletedRows > 0) {
                        Log.d(tag, "Deleted media file id: " + mediaId);
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Returns how many JPEG images are in the media store.
     */
    public static int countImages(ContentResolver cr) {
        // -1 means a null resolver; 0 means no rows or a null cursor.
        int numImages = -1;
        if (cr == null) {
            return numImages;
        } else {
            String selection = MediaStore.Images.Media.MIME_TYPE + "=?";
            String[] selectionArgs = new String[]{
                    "image/jpeg"
            };

            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                numImages = cursor.getCount();
            } else {
                numImages = 0;
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return numImages;
    }

    /**
     * Get Media store id of file. Returns -1 if file not found in media store.
     *
     * @param file File for which to get media store id.
     * @return Media store id. -1 if file not found in media store.
     */
    public static long getMediaId(ContentResolver cr, File file) {
        long id = -1;
        Cursor cursor = queryByFile(cr, file);
        if (cursor != null && cursor.moveToFirst()) {
            // When several rows share the path, the first one wins.
            id = getIdFromCursor(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }

        return id;
    }

    /**
     * Returns the file of the cursor's current row; null if it has no data path.
     */
    public static File getFileFromCursor(Cursor cursor) {
        String path = getDataPath(cursor);
        // Null when the path is blank.
        if (StringUtils.isNotBlank(path)) {
            return new File(path);
        } else {
            return null;
        }
    }

    /**
     * Returns media store URI for specified file.
     *
     * @return Media store URI for specified file; null if not media store entry
     * found.
     */
    public static Uri getMediaUri(ContentResolver cr, File file) {
        Uri uri = null;
        Cursor cursor = queryByFile(cr, file);
        if (cursor != null && cursor.moveToFirst()) {
            uri = getUriFromCursor(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    /**
     * Returns the media store URI of the cursor's current row.
     */
    public static Uri getUriFromCursor(Cursor cursor) {
        Uri uri = null;
        if (cursor != null) {
            // Without an _ID column the result is null rather than an exception.
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);

            if (idIndex >= 0) {
                uri = mediaUriForId(cursor.getLong(idIndex));
            }
        }
        return uri;

    }

    /**
     * Returns the media store id of the cursor's current row; -1 if not found.
     */
    public static long getIdFromCursor(Cursor cursor) {
        long id = -1;
        if (cursor != null) {
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            if (idIndex >= 0) {
                id = cursor.getLong(idIndex);
            }
        }
        return id;
    }

    /**
     * Updates the media store entry of the image file, or inserts one if none exists.
     *
     * @return true if action performed without unrecoverable errors.
     */
    public static boolean insertImageFile(ContentResolver cr, File imageFile) {
        boolean success = true;
        final String tag = "MediaStoreHelper.insertImageFileInMediaStore";
        // A null file, a missing file or a null resolver is a failure, and the store is left
        // untouched.
        if (imageFile != null && imageFile.exists() && cr != null) {
            final String path = imageFile.getAbsolutePath();
            // lastModified is in milliseconds. DATE_TAKEN keeps them; DATE_MODIFIED and DATE_ADDED
            // take seconds, e.g. 5000 ms becomes 5.
            final long imageDate = imageFile.lastModified();
            ContentValues values = new ContentValues();
            values.put(Media.TITLE, path);
            values.put(Media.DATE_TAKEN, imageDate);
            values.put(Media.DATE_MODIFIED, imageDate / 1000);
            values.put(Media.DATE_ADDED, imageDate / 1000);
            values.put(Media.BUCKET_ID, imageFile.hashCode());
            values.put(Media.BUCKET_DISPLAY_NAME, RuntimeSettings.captureAlbumName);
            values.put(Media.MIME_TYPE, "image/jpeg");
            values.put(Media.DESCRIPTION, path);
            values.put(Media.DATA, path);

            // An existing row for the path is updated rather than inserting a second one.
            Uri uri = getMediaUri(cr, imageFile);
            if (uri != null) {
                int updated = cr.update(uri, values, null, null);
                if (updated > 0) {
                    Log.d(tag, String.format(
                            "UPDATED image (%s) with returned URL %s to media store.",
                            path, uri));
                } else {
                    // Zero updated rows counts as failure.
                    success = false;
                }
            } else {
                uri = cr.insert(Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    Log.d(tag, String.format(
                            "INSERTED image (%s) with returned URL %s to media store.", path,
                            uri));
                } else {
                    success = false;
                }
            }

            if (!success) {
                Log.e(tag, String.format("Failed to insert image (%s) to media store.", path));
            }
        } else {
            success = false;
        }

        return success;
    }

}
