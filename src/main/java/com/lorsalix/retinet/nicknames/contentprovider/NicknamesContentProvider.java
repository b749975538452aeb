/*
 * Binds the shared FTS table provider to the FTSNicknames table at the /nicknames path and adds a
 * row count. The constructor hands the authority, path segment, table and a fourth name to the
 * superclass, and createDatabaseHelper returns the helper for the nicknames database.
 */
package com.lorsalix.retinet.nicknames.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import unnamed.NicknamesDatabaseHelper;
import unnamed.FtsTableProvider;

/**
 * Serves the FTS3 table FTSNicknames (nickname, category).
 */
public class NicknamesContentProvider extends FtsTableProvider {

    public static final String AUTHORITY = "com.lorsalix.retinet.nicknames.contentprovider";
    private static final String TABLE = "FTSNicknames";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/nicknames");
    public static final Uri contentUri = CONTENT_URI;

    public NicknamesContentProvider() {
        super(AUTHORITY, "nicknames", TABLE, "nickname");
    }

    /**
     * Number of nicknames, or -1 on error.
     */
    public static int countNicknames(Context context) {
        // Passing no selection and no arguments counts every row of the table.
        return countRows(context, CONTENT_URI, null, null, "NicknamesContentProvider");
    }

    @Override
    protected SQLiteOpenHelper createDatabaseHelper() {
        return new NicknamesDatabaseHelper(getContext());
    }
}
