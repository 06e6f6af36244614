package eco.shift.camera.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

/**
 * A switch stored as the string "1" or "0". SettingsManager reads every key with getString, and
 * a Boolean in its place would be dropped there as a ClassCastException.
 */
public class ManagedSwitchPreference extends SwitchPreferenceCompat {

    public ManagedSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        return persistString(SettingsManager.convert(value));
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return SettingsManager.convertToBoolean(getPersistedString(SettingsManager.convert(defaultReturnValue)));
    }
}
