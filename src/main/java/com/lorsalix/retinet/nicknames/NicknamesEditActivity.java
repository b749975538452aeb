/*
 * Edits one nickname row, or creates one when the intent carries no row id, and writes the result
 * through the nicknames provider. onCreate loads an existing row into the name field and into the
 * person or place buttons. The save handler checks the name, then either updates that row or
 * inserts a new one, and closes the screen with RESULT_OK. Because the category is stored as
 * localized text, the current text of R.string.location decides which button is restored.
 */
package com.lorsalix.retinet.nicknames;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;
import com.lorsalix.retinet.smile.R;

/**
 * Adds a nickname, or edits the one whose row id the intent carries: a name and its category,
 * a person or a place (stored as the text of R.string.location).
 */
public class NicknamesEditActivity extends ActionBarActivity {

    public static final String EXTRA_ROW_ID = "nickname_row_id";

    /**
     * Being static, the flag is true while any instance is between onResume and onPause.
     */
    private static boolean resumed = false;

    /**
     * -1 means a new nickname; a value of zero or more is the id of the row being edited.
     */
    private long rowId = -1;

    private EditText nameEdit;

    private RadioButton personButton;

    private RadioButton locationButton;

    public static boolean isInForeground() {
        return resumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nicknames_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nameEdit = (EditText) findViewById(R.id.nickname_name_edit);
        personButton = (RadioButton) findViewById(R.id.nickname_person_button);
        locationButton = (RadioButton) findViewById(R.id.nickname_location_button);

        // A missing extra gives the default -1, so the screen opens empty for adding.
        rowId = getIntent().getLongExtra(EXTRA_ROW_ID, -1);
        if (rowId >= 0) {
            Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(NicknamesContentProvider.CONTENT_URI, rowId),
                    new String[] { "_id", "nickname", "category" }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    nameEdit.setText(cursor.getString(cursor.getColumnIndex("nickname")));
                    // The match ignores case; any other category text, null included, selects the
                    // person button.
                    boolean place = getString(R.string.location).equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("category")));
                    locationButton.setChecked(place);
                    personButton.setChecked(!place);
                }
                // Closed whether or not a row came back.
                cursor.close();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    public void onClickSaveNickname(View v) {
        // The name is trimmed, so one made only of spaces counts as empty and is refused.
        String name = nameEdit.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(this, getString(R.string.nicknames_name_required), Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put("nickname", name);
        // The stored category is the localized text of the chosen button's resource.
        values.put("category", getString(locationButton.isChecked() ? R.string.location : R.string.nicknames_category_person));
        if (rowId >= 0) {
            getContentResolver().update(ContentUris.withAppendedId(NicknamesContentProvider.CONTENT_URI, rowId), values, null, null);
        } else {
            Uri uri = getContentResolver().insert(NicknamesContentProvider.CONTENT_URI, values);
            if (uri != null) {
                // Records the new row's id; when insert returns null, rowId stays -1.
                rowId = ContentUris.parseId(uri);
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    public void onClickCancelNickname(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
