/*
 * Shows the rows of the nicknames provider in a list with per-row check boxes, and handles adding,
 * editing, deleting and searching them. The list's cursor comes from queryNicknames, which a
 * subclass overrides to narrow the rows. refreshList swaps in a new cursor on resume, after
 * deletes, and whenever the registered observer hears of a provider change. checkedIds is the
 * selection that confirmDelete counts and deleteChecked removes. onCreate must run before the
 * other methods, since they use the views and the adapter it sets up.
 */
package com.lorsalix.retinet.nicknames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;
import com.lorsalix.retinet.smile.HelpActivity;
import com.lorsalix.retinet.smile.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.NicknamesCursorAdapter;
import unnamed.NicknamesDeleteConfirmListener;
import unnamed.NicknamesDismissListener;
import unnamed.NicknamesItemClickListener;
import unnamed.NicknamesToggleListener;

/**
 * List of nicknames (name, category) with check boxes, select all, delete of the checked rows,
 * add, edit on click and search.
 */
public abstract class NicknamesBaseViewActivity extends ActionBarActivity {

    /**
     * Being static, the flag is shared with every subclass, so it is true while either list screen
     * is between onResume and onPause.
     */
    private static boolean resumed = false;

    /** row ids of the checked rows */
    public List<Long> checkedIds = new ArrayList<Long>();

    public boolean selectAllChecked = false;

    /** skips one clear of checkedIds when the select-all box is unchecked by a row */
    public boolean suppressSelectionClear = false;

    public NicknamesCursorAdapter adapter = null;

    protected ListView listView;

    protected CheckBox selectAllCheckBox;

    /**
     * The Handler is created while the activity is built on the main thread, so onChange and its
     * refresh run there.
     */
    private ContentObserver nicknamesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshList();
        }
    };

    /**
     * Opens the nicknames list.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, NicknamesViewActivity.class);
        // Starting an activity from a context that is not an activity requires the new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void start(Context context) {
        launch(context);
    }

    public static boolean isInForeground() {
        return resumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nicknames_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.nicknames_list_view);
        listView.setEmptyView(findViewById(R.id.nicknames_empty_view));
        listView.setOnItemClickListener(new NicknamesItemClickListener(this));
        selectAllCheckBox = (CheckBox) findViewById(R.id.nicknames_select_all_check_box);
        selectAllCheckBox.setOnCheckedChangeListener(new NicknamesToggleListener(this));

        // The adapter starts with no cursor; the first one comes from refreshList in onResume. The
        // nickname and category columns fill the two text views of each row.
        adapter = new NicknamesCursorAdapter(this, R.layout.nicknames_row, null,
                new String[] { "nickname", "category" },
                new int[] { R.id.nicknames_name_view, R.id.nicknames_category_view }, 0);
        listView.setAdapter(adapter);
        // Registered with descendants on, so changes to single-row URIs refresh the list too; it
        // is unregistered in onDestroy.
        getContentResolver().registerContentObserver(NicknamesContentProvider.CONTENT_URI, true, nicknamesObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(nicknamesObserver);
        // Passing null to changeCursor closes the last cursor and leaves the adapter empty.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * The rows to show: all of them here, the matching ones in the search screen.
     */
    protected Cursor queryNicknames() {
        // With no projection, selection or arguments, this returns every column of every row,
        // sorted by name regardless of case.
        return getContentResolver().query(NicknamesContentProvider.CONTENT_URI,
                null, null, null, "nickname COLLATE NOCASE");
    }

    public void refreshList() {
        // changeCursor closes the previous cursor, so repeated refreshes don't leave old cursors
        // open.
        adapter.changeCursor(queryNicknames());
    }

    public List<Long> getCheckedIds() {
        return checkedIds;
    }

    public boolean isSelectAllChecked() {
        return selectAllChecked;
    }

    /**
     * A row was unchecked while select all is on: the select-all box goes off, the other checks
     * stay.
     */
    public void onItemUnchecked() {
        // The flag has to be set before setChecked, because unchecking the box calls its listener
        // right away.
        suppressSelectionClear = true;
        selectAllCheckBox.setChecked(false);
    }

    public void onSelectionChanged() {
        // Rebuilds the options menu so it can reflect the new selection.
        supportInvalidateOptionsMenu();
    }

    public void deleteChecked() {
        // Loops over a copy of the list and deletes each row through its own row URI, one provider
        // call per id.
        for (Long id : new ArrayList<Long>(checkedIds)) {
            getContentResolver().delete(ContentUris.withAppendedId(NicknamesContentProvider.CONTENT_URI, id), null, null);
        }
        checkedIds.clear();
        // The box is turned off only after checkedIds is already empty, so any clearing its
        // listener does finds nothing left.
        if (selectAllCheckBox.isChecked()) {
            selectAllCheckBox.setChecked(false);
        }
        // Refreshes directly, without waiting for the observer, so the deletes show at once.
        refreshList();
        onSelectionChanged();
    }

    public void onNicknameClicked(long rowId) {
        Intent intent = new Intent(this, NicknamesEditActivity.class);
        intent.putExtra(NicknamesEditActivity.EXTRA_ROW_ID, rowId);
        startActivity(intent);
    }

    protected void confirmDelete() {
        // With nothing checked, a toast appears instead of the dialog.
        if (checkedIds.isEmpty()) {
            Toast.makeText(this, getString(R.string.nicknames_select_to_delete), Toast.LENGTH_SHORT).show();
            return;
        }
        int cnt = checkedIds.size();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.nicknames_delete_title));
        // The count both picks the plural form and fills the message: 3 checked rows select the
        // form for 3 with 3 inserted.
        builder.setMessage(getResources().getQuantityString(R.plurals.nicknames_delete_message, cnt, cnt));
        // Not cancelable, so only one of the two buttons can close the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes), new NicknamesDeleteConfirmListener(this));
        builder.setNegativeButton(getString(R.string.no), new NicknamesDismissListener(this));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nicknames_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_add_nickname:
                startActivity(new Intent(this, NicknamesEditActivity.class));
                return true;
            case R.id.action_delete_nicknames:
                confirmDelete();
                return true;
            case R.id.action_search_nicknames:
                // Opens the activity's search dialog.
                onSearchRequested();
                return true;
            case R.id.action_help_nicknames_view:
                Intent help = new Intent(this, HelpActivity.class);
                // The help screen receives this menu item's id under help_res_id.
                help.putExtra("help_res_id", R.id.action_help_nicknames_view);
                startActivity(help);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
