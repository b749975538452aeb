/*
 * Robolectric tests of the nickname screens. They drive the list, editor and search activities and
 * check both what the ListView shows and the rows read back from NicknamesContentProvider. Helpers
 * open an activity and flush the main looper, lay out the list so its rows exist, read row names
 * or checkboxes, run the editor from a started intent, and insert or query rows directly. The
 * tests cover adding and editing through the editor, prefix search including a second search
 * through onNewIntent, deleting checked rows after confirming, and unchecking one row after
 * select-all.
 */
package com.lorsalix.retinet.nicknames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;
import com.lorsalix.retinet.smile.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NicknamesScreensTest {

    private static <T extends NicknamesBaseViewActivity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Idling the main looper runs work posted during setup, so the list has its data before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static List<String> shownNames(NicknamesBaseViewActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.nicknames_list_view);
        // A ListView creates child rows only when measured and laid out. The 480 by 800 size
        // leaves room for the few rows these tests insert, so each row shown is a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nicknames_name_view)).getText().toString());
        }
        return names;
    }

    private static CheckBox rowBox(NicknamesBaseViewActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.nicknames_list_view);
        // The list must already be laid out, for example through shownNames, or getChildAt returns
        // null.
        return (CheckBox) list.getChildAt(row).findViewById(R.id.nickname_check_box_view);
    }

    /** Runs the editor with the intent the list sent, types a name, picks the category, saves. */
    private static void edit(NicknamesBaseViewActivity list, String name, boolean place) {
        // getNextStartedActivity removes the intent from the queue, so each edit call takes the
        // next one the list started, and the menu action or click must come first.
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(NicknamesEditActivity.class.getName(), sent.getComponent().getClassName());
        NicknamesEditActivity editor = Robolectric.buildActivity(NicknamesEditActivity.class, sent).setup().get();
        ((EditText) editor.findViewById(R.id.nickname_name_edit)).setText(name);
        ((RadioButton) editor.findViewById(place ? R.id.nickname_location_button : R.id.nickname_person_button)).setChecked(true);
        // Saving is expected to finish the editor; idling afterwards lets the list pick up the
        // changed data.
        editor.findViewById(R.id.nickname_save_button).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NicknamesContentProvider.CONTENT_URI,
                null, null, null, "nickname");
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            // Each row becomes name/category, e.g. Anna/Person.
            rows.add(c.getString(c.getColumnIndex("nickname")) + "/" + c.getString(c.getColumnIndex("category")));
        }
        c.close();
        return rows;
    }

    private static void add(String name, String category) {
        ContentValues values = new ContentValues();
        values.put("nickname", name);
        values.put("category", category);
        // Inserts directly through the provider, without the editor, to set up data before a
        // screen opens.
        RuntimeEnvironment.getApplication().getContentResolver().insert(NicknamesContentProvider.CONTENT_URI, values);
    }

    @Test
    public void addAndEditThroughTheEditor() {
        NicknamesViewActivity list = open(NicknamesViewActivity.class, null);
        assertTrue(shownNames(list).isEmpty());

        // Each add action starts the editor, and edit then saves a new row from it.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_nickname));
        edit(list, "Anna", false);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_nickname));
        edit(list, "Lisbon", true);

        // places are stored as the text of R.string.location, which ContactsExporter compares with
        assertEquals("[Anna/Person, Lisbon/Location]", rows().toString());
        assertEquals("[Anna, Lisbon]", shownNames(list).toString());

        // a click opens the editor on that row; saving updates it instead of adding one
        ListView listView = (ListView) list.findViewById(R.id.nicknames_list_view);
        // The click passes the row's id, which the editor intent must carry as EXTRA_ROW_ID,
        // checked next.
        listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
        // peek leaves the intent queued, so the later edit call can still take it.
        Intent sent = shadowOf(list).peekNextStartedActivity();
        assertEquals(listView.getItemIdAtPosition(0), sent.getLongExtra(NicknamesEditActivity.EXTRA_ROW_ID, -1));
        NicknamesEditActivity editor = Robolectric.buildActivity(NicknamesEditActivity.class, sent).setup().get();
        assertEquals("Anna", ((EditText) editor.findViewById(R.id.nickname_name_edit)).getText().toString());
        // This editor only checks the loaded name; it finishes unsaved, and edit then reruns the
        // same intent to rename Anna to Annabel as a place.
        editor.finish();
        edit(list, "Annabel", true);
        // Still two rows: saving with the row id updated Anna instead of adding Annabel.
        assertEquals("[Annabel/Location, Lisbon/Location]", rows().toString());
    }

    @Test
    public void searchFindsByPrefix() {
        add("Anna", "Person");
        add("Lisbon", "Location");
        Intent search = new Intent(Intent.ACTION_SEARCH);
        search.putExtra(SearchManager.QUERY, "Ann");
        NicknamesSearchActivity activity = open(NicknamesSearchActivity.class, search);
        // Matching is on the start of the name, so Ann finds Anna but not Lisbon.
        assertEquals("[Anna]", shownNames(activity).toString());

        // a later search arrives in the same screen
        search.putExtra(SearchManager.QUERY, "lis");
        activity.onNewIntent(search);
        // Lowercase lis still finds Lisbon, so the prefix match ignores case.
        assertEquals("[Lisbon]", shownNames(activity).toString());
    }

    @Test
    public void deleteCheckedAfterConfirming() {
        add("Anna", "Person");
        add("Lisbon", "Location");
        NicknamesViewActivity list = open(NicknamesViewActivity.class, null);
        assertEquals(2, shownNames(list).size());

        rowBox(list, 0).performClick();
        rowBox(list, 1).performClick();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_nicknames));
        // The delete action only opens a confirmation; nothing is removed until the positive
        // button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(rows().isEmpty());
        assertTrue(shownNames(list).isEmpty());
    }

    @Test
    public void uncheckingOneRowUnderSelectAllKeepsTheOthers() {
        add("Anna", "Person");
        add("Lisbon", "Location");
        NicknamesViewActivity list = open(NicknamesViewActivity.class, null);
        CheckBox selectAll = (CheckBox) list.findViewById(R.id.nicknames_select_all_check_box);
        selectAll.performClick();
        // Lays out the list so its rows exist and show select-all before the checked ids are
        // counted.
        shownNames(list);
        assertEquals(2, list.getCheckedIds().size());

        // Unchecking one row must clear the select-all box while the other row stays checked.
        rowBox(list, 0).performClick();
        assertFalse(selectAll.isChecked());
        assertEquals(1, list.getCheckedIds().size());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_nicknames));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only Lisbon, the row still checked, is deleted, so Anna is left.
        assertEquals("[Anna/Person]", rows().toString());
    }
}
