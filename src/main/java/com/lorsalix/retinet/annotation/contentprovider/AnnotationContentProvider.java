package com.lorsalix.retinet.annotation.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import unnamed.AnnotationDatabaseHelper;

/**
 * Serves the FTS3 table Annotations. Every row carries _id = rowid; an item URI
 * (CONTENT_URI + "/" + rowid) addresses one row, and every change is announced on the row's URI.
 */
public class AnnotationContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.lorsalix.retinet.annotation.contentprovider";
    private static final String TABLE = "Annotations";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/annotations");
    public static final Uri contentUri = CONTENT_URI;

    private static final int ANNOTATIONS = 1;
    private static final int ANNOTATION_ID = 2;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(AUTHORITY, "annotations", ANNOTATIONS);
        uriMatcher.addURI(AUTHORITY, "annotations/#", ANNOTATION_ID);
    }

    private AnnotationDatabaseHelper databaseHelper;

    /**
     * Number of rows with annotation_status 1, or -1 on error.
     */
    public static int getAnnotatedImageCount(Context context) {
        int count = -1;
        try {
            Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] { "_id" },
                    "annotation_status MATCH ?", new String[] { "1" }, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (RuntimeException e) {
            Log.e("AnnotationContentProvider", "Counting annotated images fails.", e);
        }
        return count;
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new AnnotationDatabaseHelper(getContext());
        return true;
    }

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
        return DatabaseUtils.concatenateWhere("rowid=?", selection);
    }

    private static String[] itemSelectionArgs(Uri uri, String[] selectionArgs) {
        String[] rowId = new String[] { uri.getLastPathSegment() };
        return selectionArgs == null ? rowId : DatabaseUtils.appendSelectionArgs(rowId, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case ANNOTATIONS:
                break;
            case ANNOTATION_ID:
                selectionArgs = itemSelectionArgs(uri, selectionArgs);
                selection = itemSelection(selection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, mapProjection(projection), selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ANNOTATIONS:
                return "vnd.android.cursor.dir/vnd.lorsalix.annotation";
            case ANNOTATION_ID:
                return "vnd.android.cursor.item/vnd.lorsalix.annotation";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != ANNOTATIONS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long rowId = databaseHelper.getWritableDatabase().insert(TABLE, null, values);
        if (rowId < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if (match == ANNOTATION_ID) {
            selectionArgs = itemSelectionArgs(uri, selectionArgs);
            selection = itemSelection(selection);
        } else if (match != ANNOTATIONS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        int count = databaseHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if (match == ANNOTATION_ID) {
            selectionArgs = itemSelectionArgs(uri, selectionArgs);
            selection = itemSelection(selection);
        } else if (match != ANNOTATIONS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        int count = databaseHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
