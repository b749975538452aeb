/*
 * Finishes the owning activity when the cancel button is pressed, and no flag is written.
 */
package unnamed;

import android.content.DialogInterface;

class EulaNegativeListener implements DialogInterface.OnClickListener {

	EulaNegativeListener(EulaDialog _owner) {
		owner = _owner;
	}

	final EulaDialog owner;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.activity.finish();
	}
}
