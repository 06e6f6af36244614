/*
 * Opens the settings activity with the extras bundle AppController sends, then works the
 * preference fragment and checks what SettingsManager stores. The open helper builds the bundle
 * and the activity and keeps the activity in mActivity for the finishing check. The flags in the
 * bundle decide which categories and items the fragment keeps. The reset test goes through the
 * ResetDialog child fragment, running the main looper after each click so that the dialog's
 * transactions and handlers actually run.
 */
package eco.shift.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.preference.ListPreference;

import eco.shift.camera.R;
import eco.shift.camera.SHCameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen opened the way AppController opens it, and what it leaves in SettingsManager. */
@RunWith(RobolectricTestRunner.class)
public class SHCameraSettingsActivityTest {

    private SettingsManager mSettings;
    private SHCameraSettingsActivity mActivity;

    @Before
    public void setUp() {
        // The singleton keeps the previous test's application context.
        ReflectionHelpers.setStaticField(SettingsManager.class, "mInstance", null);
        mSettings = SettingsManager.instance();
    }

    @Test
    public void extrasShowAndHideCategories() {
        // With photo only, picture size and timer are present and the video category is removed.
        // The video case is the reverse, with the stabilisation switch present.
        SHCameraSettingsFragment photo = open(true, false);
        assertNotNull(photo.findPreference("pref_camera_picture_size_key"));
        assertNull(photo.findPreference("pref_category_video"));
        assertNotNull(photo.findPreference("pref_camera_timer_key"));

        SHCameraSettingsFragment video = open(false, true);
        assertNull(video.findPreference("pref_category_photo"));
        assertNotNull(video.findPreference("pref_video_eis_key"));
        assertNull(video.findPreference("pref_camera_timer_key"));
    }

    @Test
    public void switchesAreStoredAsStrings() {
        // A boolean set beforehand shows as a checked switch when the screen opens.
        mSettings.set("pref_camera_mirror_key", true);
        SHCameraSettingsFragment fragment = open(true, false);
        ManagedSwitchPreference mirror = fragment.findPreference("pref_camera_mirror_key");
        assertTrue(mirror.isChecked());

        ManagedSwitchPreference grid = fragment.findPreference("pref_camera_grid_lines");
        grid.performClick();
        // The switch stores "1" or "0" as a string, and getBoolean still reads "1" as true.
        assertEquals("1", mSettings.getString("pref_camera_grid_lines"));
        assertTrue(mSettings.getBoolean("pref_camera_grid_lines"));
        grid.performClick();
        assertEquals("0", mSettings.getString("pref_camera_grid_lines"));
    }

    @Test
    public void stabilisationAndFastVideoSizesExcludeEachOther() {
        SHCameraSettingsFragment fragment = open(false, true);
        ListPreference size = fragment.findPreference("pref_camera_video_size_key");
        ManagedSwitchPreference eis = fragment.findPreference("pref_video_eis_key");
        // Stabilisation is on by default in the video category.
        assertTrue(eis.isChecked());

        // The size preference's key differs from the stored key: picking 60 fps is written under
        // pref_video_size_key and turns stabilisation off.
        size.setValue("video_size_1080p_60");
        assertEquals("0", mSettings.getString("pref_video_eis_key"));
        assertEquals("video_size_1080p_60", mSettings.getString("pref_video_size_key"));

        eis.performClick();
        assertEquals("1", mSettings.getString("pref_video_eis_key"));
        // Turning stabilisation back on drops the size to the 30 fps entry, both in the list
        // preference and in SettingsManager.
        assertEquals("video_size_1080p_30", size.getValue());
        assertEquals("video_size_1080p_30", mSettings.getString("pref_video_size_key"));
    }

    @Test
    public void restoreDefaultsClearsSettingsAndRestartsTheCamera() {
        mSettings.set("pref_camera_timer_key", 5);
        mSettings.set("pref_camera_ratio_key", "16:9");
        SHCameraSettingsFragment fragment = open(true, false);

        clickInResetDialog(fragment, R.id.tv_cancel);
        // Cancel leaves the timer at 5.
        assertEquals(5, mSettings.getInt("pref_camera_timer_key"));

        clickInResetDialog(fragment, R.id.tv_reset);
        // Reset removes the stored keys rather than writing defaults, so isSet is false
        // afterwards.
        assertFalse(mSettings.isSet("pref_camera_timer_key"));
        assertFalse(mSettings.isSet("pref_camera_ratio_key"));
        Application app = RuntimeEnvironment.getApplication();
        // The camera restart is started from the application context, so it is looked up on the
        // application's shadow and not on the activity's.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SHCameraActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    /** Opens the screen with the extras AppController sends for a module with these categories. */
    private SHCameraSettingsFragment open(boolean photo, boolean video) {
        Bundle bundle = new Bundle();
        // Each category flag also gates single items: the stabilisation flag follows video and the
        // timer flag follows photo.
        bundle.putString("pref_camera_id_key", "0");
        bundle.putBoolean("pref_category_photo", photo);
        bundle.putBoolean("pref_category_video", video);
        bundle.putBoolean("pref_volume_func_key", true);
        bundle.putBoolean("pref_video_eis_key", video);
        bundle.putBoolean("pref_camera_timer_key", photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SHCameraSettingsActivity.class)
                .putExtra("setting_intent_data", bundle);
        // setup() takes the activity to resumed, so the fragment is attached and its preferences
        // exist before they are looked up.
        mActivity = Robolectric.buildActivity(SHCameraSettingsActivity.class, intent).setup().get();
        return (SHCameraSettingsFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.camera_settings);
    }

    private static void clickInResetDialog(SHCameraSettingsFragment fragment, int buttonId) {
        fragment.findPreference("pref_restore_settings_key").performClick();
        // Idling lets the dialog fragment's transaction commit, so the tag lookup can find it.
        shadowOf(Looper.getMainLooper()).idle();
        ResetDialog dialog = (ResetDialog) fragment.getChildFragmentManager().findFragmentByTag("ResetDialog");
        dialog.requireView().findViewById(buttonId).performClick();
        // A second idle runs whatever the button click posted, such as clearing settings and
        // starting the camera.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
