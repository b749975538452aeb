package com.lorsalix.retinet.annotation.contentprovider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import unnamed.AnnotationDatabaseHelper;
import unnamed.FtsTableProvider;

/**
 * Serves the FTS3 table Annotations.
 */
public class AnnotationContentProvider extends FtsTableProvider {

    public static final String AUTHORITY = "com.lorsalix.retinet.annotation.contentprovider";
    private static final String TABLE = "Annotations";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/annotations");
    public static final Uri contentUri = CONTENT_URI;

    public AnnotationContentProvider() {
        super(AUTHORITY, "annotations", TABLE, "annotation");
    }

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
    protected SQLiteOpenHelper createDatabaseHelper() {
        return new AnnotationDatabaseHelper(getContext());
    }
}
