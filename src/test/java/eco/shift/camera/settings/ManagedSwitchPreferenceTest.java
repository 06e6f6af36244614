package eco.shift.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import eco.shift.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The switches of the settings screen and SettingsManager share one store of "1"/"0" strings. */
@RunWith(RobolectricTestRunner.class)
public class ManagedSwitchPreferenceTest {

    @Before
    public void setUp() {
        // The singleton keeps the previous test's application context.
        ReflectionHelpers.setStaticField(SettingsManager.class, "mInstance", null);
    }

    @Test
    public void switchesReadAndWriteSettingsManagerStrings() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsManager settings = SettingsManager.instance();
        settings.set("pref_camera_mirror_key", true);

        PreferenceScreen screen = new PreferenceManager(context)
                .inflateFromResource(context, R.xml.camera_preferences, null);
        ManagedSwitchPreference mirror = screen.findPreference("pref_camera_mirror_key");
        assertTrue(mirror.isChecked());

        ManagedSwitchPreference grid = screen.findPreference("pref_camera_grid_lines");
        grid.performClick();
        assertEquals("1", settings.getString("pref_camera_grid_lines"));
        assertTrue(settings.getBoolean("pref_camera_grid_lines"));
        grid.performClick();
        assertEquals("0", settings.getString("pref_camera_grid_lines"));
    }
}
