/*
 * Exposes one SQLite table through a directory URI and through item URIs that end in a row id.
 * Subclasses supply the authority, path, table, item type and open helper. The matcher sorts each
 * URI: item URIs gain a rowid=? condition ahead of the caller's selection, and the _id column is
 * served as the table's rowid. Cursors listen on the directory URI, while inserts announce the new
 * row's URI and deletes or updates announce the URI they were given.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

/**
 * Serves one FTS3 table. Every row carries _id = rowid; an item URI (content URI + "/" + rowid)
 * addresses one row, and every change is announced on the row's URI.
 */
public abstract class FtsTableProvider extends ContentProvider {

    private static final int ITEMS = 1;
    private static final int ITEM_ID = 2;
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final Uri contentUri;
    private final String table;
    private final String itemType;
    private SQLiteOpenHelper databaseHelper;

    protected FtsTableProvider(String authority, String path, String table, String itemType) {
        this.contentUri = Uri.parse("content://" + authority + "/" + path);
        this.table = table;
        this.itemType = itemType;
        uriMatcher.addURI(authority, path, ITEMS);
        uriMatcher.addURI(authority, path + "/#", ITEM_ID);
    }

    protected abstract SQLiteOpenHelper createDatabaseHelper();

    /**
     * Number of rows of uri that match selection, or -1 on error.
     */
    protected static int countRows(Context context, Uri uri, String selection, String[] selectionArgs, String tag) {
        // A null cursor also leaves -1, so 0 means the query ran and matched nothing.
        int count = -1;
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" }, selection, selectionArgs, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (RuntimeException e) {
            Log.e(tag, "Counting rows of " + uri + " fails.", e);
        }
        return count;
    }

    @Override
    public boolean onCreate() {
        databaseHelper = createDatabaseHelper();
        return true;
    }

    /**
     * A null projection becomes rowid as _id plus all columns. Otherwise a copy is made and only
     * exact "_id" entries change, e.g. ["_id", "title"] becomes ["rowid AS _id", "title"].
     */
    private static String[] mapProjection(String[] projection) {
        if (projection == null) {
            return new String[] { "rowid AS _id", "*" };
        }
        String[] columns = projection.clone();
        for (int i = 0; i < columns.length; i++) {
            if ("_id".equals(columns[i])) {
                columns[i] = "rowid AS _id";
            }
        }
        return columns;
    }

    private static String itemSelection(String selection) {
        // With a null or empty selection this is just rowid=?; otherwise both parts are
        // parenthesised and joined by AND, e.g. (rowid=?) AND (title=?).
        return DatabaseUtils.concatenateWhere("rowid=?", selection);
    }

    private static String[] itemSelectionArgs(Uri uri, String[] selectionArgs) {
        // The row id goes first so it binds to the first ?, which belongs to rowid: .../7 with
        // ["x"] gives ["7", "x"].
        String[] rowId = new String[] { uri.getLastPathSegment() };
        return selectionArgs == null ? rowId : DatabaseUtils.appendSelectionArgs(rowId, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case ITEMS:
                break;
            case ITEM_ID:
                selectionArgs = itemSelectionArgs(uri, selectionArgs);
                selection = itemSelection(selection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.query(table, mapProjection(projection), selection, selectionArgs, null, null, sortOrder);
        // The cursor is registered on the directory URI including descendants, so a change
        // announced on it or on any item URI reaches list and item cursors alike.
        cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ITEMS:
                return "vnd.android.cursor.dir/vnd.lorsalix." + itemType;
            case ITEM_ID:
                return "vnd.android.cursor.item/vnd.lorsalix." + itemType;
            default:
                // Unknown URIs give null here, while the other operations throw.
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are accepted only on the directory URI.
        if (uriMatcher.match(uri) != ITEMS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long rowId = databaseHelper.getWritableDatabase().insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets null and nothing is
        // announced.
        if (rowId < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(contentUri, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if (match == ITEM_ID) {
            selectionArgs = itemSelectionArgs(uri, selectionArgs);
            selection = itemSelection(selection);
        } else if (match != ITEMS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // On the directory URI a null selection deletes every row; only a nonzero count triggers
        // the change announcement.
        int count = databaseHelper.getWritableDatabase().delete(table, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if (match == ITEM_ID) {
            selectionArgs = itemSelectionArgs(uri, selectionArgs);
            selection = itemSelection(selection);
        } else if (match != ITEMS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // When no row matches, the count is zero and nothing is announced; an item URI touches at
        // most its one row.
        int count = databaseHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
