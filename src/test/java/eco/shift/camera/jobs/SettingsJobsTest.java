/*
 * Checks that choices made on the settings screen reach the camera under Robolectric. Most tests
 * start the activity and open SHCameraSettingsActivity from the intent the gear records. They then
 * change preferences on its fragment and pause and resume the camera so the choices are read again
 * before a photo is taken. Results are checked through MediaStore rows, EXIF tags, decoded pixels
 * and the files behind the rows. setUp clears the SettingsManager singleton by reflection and
 * supplies a 400 by 300 picture before each test.
 */
package eco.shift.camera.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static eco.shift.camera.CameraHost.pressShutter;
import static eco.shift.camera.CameraHost.waitFor;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;
import androidx.preference.ListPreference;

import eco.shift.camera.CameraHost;
import eco.shift.camera.CameraTestBase;
import eco.shift.camera.R;
import eco.shift.camera.SHCameraActivity;
import eco.shift.camera.host.FakeCameras;
import eco.shift.camera.host.FakeMediaStore;
import eco.shift.camera.settings.ManagedSwitchPreference;
import eco.shift.camera.settings.ResetDialog;
import eco.shift.camera.settings.SHCameraSettingsActivity;
import eco.shift.camera.settings.SHCameraSettingsFragment;
import eco.shift.camera.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The settings jobs as a user does them from SHCameraActivity on the stand-in cameras: the
 * storage hint, location in photos, the simple toggles, the aspect ratio, and the settings screen
 * opened from the top menu gear with its restore defaults.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest extends CameraTestBase {
    @Before
    @Override
    public void setUp() throws Exception {
        // The singleton keeps the previous test's application and its preferences.
        ReflectionHelpers.setStaticField(SettingsManager.class, "mInstance", null);
        // Passing null to mInstance first makes the next instance() call build a manager on this
        // test's application.
        setUp(CameraHost.picture(400, 300));
    }

    /** The user leaves for the settings screen and comes back. */
    private void pauseAndResume() throws InterruptedException {
        // The pause runs while the host's clock thread is running, and the clock is stopped before
        // the resume. The resume must then bring the preview back live.
        Thread clock = CameraHost.startClock();
        mController.pause();
        CameraHost.stopClock(clock);
        mController.resume();
        assertTrue(waitFor(this::isLive));
    }

    private List<Long> savedPhotos() {
        return CameraHost.savedPhotos(mApp, null);
    }

    /** Takes a photo and returns its uri once saved (the thumbnail then opens it). */
    private Uri takePhoto() throws InterruptedException {
        // The new photo is expected at index before, since the count is read ahead of the shutter
        // press.
        int before = savedPhotos().size();
        pressShutter(mActivity);
        // Returns only once the thumbnail opens that row and the preview is live again, so the
        // next action finds the camera ready.
        assertTrue(waitFor(() -> savedPhotos().size() == before + 1
                && CameraHost.openThumbnail(mActivity) == savedPhotos().get(before) && isLive()));
        return CameraHost.photoUri(savedPhotos().get(before));
    }

    private ExifInterface exifOf(Uri uri) throws Exception {
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            return new ExifInterface(in);
        }
    }

    /** The top menu gear, and the settings screen it starts. */
    private SHCameraSettingsActivity openSettingsFromGear() {
        mActivity.findViewById(R.id.camera_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the started intent instead of launching it, so the test builds the
        // settings activity itself from that same intent.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(SHCameraSettingsActivity.class.getName(),
                intent.getComponent().getClassName());
        return Robolectric.buildActivity(SHCameraSettingsActivity.class, intent).setup().get();
    }

    private static SHCameraSettingsFragment fragmentOf(SHCameraSettingsActivity settings) {
        return (SHCameraSettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.camera_settings);
    }

    @Test
    public void gearOpensSettingsAndRestoreDefaultsClearsThemAndRestartsTheCamera()
            throws Exception {
        start();
        SettingsManager settings = SettingsManager.instance();
        // Grid lines are set so that restoring defaults has a value to clear.
        settings.set("pref_camera_grid_lines", true);

        SHCameraSettingsActivity screen = openSettingsFromGear();
        SHCameraSettingsFragment fragment = fragmentOf(screen);
        // Photo mode: its category and the timer show.
        assertNotNull(fragment.findPreference("pref_category_photo"));
        assertNotNull(fragment.findPreference("pref_camera_timer_key"));
        // No SD card: the storage location cannot be chosen.
        assertFalse(fragment.findPreference("pref_storage_location_key").isEnabled());

        // Clicking restore shows a ResetDialog, and its tv_reset view confirms.
        fragment.findPreference("pref_restore_settings_key").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ResetDialog dialog = (ResetDialog) fragment.getChildFragmentManager()
                .findFragmentByTag("ResetDialog");
        dialog.requireView().findViewById(R.id.tv_reset).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the reset the key is unset, not just set back to a value.
        assertFalse(settings.isSet("pref_camera_grid_lines"));
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(SHCameraActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK restarts the camera on an emptied task, and the settings screen
        // finishes itself.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aspectRatioFromSettingsShapesThePhoto() throws Exception {
        start();
        SHCameraSettingsActivity screen = openSettingsFromGear();
        ListPreference size = fragmentOf(screen).findPreference("pref_camera_picture_size_key");
        // Setting the picture size to 16:9 is expected to write the ratio key, and the camera
        // comes back live after that.
        size.setValue("16:9");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("16:9", SettingsManager.instance().getString("pref_camera_ratio_key"));
        assertTrue(waitFor(this::isLive));

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = mApp.getContentResolver().openInputStream(takePhoto())) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
        // The check compares 16 × short side with 9 × long side. For 1920 by 1080, both give
        // 17280. The tolerance of 144 absorbs rounding of up to 16 pixels on the long side or 9 on
        // the short side.
        assertEquals(16 * shortSide, 9 * longSide, 9 * 16);
    }

    @Test
    public void aspectRatioBackedUpAndRestoredComesBack() {
        SettingsManager settings = SettingsManager.instance();
        settings.set("pref_camera_ratio_key", "16:9");
        // The backed-up value must win over the 1:1 set after it.
        settings.backupKey("pref_camera_ratio_key");
        settings.set("pref_camera_ratio_key", "1:1");
        settings.restoreKey("pref_camera_ratio_key");
        assertEquals("16:9", settings.getString("pref_camera_ratio_key"));
    }

    @Test
    public void gridLinesExifAndShutterSoundFollowTheSettingsScreen() throws Exception {
        start();
        // By default the grid is hidden, EXIF carries the Make tag and the shutter sound plays.
        assertEquals(View.GONE, mActivity.findViewById(R.id.grid_lines).getVisibility());
        assertNotNull(exifOf(takePhoto()).getAttribute(ExifInterface.TAG_MAKE));
        int shutterSounds = ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK);
        assertTrue(shutterSounds > 0);

        SHCameraSettingsFragment fragment = fragmentOf(openSettingsFromGear());
        // Clicking a switch preference flips it, so each of the three defaults is inverted.
        for (String key : new String[]{"pref_camera_grid_lines",
                "pref_camera_record_exif_information_key", "pref_camera_shutter_sound_key"}) {
            ((ManagedSwitchPreference) fragment.findPreference(key)).performClick();
        }
        pauseAndResume();

        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.grid_lines).getVisibility());
        ExifInterface exif = exifOf(takePhoto());
        assertNull(exif.getAttribute(ExifInterface.TAG_MAKE));
        // An unchanged play count means the second photo made no shutter sound.
        assertEquals(shutterSounds,
                ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void versionShowsOnTheSettingsScreenAndInPhotos() throws Exception {
        start();
        String software = exifOf(takePhoto()).getAttribute(ExifInterface.TAG_SOFTWARE);
        // The EXIF Software tag and the version summary must show the same version and code.
        assertTrue(software, software.endsWith(" v1.0.0 (1)"));
        assertEquals("1.0.0 (1)", fragmentOf(openSettingsFromGear())
                .findPreference("pref_app_version_key").getSummary());
    }

    @Test
    public void lowStorageShowsTheHintButStillSaves() throws Exception {
        // The primary volume FakeMediaStore mounts, nearly full.
        ShadowStatFs.registerStats(new File(mApp.getCacheDir(), "storage"), 100_000, 10, 10);
        start();
        String hint = mApp.getString(R.string.spaceIsLow_content);
        View root = mActivity.getWindow().getDecorView();
        assertTrue(waitFor(() -> CameraHost.shownText(root, Pattern.quote(hint)) != null));
        // The hint is only a warning, so a photo must still be saved.
        assertNotNull(takePhoto());
    }

    @Test
    public void recordLocationPutsTheFixInPhotos() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = mApp.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(9.25);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        start();
        // Location recording is off by default, so the first photo has no coordinates.
        assertNull(exifOf(takePhoto()).getLatLong());

        SHCameraSettingsFragment fragment = fragmentOf(openSettingsFromGear());
        ManagedSwitchPreference location =
                fragment.findPreference("pref_camera_record_location_key");
        // The click turns recording on, and the assert shows it was stored before the camera
        // resumes.
        location.performClick();
        assertTrue(SettingsManager.instance().getBoolean("pref_camera_record_location_key"));
        pauseAndResume();

        double[] latLong = exifOf(takePhoto()).getLatLong();
        assertNotNull(latLong);
        // A tolerance of 1e-4 degrees allows for the rounding of EXIF coordinate rationals.
        assertEquals(48.5, latLong[0], 1e-4);
        assertEquals(9.25, latLong[1], 1e-4);
    }

    @Test
    public void mirrorSettingFlipsFrontCameraPhotos() throws Exception {
        // The front sensor is turned 270 degrees: the top half it sees is the left of the
        // upright photo.
        BufferedImage redOverBlue = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                // Rows with y below 150 are red and the rest blue.
                redOverBlue.setRGB(x, y, y < 150 ? 0xff0000 : 0x0000ff);
            }
        }
        FakeCameras.setPicture(CameraHost.picture(redOverBlue));
        start();
        mActivity.findViewById(R.id.camera_switch_button).performClick();
        assertTrue(waitFor(() -> "1".equals(SettingsManager.instance()
                .getString("pref_camera_id_key")) && isLive()));
        // Without mirroring, red lands on the left of the upright photo. With mirroring on, it
        // lands on the right.
        assertArrayEquals(new boolean[]{true, false}, redLeftAndRight(takePhoto()));

        SHCameraSettingsFragment fragment = fragmentOf(openSettingsFromGear());
        ((ManagedSwitchPreference) fragment.findPreference("pref_camera_mirror_key"))
                .performClick();
        pauseAndResume();
        assertArrayEquals(new boolean[]{false, true}, redLeftAndRight(takePhoto()));
    }

    /** Whether the left and the right half of the photo, turned upright, are red. */
    private boolean[] redLeftAndRight(Uri uri) throws Exception {
        Bitmap stored;
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            stored = BitmapFactory.decodeStream(in);
        }
        Matrix upright = new Matrix();
        // Rotating by the EXIF angle turns the stored pixels upright before sampling.
        upright.postRotate(exifOf(uri).getRotationDegrees());
        Bitmap photo = Bitmap.createBitmap(stored, 0, 0, stored.getWidth(), stored.getHeight(),
                upright, false);
        int w = photo.getWidth();
        int h = photo.getHeight();
        // Samples the middle row at a quarter and three quarters of the width, for example x 100
        // and 300 at width 400. A red channel above 200 counts as red.
        return new boolean[]{Color.red(photo.getPixel(w / 4, h / 2)) > 200,
                Color.red(photo.getPixel(3 * w / 4, h / 2)) > 200};
    }

    /** The file behind a saved row. */
    private File fileOf(Uri uri) {
        try (Cursor c = mApp.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return new File(c.getString(0));
        }
    }

    @Test
    public void sdCardChosenInSettingsGetsThePhotos() throws Exception {
        File sdCard = FakeMediaStore.mountSdCard(mApp);
        start();
        SHCameraSettingsFragment fragment = fragmentOf(openSettingsFromGear());
        ListPreference location = fragment.findPreference("pref_storage_location_key");
        // A mounted card enables the location choice, and value "1" selects it.
        assertTrue(location.isEnabled());
        location.setValue("1");
        pauseAndResume();

        File photo = fileOf(takePhoto());
        // The separator is appended so that a sibling folder sharing the card's name prefix does
        // not match.
        assertTrue(photo.getPath().startsWith(sdCard.getPath() + File.separator));
        assertTrue(photo.length() > 0);
    }

    @Test
    public void lowInternalStorageSwitchesToTheSdCardByItself() throws Exception {
        File sdCard = FakeMediaStore.mountSdCard(mApp);
        // The primary volume FakeMediaStore mounts, nearly full.
        ShadowStatFs.registerStats(new File(mApp.getCacheDir(), "storage"), 100_000, 10, 10);
        start();
        // The same nearly full primary volume as in the low storage test must switch the stored
        // location on its own.
        assertTrue(waitFor(() -> SettingsManager.instance()
                .getBoolean("pref_storage_location_key")));

        File photo = fileOf(takePhoto());
        assertTrue(photo.getPath().startsWith(sdCard.getPath() + File.separator));
        // Once photos go to the card, the low space hint is not shown.
        assertNull(CameraHost.shownText(mActivity.getWindow().getDecorView(),
                Pattern.quote(mApp.getString(R.string.spaceIsLow_content))));
    }
}
