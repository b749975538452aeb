/*
 * Finishes the owning activity when the license dialog is cancelled, so the acceptance flag stays
 * unset.
 */
package unnamed;

import android.content.DialogInterface;

class EulaCancelListener implements DialogInterface.OnCancelListener {

	EulaCancelListener(EulaDialog _owner) {
		owner = _owner;
	}

	final EulaDialog owner;

	@Override
	public void onCancel(DialogInterface dialog) {
		owner.activity.finish();
	}
}
