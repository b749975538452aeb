package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NicknamesDatabaseHelper extends SQLiteOpenHelper {
	
	/**
     * The database handed in when the tables are created
     */
    private SQLiteDatabase database;
    private final Context context;

    /**
     * Creates a database helper object. The database itself will be created the first time its opened for writing
     * @param context the calling app's context
     */
    public NicknamesDatabaseHelper(Context context) {
        // Raising the version above 1 makes onUpgrade drop the FTS table, losing every stored
        // nickname.
        super(context, "smile-nicknames.db", null, 1);
        this.context = context;
    }
	
    @Override
    public void onCreate(SQLiteDatabase db) {
    	this.database = db;
        this.database.execSQL("CREATE VIRTUAL TABLE FTSNicknames USING fts3 (nickname, category);");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("NicknamesDatabaseHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Drop first: the CREATE in onCreate has no IF NOT EXISTS and would fail if the table were
        // still there.
        db.execSQL("DROP TABLE IF EXISTS FTSNicknames");
        onCreate(db);
    }

}
