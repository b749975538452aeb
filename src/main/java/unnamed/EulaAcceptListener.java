/*
 * OK button handler for the license dialog: it sets this version's preference flag to true, so
 * showEulaIfNeeded skips the dialog for that version, and then closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class EulaAcceptListener implements DialogInterface.OnClickListener {

	EulaAcceptListener(EulaDialog _owner, SharedPreferences _prefs, String _key) {
		owner = _owner;
		prefs = _prefs;
		key = _key;
	}

	final EulaDialog owner;
  private final SharedPreferences prefs;
	private final String key;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Mark this version as read.
		SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
		sharedPreferencesEditor.putBoolean(key, true);
		// commit() writes synchronously before the dismiss, and its success result is not checked.
		sharedPreferencesEditor.commit();
		dialog.dismiss();
	}
}
