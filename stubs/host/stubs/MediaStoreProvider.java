/*
 * Stand-in for the device's MediaStore images provider, which Robolectric does not have.
 * It keeps the image rows the app reads and writes (content://media/external/images/media) in an
 * in-memory SQLite table, takes a row's bucket (album) from the folder of its file, notifies the
 * images URI after every change, opens a row's file for readers of its content URI and, as the
 * device does, deletes the file of a deleted row.
 * Tests and the start command register it with install().
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Every query, update, delete and file open acts on the one table, narrowed to the row's _ID when
 * the URI has more than three path segments; no read or write permission is checked here, while
 * the device's provider enforces storage permissions.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private SQLiteDatabase db;

    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Media.DATA + " TEXT, " + Media.TITLE + " TEXT, " + Media.DISPLAY_NAME + " TEXT, "
                + Media.DESCRIPTION + " TEXT, " + Media.MIME_TYPE + " TEXT, " + Media.SIZE + " INTEGER, "
                + Media.BUCKET_ID + " TEXT, " + Media.BUCKET_DISPLAY_NAME + " TEXT, "
                + Media.DATE_TAKEN + " INTEGER, " + Media.DATE_ADDED + " INTEGER, "
                + Media.DATE_MODIFIED + " INTEGER, " + Media.ORIENTATION + " INTEGER DEFAULT 0, "
                + Media.WIDTH + " INTEGER, " + Media.HEIGHT + " INTEGER)");
        return true;
    }

    /** Adds a row for a JPEG file, as the media scanner would. */
    public static Uri scan(android.content.ContentResolver resolver, File file) {
        ContentValues values = new ContentValues();
        values.put(Media.DATA, file.getAbsolutePath());
        values.put(Media.TITLE, file.getName());
        values.put(Media.DISPLAY_NAME, file.getName());
        values.put(Media.MIME_TYPE, "image/jpeg");
        values.put(Media.SIZE, file.length());
        values.put(Media.DATE_TAKEN, file.lastModified());
        values.put(Media.DATE_ADDED, file.lastModified() / 1000);
        values.put(Media.DATE_MODIFIED, file.lastModified() / 1000);
        return resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() <= 3) {
            return selection;
        }
        String byId = Media._ID + "=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    /** As on a device, the bucket comes from the folder of DATA, never from the caller. */
    private static ContentValues bucketOfData(ContentValues given) {
        ContentValues values = new ContentValues(given);
        values.remove(Media.BUCKET_ID);
        values.remove(Media.BUCKET_DISPLAY_NAME);
        if (values.getAsString(Media.DATA) != null) {
            File folder = new File(values.getAsString(Media.DATA)).getAbsoluteFile().getParentFile();
            values.put(Media.BUCKET_ID, String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode()));
            values.put(Media.BUCKET_DISPLAY_NAME, folder.getName());
        }
        return values;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(Media.EXTERNAL_CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives image/jpeg here, whereas the device's provider answers a directory type
        // for the images collection and the row's own MIME type for a single image.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(TABLE, null, bucketOfData(values));
        if (id < 0) {
            return null;
        }
        changed();
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = db.query(TABLE, new String[] { Media.DATA }, where(uri, selection), selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            if (cursor.getString(0) != null) {
                new File(cursor.getString(0)).delete();
            }
        }
        cursor.close();
        int count = db.delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) {
            changed();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(TABLE, bucketOfData(values), where(uri, selection), selectionArgs);
        if (count > 0) {
            changed();
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[] { Media.DATA }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            cursor.close();
        }
    }
}
