/*
 * Checks the stored defaults that a fresh SettingsManager reports, and which values each Keys
 * reset (start, pause, back) puts back or leaves alone. Every test starts from a new singleton, so
 * a value set in one test cannot leak into the next. The resets are called straight on
 * SettingsManager, without an activity.
 */
package eco.shift.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The defaults a fresh install reads, and which settings Keys puts back to them, and when. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    private SettingsManager mSettings;

    @Before
    public void setUp() throws Exception {
        // The singleton would keep the preferences of the previous test's application.
        Field instance = SettingsManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes instance() build a new manager bound to this test's
        // application.
        instance.set(null, null);
        mSettings = SettingsManager.instance();
    }

    @Test
    public void freshSettingsReadTheAppDefaults() {
        assertEquals("photomodule", mSettings.getString("pref_camera_mode_key"));
        assertEquals("0", mSettings.getString("pref_camera_id_key"));
        assertEquals("off", mSettings.getString("pref_camera_flash_key"));
        assertEquals(0, mSettings.getInt("pref_camera_timer_key"));
        assertTrue(mSettings.getBoolean("pref_camera_shutter_sound_key"));
        assertFalse(mSettings.getBoolean("pref_camera_record_location_key"));
        // Per-camera keys have defaults too.
        assertEquals("4:3", mSettings.getString("pref_camera_ratio_key"));
        assertEquals("video_size_1080p_30", mSettings.getString("pref_video_size_key"));
        // A registered default replaces the built-in one.
        mSettings.setDefaults("pref_camera_timer_key", 2, new String[]{"0", "2", "5", "8"});
        assertEquals(5, mSettings.getInt("pref_camera_timer_key"));
    }

    @Test
    public void turningHighPixelOffBringsBackAutoHdr() {
        mSettings.set("pref_camera_hdr_key", "off");
        // SHBaseModule does this when high pixel goes off.
        mSettings.setToDefault("pref_camera_hdr_key");
        // HDR's default is "auto", so setToDefault undoes an explicit "off".
        assertEquals("auto", mSettings.getString("pref_camera_hdr_key"));
    }

    @Test
    public void startResetsZoomAndUltraWideButKeepsChoices() {
        mSettings.set("pref_camera_zoom_ratio_key", "0.6");
        mSettings.set("pref_camera_id_key", "2");
        mSettings.set("pref_secure_camera_id_key", "1");
        mSettings.set("pref_camera_mode_key", "videomodule");
        mSettings.set("pref_camera_flash_key", "on");

        // The start reset puts zoom back to "1.0" and moves camera id "2" and secure id "1" to
        // "0", while the mode and flash set by the user survive.
        Keys.restoreDefaultSettings(mSettings);

        assertEquals("1.0", mSettings.getString("pref_camera_zoom_ratio_key"));
        assertEquals("0", mSettings.getString("pref_camera_id_key"));
        assertEquals("0", mSettings.getString("pref_secure_camera_id_key"));
        assertEquals("videomodule", mSettings.getString("pref_camera_mode_key"));
        assertEquals("on", mSettings.getString("pref_camera_flash_key"));

        // The front camera is a choice, not a zoom, so it stays.
        mSettings.set("pref_camera_id_key", "1");
        Keys.restoreDefaultSettings(mSettings);
        // Camera id "1" survives the same reset that turned "2" into "0".
        assertEquals("1", mSettings.getString("pref_camera_id_key"));
    }

    @Test
    public void pauseTurnsAudioBackOnAndKeepsZoom() {
        mSettings.set("pref_camera_mute_sound_key", false);
        mSettings.set("pref_camera_zoom_ratio_key", "2.0");

        // The pause reset sets the mute-sound key back to true and leaves the zoom ratio as it
        // was.
        Keys.restoreDefaultWhenPause(mSettings);

        assertTrue(mSettings.getBoolean("pref_camera_mute_sound_key"));
        assertEquals("2.0", mSettings.getString("pref_camera_zoom_ratio_key"));
    }

    @Test
    public void backResetsZoomAndLeavesTheUltraWideCamera() {
        mSettings.set("pref_camera_zoom_ratio_key", "0.6");
        mSettings.set("pref_camera_id_key", "2");
        mSettings.set("pref_camera_hdr_key", "on");

        // The back reset is handed "2", the same id that is set, and resets zoom and id but keeps
        // HDR "on".
        Keys.restoreDefaultWhenBack(mSettings, "2");

        assertEquals("1.0", mSettings.getString("pref_camera_zoom_ratio_key"));
        assertEquals("0", mSettings.getString("pref_camera_id_key"));
        assertEquals("on", mSettings.getString("pref_camera_hdr_key"));
    }
}
