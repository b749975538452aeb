/*
 * Latches content notifications into a flag that callers poll with isChanged and reset with
 * clearChanged; both onChange forms set it.
 */
package unnamed;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

public class FlagContentObserver extends ContentObserver {
		/**
		 * Starts true, so the first poll reports a change before any notification.
		 */
		private boolean changed = true;
		public FlagContentObserver(Handler handler) {
			super(handler);
		}

		public boolean isChanged() {
			return changed;
		}
	    public void clearChanged() {
	      changed = false;
	    }

		@Override
		public void onChange(boolean selfChange) {
		  this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
		  Log.d("FlagContentObserver","onChange Uri: " + uri);
		  changed = true;
		}                                       
	}
