package unnamed;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A text-edited preference that stores an int, for settings read with getInt
 * (max_audio_recording_secs). Text that is not a whole number is not stored.
 */
public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistInt(Integer.parseInt(value.trim()));
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        int def = 0;
        try {
            def = Integer.parseInt(defaultReturnValue);
        } catch (RuntimeException e) {
            // no usable default
        }
        return String.valueOf(getPersistedInt(def));
    }
}
