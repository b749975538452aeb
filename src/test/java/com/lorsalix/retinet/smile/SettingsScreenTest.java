/*
 * Checks that SettingsActivity carries preference changes into the static RuntimeSettings fields
 * and opens AccountsActivity when upload is switched on. It also checks that the clear-history
 * button empties the recent-search provider and that the about dialog shows the app info and image
 * counts. Each test starts with GET_ACCOUNTS granted, no account name and the ready flag off,
 * since RuntimeSettings keeps static state between tests.
 */
package com.lorsalix.retinet.smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.MediaStoreProvider;
import unnamed.AnnotationEntry;
import unnamed.RuntimeSettings;

/** J31 settings take effect, J32 about shows the counts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        RuntimeSettings.accountName = "";
        RuntimeSettings.setReady(false);
    }

    @Test
    public void settingsReachRuntimeSettings() {
        // the defaults are stored in the types the code reads
        SettingsActivity.loadPreferences(app);
        // max_audio_recording_secs must be stored as an int, because getInt on a stored string
        // throws ClassCastException. The runtime limit is in milliseconds: the default of 10 s
        // gives 10000.
        assertEquals(10, prefs.getInt("max_audio_recording_secs", -1));
        assertEquals(10000, RuntimeSettings.maxRecordingMillis);

        // Values are set directly on the preference objects. The checks below show they reach both
        // the stored preferences and RuntimeSettings without the edit dialogs being used.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("show_hints")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("defer_until_wifi")).setChecked(true);
        ((EditTextPreference) settings.findPreference("max_audio_recording_secs")).setText("30");
        ((EditTextPreference) settings.findPreference("current_capture_album_name")).setText("Holidays");
        assertFalse(RuntimeSettings.showHints);
        assertTrue(RuntimeSettings.deferUntilWifi);
        // The text "30" must be stored back as the int 30, and it becomes 30 × 1000 = 30000 ms at
        // run time.
        assertEquals(30, prefs.getInt("max_audio_recording_secs", -1));
        assertEquals(30000, RuntimeSettings.maxRecordingMillis);
        assertEquals("Holidays", RuntimeSettings.captureAlbumName);

        // upload on without an account: the account chooser opens
        ((CheckBoxPreference) settings.findPreference("upload_pictures")).setChecked(true);
        // Switching upload on while accountName is empty must set the ready flag and start
        // AccountsActivity with change_upload_account true.
        assertTrue(RuntimeSettings.isReady());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("change_upload_account", false));
        // with upload on, "change upload account" opens the chooser again
        assertEquals(View.VISIBLE, settings.findViewById(R.id.button_change_upload_account).getVisibility());
        settings.findViewById(R.id.button_change_upload_account).performClick();
        assertEquals(AccountsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearSearchHistoryEmptiesTheRecentSearches() throws Exception {
        String authority = "com.lorsalix.retinet.recentsearchprovider";
        Uri suggestions = Uri.parse("content://" + authority + "/suggestions");
        // saveRecentQuery writes on a background thread, so the row count is polled up to 100
        // times at 50 ms, about 5 s, before requiring exactly one row.
        new SearchRecentSuggestions(app, authority, 1).saveRecentQuery("beach", null);
        for (int i = 0; i < 100 && count(suggestions) == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, count(suggestions));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.button_clear_search_history).performClick();
        // No wait comes before this check, so the clear must already be done when the click
        // returns.
        assertEquals(0, count(suggestions));
    }

    private int count(Uri uri) {
        // Closes the cursor before returning, so repeated polling does not leave cursors open.
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aboutShowsAppVersionAndCounts() throws Exception {
        MediaStoreProvider.install();
        // Three scanned JPEGs get database entries with distinct UUIDs and their MediaStore row
        // ids. Status is 1 for i = 0 and 1 and 0 for i = 2, so the dialog must show 3 total and 2
        // annotated.
        for (int i = 0; i < 3; i++) {
            File jpeg = tmp.newFile("image-" + i + ".jpg");
            Uri row = MediaStoreProvider.scan(app.getContentResolver(), jpeg);
            new AnnotationEntry().setUuid("0000000" + i + "-0000-0000-0000-000000000000")
                    .setMediaFilename(jpeg.getAbsolutePath())
                    .setMediastoreId(Long.parseLong(row.getLastPathSegment()))
                    .setAnnotationStatus(i < 2 ? 1 : 0).saveToDatabase(app);
        }
        // as MediaHunterService records them at start
        RuntimeSettings.setStatusText("Smile");
        // The about info text is later checked to contain both this status text and this message.
        RuntimeSettings.setStatusMessage("1.0");

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the work posted during setup run, so the list adapter holds the preference
        // rows before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getListView();
        // The about row is found by key and clicked through the ListView, the way a tap opens the
        // preference's dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("about".equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Dialog about = ((AboutDialogPreference) settings.findPreference("about")).getDialog();
        assertTrue(about.isShowing());
        String info = ((TextView) about.findViewById(R.id.about_info_text)).getText().toString();
        assertTrue(info, info.contains("Smile") && info.contains("1.0"));
        assertEquals("Total images: 3",
                ((TextView) about.findViewById(R.id.about_total_images_info_text)).getText().toString());
        assertEquals("Annotated images: 2",
                ((TextView) about.findViewById(R.id.about_total_smile_images_info_text)).getText().toString());
        // Only the presence of some legal text is checked, not its wording.
        assertTrue(((TextView) about.findViewById(R.id.about_legal_text)).getText().length() > 0);
    }
}
