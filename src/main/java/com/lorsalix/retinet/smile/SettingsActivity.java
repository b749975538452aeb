/*
 * Shows the settings screen and keeps the static fields of RuntimeSettings in step with the
 * default SharedPreferences. The static save methods write RuntimeSettings values to that store,
 * and loadPreferences reads them back, keeping the current value for any key that is missing.
 * While the activity is resumed it listens for preference changes and copies each changed key into
 * the matching RuntimeSettings field. The static context and uploadAccountButton are set in
 * onCreate and used later by the click and change handlers.
 */
package com.lorsalix.retinet.smile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import unnamed.ImageUtils;
import unnamed.RequestCode;
import unnamed.RuntimeSettings;
import unnamed.StringUtils;

public class SettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Becomes true in onResume and false in onPause, so isInForeground reports whether this screen
	 * is the active one.
	 */
	private static boolean resumed = false;
	public static PreferenceScreen preferenceScreen = null;

	protected static Button uploadAccountButton = null;

	/**
	 * Holds the most recently created instance; startAccountChooser is handed this value by
	 * updateUploadPictures and onClickChangeUploadAccount.
	 */
	private static Context context = null;

	public static void saveUploadPictures(Context context, boolean upload) {
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(
				context).edit();

		settings.putBoolean("upload_pictures", upload);
		settings.apply();
	}

	public static boolean isInForeground() {
		return resumed;
	}

	public static void saveMainAccountName(Context context) {
		SharedPreferences.Editor mainSettings = PreferenceManager.getDefaultSharedPreferences(
				context).edit();

		mainSettings.putString("main_account_name", RuntimeSettings.accountName);
		mainSettings.apply();
	}

	public static void saveCaptureAlbumName(Context context) {
		SharedPreferences.Editor mainSettings = PreferenceManager.getDefaultSharedPreferences(
				context).edit();

		mainSettings.putString("current_capture_album_name",
				RuntimeSettings.captureAlbumName);
		mainSettings.apply();
	}

	/**
	 * Writes the account, capture album, view album and upload keys that loadPreferences reads;
	 * upload_pictures takes its value from RuntimeSettings.isReady().
	 */
	public static void saveAllPreferences(Context context) {
		SharedPreferences.Editor mainSettings = PreferenceManager.getDefaultSharedPreferences(
				context).edit();

		mainSettings.putString("main_account_name", RuntimeSettings.accountName);
		mainSettings.putString("current_capture_album_name",
				RuntimeSettings.captureAlbumName);
		mainSettings.putString("current_view_album_name",
				RuntimeSettings.viewAlbumName);
		mainSettings.putBoolean("upload_pictures", RuntimeSettings.isReady());
		mainSettings.apply();
	}

	public static void loadPreferences(Context context) {
		if (context == null) {
			return;
		}

		// Fills in the defaults declared in the preferences XML so the reads below find values;
		// passing false skips this once it has already run.
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Each read falls back to the current RuntimeSettings value, so a missing key leaves that
		// field unchanged.
		RuntimeSettings.setReady(prefs.getBoolean("upload_pictures",
				RuntimeSettings.isReady()));
		RuntimeSettings.deferUntilWifi = prefs.getBoolean("defer_until_wifi",
				RuntimeSettings.deferUntilWifi);
		RuntimeSettings.showHints = prefs.getBoolean("show_hints",
				RuntimeSettings.showHints);

		// Seconds are stored and milliseconds are kept; a stored 15 gives 15000, and a missing key
		// gives 10000.
		RuntimeSettings.maxRecordingMillis = prefs.getInt("max_audio_recording_secs", 10) * 1000;

		// A stored 0 or less would mean no recording time at all, so it is raised to one second.
		if (RuntimeSettings.maxRecordingMillis <= 0) {
			RuntimeSettings.maxRecordingMillis = 1000;
		}

		RuntimeSettings.accountName = prefs.getString("main_account_name",
				RuntimeSettings.accountName);

		// The current key is read first and the older current_album_name key second; if both are
		// missing, a blank runtime name is replaced by the app name and a non-blank one is kept.
		String captureAlbum = prefs
				.getString("current_capture_album_name", null);

		if (captureAlbum == null) {
			captureAlbum = prefs.getString("current_album_name", null);
		}

		if (captureAlbum != null) {
			RuntimeSettings.captureAlbumName = captureAlbum;
		} else if (StringUtils.isBlank(RuntimeSettings.captureAlbumName)) {
			RuntimeSettings.captureAlbumName = context.getResources().getString(
					R.string.app_name);
		}

		RuntimeSettings.viewAlbumName = prefs.getString(
				"current_view_album_name", RuntimeSettings.viewAlbumName);
	}

	/**
	 * Sends the change and authorization flags to AccountsActivity and tags the request with the
	 * ordinal of UPLOAD_SETTINGS.
	 */
	protected void startAccountChooser(Context context) {
		Intent intent = new Intent(context, AccountsActivity.class);

		intent.putExtra("change_upload_account", true);
		intent.putExtra("get_authorization", true);
		startActivityForResult(intent, RequestCode.UPLOAD_SETTINGS.ordinal());
	}

	public void showToast(String message) {
		Toast.makeText(getApplicationContext(), message,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Changes the ready state and shows a toast only when the requested value differs from the
	 * current one, so setting the same value again does nothing visible.
	 */
	protected void updateUploadPictures(boolean upload) {
		if (RuntimeSettings.isReady()) {
			if (!upload) {
				RuntimeSettings.setReady(upload);

				showToast(getResources().getString(R.string.media_upload_off));
			}
		} else {
			if (upload) {
				RuntimeSettings.setReady(upload);

				showToast(getResources().getString(R.string.media_upload_on));
			}
		}

		// The button is visible only while uploading is on, whichever branch ran above.
		if (uploadAccountButton != null) {
			uploadAccountButton.setVisibility(RuntimeSettings.isReady() ? View.VISIBLE
					: View.GONE);
		}

		// Turning uploads on with an empty account name goes straight to the account chooser.
		if (RuntimeSettings.isReady() && StringUtils.isEmpty(RuntimeSettings.accountName)) {
			startAccountChooser(context);
		}
	}

	public void onClickChangeUploadAccount(View view) {
		startAccountChooser(context);
	}

	public void onClickClearSearchHistory(View view) {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
				getApplicationContext(), RecentSearchProvider.AUTHORITY,
				RecentSearchProvider.MODE);

		suggestions.clearHistory();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// The preferences must be added before getPreferenceScreen is called, and setContentView
		// supplies the layout that contains the upload account button.
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.preference_button_extra);

		// Retrieve preference screen
		preferenceScreen = getPreferenceScreen();

		// Get change upload account button
		uploadAccountButton = (Button) findViewById(R.id.button_change_upload_account);
		uploadAccountButton.setVisibility(RuntimeSettings.isReady() ? View.VISIBLE
				: View.GONE);

		// Without GET_ACCOUNTS the upload preference is removed and the button is hidden, whatever
		// the ready state is.
		if (!ImageUtils.hasPermission(this, "android.permission.GET_ACCOUNTS")) {
			Preference media = getPreferenceManager()
					.findPreference("upload_pictures");

			preferenceScreen.removePreference(media);
			uploadAccountButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		resumed = false;

		super.onPause();
		// The listener is registered only between onResume and onPause, so changes made while the
		// screen is paused are not handled here.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("current_capture_album_name".equals(key)) {
			String tmpAlbumName = prefs.getString("current_capture_album_name",
					RuntimeSettings.captureAlbumName);

			// A blank name is refused with a toast, and RuntimeSettings keeps its earlier name
			// even though the stored value has changed.
			if (tmpAlbumName == null || StringUtils.isBlank(tmpAlbumName)) {
				showToast(getResources().getString(R.string.illegal_album_name));
			} else {
				RuntimeSettings.captureAlbumName = tmpAlbumName;
			}
		} else if ("max_audio_recording_secs".equals(key)) {
            int maxSecs = prefs.getInt("max_audio_recording_secs", 10);
            // Uses the same floor as loadPreferences: a value of 0 becomes 1 second, which gives
            // 1000 ms.
            if (maxSecs <= 0) {
                maxSecs = 1;
            }
            RuntimeSettings.maxRecordingMillis = maxSecs * 1000;
        } else if ("upload_pictures".equals(key)) {
			updateUploadPictures(prefs.getBoolean("upload_pictures",
					RuntimeSettings.isReady()));
		} else if ("defer_until_wifi".equals(key)) {
			boolean oldDefer = RuntimeSettings.deferUntilWifi;

			RuntimeSettings.deferUntilWifi = prefs.getBoolean(
					"defer_until_wifi", RuntimeSettings.deferUntilWifi);
			// Waiters are notified only when the value actually flips, not when the same value is
			// written again.
			if (oldDefer != RuntimeSettings.deferUntilWifi) {
				NetworkChangeReceiver.notifyWaiters();
			}
		} else if ("show_hints".equals(key)) {
			RuntimeSettings.showHints = prefs.getBoolean("show_hints",
					RuntimeSettings.showHints);
		}
	}
}
