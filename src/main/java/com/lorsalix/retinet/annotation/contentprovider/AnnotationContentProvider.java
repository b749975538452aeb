/*
 * Binds the shared FTS table provider to the Annotations table under this package's authority and
 * adds a count of annotated rows. The constructor hands the authority, path segment, table and a
 * fourth name to the superclass, and createDatabaseHelper returns the helper for the annotation
 * database.
 */
package com.lorsalix.retinet.annotation.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import unnamed.AnnotationDatabaseHelper;
import unnamed.FtsTableProvider;

/**
 * Serves the FTS3 table Annotations.
 */
public class AnnotationContentProvider extends FtsTableProvider {

    public static final String AUTHORITY = "com.lorsalix.retinet.annotation.contentprovider";
    private static final String TABLE = "Annotations";

    /**
     * Both URI fields hold the same object, so code may use either name for the /annotations path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/annotations");
    public static final Uri contentUri = CONTENT_URI;

    public AnnotationContentProvider() {
        super(AUTHORITY, "annotations", TABLE, "annotation");
    }

    /**
     * Number of rows with annotation_status 1, or -1 on error.
     */
    public static int getAnnotatedImageCount(Context context) {
        // The status is matched with an FTS MATCH on the text "1", passed as a bound argument.
        return countRows(context, CONTENT_URI, "annotation_status MATCH ?", new String[] { "1" }, "AnnotationContentProvider");
    }

    @Override
    protected SQLiteOpenHelper createDatabaseHelper() {
        return new AnnotationDatabaseHelper(getContext());
    }
}
