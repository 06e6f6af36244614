package eco.shift.camera.settings;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the app's preference screens. PreferenceFragmentCompat already gives them everything
 * they use, so it adds nothing of its own.
 */
public abstract class SHBasePreferenceFragmentCompat extends PreferenceFragmentCompat {
}
