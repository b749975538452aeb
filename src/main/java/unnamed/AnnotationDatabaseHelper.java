/*
 * Creates and versions a local SQLite database, SmileAnnotations.db, that holds one FTS3
 * full-text-search table of annotation records. SQLiteOpenHelper runs onCreate when the file is
 * first opened and onUpgrade when the stored version is older than 2. An upgrade discards every
 * row.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AnnotationDatabaseHelper extends SQLiteOpenHelper {
    private final Context context;
    private SQLiteDatabase database;

    public AnnotationDatabaseHelper(final Context context) {
        // Raising this version number triggers onUpgrade on existing databases, so any bump wipes
        // the saved annotations.
        super(context, "SmileAnnotations.db", null, 2);
        this.context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        database = db;
        final String create_table_sql = "CREATE VIRTUAL TABLE Annotations USING fts3("
            + "email,"
            + "uuid,"
            + "user_text,"
            + "user_text_timestamp,"
            + "utterance1,"
            + "utterance1_label,"
            + "utterance2,"
            + "utterance2_label,"
            + "ras_server_name,"
            + "ras_asr_timestamp,"
            + "aggregate_timestamp,"
            + "media_filename,"
            + "media_date_last_modified,"
            + "annotation_status INTEGER ,"
            + "mediastore_id,"
            + "mediastore_album_id,"
            + "mediastore_album_name,"
            + "mime_type,"
            + "rasasr_requested INTEGER,"
            + "is_media_upload_requested INTEGER,"
            + "is_audio_available INTEGER);";
        db.execSQL(create_table_sql);
        Log.d("AnnotationDatabaseHelper", create_table_sql);
    }

    @Override
    public void onUpgrade(
        final SQLiteDatabase db,
        final int oldVersion,
        final int newVersion)
    {
        Log.w(
            "AnnotationDatabaseHelper",
            "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
        // The drop must come before onCreate, since CREATE VIRTUAL TABLE without IF NOT EXISTS
        // fails while Annotations still exists.
        db.execSQL("DROP TABLE IF EXISTS Annotations");
        this.onCreate(db);
    }
}
