package com.lorsalix.retinet.nicknames.contentprovider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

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
        int count = -1;
        try {
            Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] { "_id" }, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (RuntimeException e) {
            Log.e("NicknamesContentProvider", "Counting nicknames fails.", e);
        }
        return count;
    }

    @Override
    protected SQLiteOpenHelper createDatabaseHelper() {
        return new NicknamesDatabaseHelper(getContext());
    }
}
