/*
 * Drives the camera activity under Robolectric to check photo features from the user's side. Most
 * tests set a picture or settings, call start(), and act through the top setting menu, the shutter
 * view or key events. They then poll with waitFor until the MediaStore rows, the thumbnail and the
 * live preview reflect the result. Helpers read saved rows back through the content resolver and
 * decode the JPEGs to check sizes, green levels and EXIF. Settings outlive a test in the
 * SettingsManager singleton, so tearDown removes every key in KEYS after the base class has torn
 * down.
 */
package eco.shift.camera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static eco.shift.camera.CameraHost.assertShowsThePicture;
import static eco.shift.camera.CameraHost.pressShutter;
import static eco.shift.camera.CameraHost.touch;
import static eco.shift.camera.CameraHost.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import eco.shift.camera.CameraHost;
import eco.shift.camera.CameraTestBase;
import eco.shift.camera.R;
import eco.shift.camera.host.FakeCameras;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.ui.CameraScreenHint;
import eco.shift.camera.ui.settings.CameraSettingMenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.os.BatteryManager;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The photo jobs a user starts from the top setting menu, the shutter, the settings and the keys:
 * HDR, flash, the front screen flash, high pixel, burst, the timer and the volume key function.
 * The cameras see a picture whose left half is red and right half blue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest extends CameraTestBase {
    // The settings live on in the SettingsManager singleton, so each test puts back what it set.
    private static final String[] KEYS = {"pref_camera_hdr_key", "pref_camera_flash_key",
            "pref_camera_video_flash_key", "pref_camera_front_flash_key",
            "pref_camera_high_pixel_key", "pref_camera_timer_key", "pref_volume_func_key",
            "pref_camera_id_key", "pref_camera_zoom_ratio_key", "pref_camera_mode_key"};

    @After
    @Override
    public void tearDown() throws InterruptedException {
        super.tearDown();
        // Each key is removed rather than reset to a value, so the next test reads it as unset
        // whatever this test picked.
        for (String key : KEYS) {
            SettingsManager.instance().remove(key);
        }
    }

    /**
     * Only changes the capacity that BatteryManager reports. Code that listens for
     * ACTION_BATTERY_CHANGED hears nothing until a broadcast is sent, as the flash test does.
     */
    private void setBattery(int level) {
        shadowOf(mApp.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
    }

    private static SettingsManager settings() {
        return SettingsManager.instance();
    }

    private void touchShutter(int action) {
        touch(mActivity.findViewById(R.id.shutter_button_view), action);
    }

    /**
     * Picks value of the top menu's setting key: an on/off icon steps on a click, the others
     * open their values in the sub menu.
     */
    private void pickInTopMenu(String key, String value) {
        // If several children carry the key, the last one found is used.
        ViewGroup menu = mActivity.findViewById(R.id.camera_setting_menu_group);
        CameraSettingMenuItem item = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof CameraSettingMenuItem
                    && key.equals(((CameraSettingMenuItem) child).getKey())) {
                item = (CameraSettingMenuItem) child;
            }
        }
        assertNotNull(key, item);
        assertEquals(key, View.VISIBLE, item.getVisibility());
        // Stops as soon as the stored setting equals value, so nothing is clicked when it already
        // matches. Three rounds cover a value that an on/off icon reaches after up to three steps,
        // such as off, auto, on. When no round reaches it, the assert after the loop fails.
        for (int tries = 0; tries < 3 && !value.equals(settings().getString(key)); tries++) {
            assertTrue(item.performClick());
            // Lets the click's posted work build the sub menu before its children are searched.
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup sub = mActivity.findViewById(R.id.camera_sub_setting_menu_group);
            for (int i = 0; i < sub.getChildCount(); i++) {
                // A sub menu child is matched by its tag. When the click only stepped an on/off
                // icon, the sub menu has no match and nothing more is clicked.
                if (value.equals(sub.getChildAt(i).getTag())) {
                    assertTrue(sub.getChildAt(i).performClick());
                }
            }
            // Lets the write from the sub menu click land before the loop condition reads the
            // setting again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(key, value, settings().getString(key));
    }

    private void pressKey(int keyCode) {
        // Both the down and the up event are sent, and the looper is then idled so that handlers
        // posted by the key run before the caller checks.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saved photos in order: id, relative path, width and height.
     */
    private List<Object[]> savedPhotos() {
        List<Object[]> rows = new ArrayList<>();
        // Rows are sorted by _ID, so the list is in insertion order and the last element is the
        // newest photo.
        try (Cursor c = mApp.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH,
                        MediaStore.Images.Media.IS_PENDING},
                null, null, MediaStore.Images.Media._ID)) {
            while (c.moveToNext()) {
                // Rows with IS_PENDING set are skipped, so photos still being written are not
                // counted. Each kept entry is {id, relative path}.
                if (c.getInt(2) == 0) {
                    rows.add(new Object[]{c.getLong(0), c.getString(1)});
                }
            }
        }
        return rows;
    }

    /**
     * count photos are saved, the thumbnail opens the last, whose JPEG is whole (its row comes
     * first), and the preview runs again.
     */
    private boolean isSavedAndShown(int count) {
        List<Object[]> photos = savedPhotos();
        // Meant for polling with waitFor. The && chain reaches photos.get(count - 1) only once the
        // size equals count, and it needs the preview live, the thumbnail opening that row and its
        // bytes fully written.
        return photos.size() == count && isLive()
                && CameraHost.openThumbnail(mActivity) == (Long) photos.get(count - 1)[0]
                && CameraHost.written(mApp, CameraHost.photoUri((Long) photos.get(count - 1)[0]));
    }

    private Bitmap photo(Object[] row) throws Exception {
        // Default options decode the whole photo at full size.
        return photo(row, new BitmapFactory.Options());
    }

    /**
     * The photo decoded with options, e.g. only its bounds.
     */
    private Bitmap photo(Object[] row, BitmapFactory.Options options) throws Exception {
        try (InputStream in = mApp.getContentResolver().openInputStream(
                CameraHost.photoUri((Long) row[0]))) {
            // try-with-resources closes the stream once decodeStream returns.
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private int[] size(Object[] row) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeStream returns no bitmap but fills outWidth and outHeight
        // from the JPEG header, so the size is read without decoding pixels.
        options.inJustDecodeBounds = true;
        photo(row, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    public void hdrOnOrAutoFusesFramesOfSeveralExposuresAndOnTurnsFlashOff() throws Exception {
        // White and black stripes: every quadrant has a high dynamic range.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // x / 100 % 2 makes four vertical bands of 100 pixels: white at x 0–99, black at 100–199,
        // white at 200–299, black at 300–399. Every 200 by 150 quadrant therefore holds both
        // extremes.
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, x / 100 % 2 == 0 ? 0xffffff : 0x000000);
            }
        }
        FakeCameras.setPicture(CameraHost.picture(image));
        start();
        pickInTopMenu("pref_camera_hdr_key", "auto");
        // The preview's dynamic range check has to find the stripes first.
        assertTrue(waitFor(() -> showsIcon(mActivity.findViewById(R.id.camera_app_root),
                R.drawable.ic_hdr_tip2)));
        // The first photo is taken with HDR on auto, once the tip has appeared.
        pressShutter(mActivity);
        assertTrue(waitFor(() -> isSavedAndShown(1)));
        // The photo taken with HDR off is the reference for the unfused brightness.
        pickInTopMenu("pref_camera_hdr_key", "off");
        pressShutter(mActivity);
        assertTrue(waitFor(() -> isSavedAndShown(2)));
        // Flash is turned on first, so that turning HDR on afterwards has something to switch off.
        pickInTopMenu("pref_camera_flash_key", "on");
        pickInTopMenu("pref_camera_hdr_key", "on");
        assertEquals("off", settings().getString("pref_camera_flash_key"));
        pressShutter(mActivity);
        assertTrue(waitFor(() -> isSavedAndShown(3)));

        // A row comes before its JPEG is whole.
        assertTrue(waitFor(() -> savedPhotos().stream().allMatch(row -> CameraHost.written(mApp,
                CameraHost.photoUri((Long) row[0])))));
        // The darker frames keep the white below clipping; the stripes stay apart.
        int[] auto = lumaRange(savedPhotos().get(0));
        int[] off = lumaRange(savedPhotos().get(1));
        int[] on = lumaRange(savedPhotos().get(2));
        // Without HDR the white clips above 240. Auto and on must bring the brightest green at
        // least 20 lower. With HDR on, the stripes must still differ by more than 100 levels.
        assertTrue(off[1] > 240);
        assertTrue(auto[1] < off[1] - 20);
        assertTrue(on[1] < off[1] - 20);
        assertTrue(on[1] > on[0] + 100);
    }

    private static boolean showsIcon(View view, int drawable) {
        // isShown needs the view and all its ancestors to be visible. The drawable is matched by
        // the resource id that the Robolectric shadow recorded when it was created.
        if (view instanceof ImageView && view.isShown()
                && ((ImageView) view).getDrawable() != null && drawable == shadowOf(
                ((ImageView) view).getDrawable()).getCreatedFromResId()) {
            return true;
        }
        // Depth-first search that returns at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsIcon(((ViewGroup) view).getChildAt(i), drawable)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Darkest and brightest green along the photo's middle row and column.
     */
    private int[] lumaRange(Object[] row) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 4 decodes at a quarter of the width and height, which is enough to find the
        // extremes.
        options.inSampleSize = 4;
        Bitmap photo = photo(row, options);
        // min starts at 255 and max at 0, so the first pixel read sets both.
        int min = 255;
        int max = 0;
        for (int x = 0; x < photo.getWidth(); x++) {
            // For white and black, all three channels are equal, so green alone stands in for
            // brightness. The middle row and column together cross the stripes whichever way the
            // photo is stored.
            int g = Color.green(photo.getPixel(x, photo.getHeight() / 2));
            min = Math.min(min, g);
            max = Math.max(max, g);
        }
        for (int y = 0; y < photo.getHeight(); y++) {
            int g = Color.green(photo.getPixel(photo.getWidth() / 2, y));
            min = Math.min(min, g);
            max = Math.max(max, g);
        }
        return new int[]{min, max};
    }

    @Test
    public void flashOnTurnsHdrOffFiresAndLowBatteryLocksItOff() throws Exception {
        start();
        // HDR is put on auto first, so the assert below shows that turning flash on switched it
        // off.
        pickInTopMenu("pref_camera_hdr_key", "auto");
        pickInTopMenu("pref_camera_flash_key", "on");
        assertEquals("off", settings().getString("pref_camera_hdr_key"));
        pressShutter(mActivity);
        assertTrue(waitFor(() -> isSavedAndShown(1)));
        // The flash photo must still show the red and blue picture.
        assertShowsThePicture(photo(savedPhotos().get(0)));

        // At 15 % the flash is forced off, and its icon no longer opens the values.
        setBattery(15);
        // The broadcast carries level 15 as an extra, for receivers that read the level from the
        // intent rather than from BatteryManager.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 15));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", settings().getString("pref_camera_flash_key"));
        ViewGroup menu = mActivity.findViewById(R.id.camera_setting_menu_group);
        // The flash item is clicked directly because pickInTopMenu would assert that a value is
        // reached, and here none should be.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof CameraSettingMenuItem && "pref_camera_flash_key"
                    .equals(((CameraSettingMenuItem) menu.getChildAt(i)).getKey())) {
                menu.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // An empty sub menu means the click did not open the flash values.
        assertEquals(0, ((ViewGroup) mActivity.findViewById(R.id.camera_sub_setting_menu_group))
                .getChildCount());
        assertEquals("off", settings().getString("pref_camera_flash_key"));
    }

    @Test
    public void lowBatteryHintTappedAgainAsItFadesOutStaysShown() {
        // A plain Activity holds only the hint, so no camera is started.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        CameraScreenHint hint = new CameraScreenHint(activity, root);
        hint.showTopHint(R.string.low_battery_disable_flash);
        shadowOf(Looper.getMainLooper()).idle();
        // As the hint starts to fade out, a tap on the flash icon shows it again.
        hint.hideTopHint();
        hint.showTopHint(R.string.low_battery_disable_flash);
        // 300 ms of looper time lets any fade that was started run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView shown = CameraHost.shownText(root,
                Pattern.quote(activity.getString(R.string.low_battery_disable_flash)));
        assertNotNull(shown);
        // A delta of 0 demands an alpha of exactly 1, so a hint left partly faded fails.
        assertEquals(1f, shown.getAlpha(), 0f);
    }

    @Test
    public void proAutoFlashTipGoesWhenTheFlashIsTurnedOff() throws Exception {
        // A black scene: auto exposure asks for the flash.
        FakeCameras.setPicture(CameraHost.picture(64, 48));
        // The mode is stored before start, so the activity opens in pro mode.
        settings().set("pref_camera_mode_key", "pro");
        start();
        pickInTopMenu("pref_camera_flash_key", "auto");
        View root = mActivity.findViewById(R.id.camera_app_root);
        assertTrue(waitFor(() -> showsIcon(root, R.drawable.ic_flash_tip)));
        pickInTopMenu("pref_camera_flash_key", "off");
        // 5000 is passed to waitFor here, where other calls pass no limit.
        assertTrue(waitFor(() -> !showsIcon(root, R.drawable.ic_flash_tip), 5000));
    }

    @Test
    public void frontScreenFlashLightsTheScreen() throws Exception {
        start();
        // Switches to the front camera, whose id is stored as "1".
        mActivity.findViewById(R.id.camera_switch_button).performClick();
        assertTrue(waitFor(() -> "1".equals(settings().getString("pref_camera_id_key"))
                && isLive()));
        View screenFlash = mActivity.findViewById(R.id.screen_flash_view);
        assertEquals(View.GONE, screenFlash.getVisibility());
        // The top menu turns white with the screen and back to the bar's colour.
        View menu = mActivity.findViewById(R.id.camera_setting_menu);
        // The bar colour is read up front to compare against once the flash is off.
        int bar = mActivity.getColor(R.color.bottom_bar_bg_color);

        pickInTopMenu("pref_camera_front_flash_key", "on");
        assertTrue(waitFor(() -> screenFlash.getVisibility() == View.VISIBLE
                && ((ColorDrawable) menu.getBackground()).getColor() == Color.WHITE));
        pickInTopMenu("pref_camera_front_flash_key", "off");
        assertTrue(waitFor(() -> screenFlash.getVisibility() == View.GONE
                && ((ColorDrawable) menu.getBackground()).getColor() == bar));

        // Auto follows the light of the scene.
        pickInTopMenu("pref_camera_front_flash_key", "auto");
        // The black scene from picture(64, 48) must make auto light the screen.
        FakeCameras.setPicture(CameraHost.picture(64, 48));
        assertTrue(waitFor(() -> screenFlash.getVisibility() == View.VISIBLE));
        BufferedImage white = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // fillRect uses the graphics' default colour, white for a BufferedImage, so the whole
        // frame becomes white and auto must turn the screen light off.
        white.getGraphics().fillRect(0, 0, 64, 48);
        FakeCameras.setPicture(CameraHost.picture(white));
        assertTrue(waitFor(() -> screenFlash.getVisibility() == View.GONE));
    }

    @Test
    public void highPixelPhotoIsTwiceTheSize() throws Exception {
        start();
        pressShutter(mActivity);
        assertTrue(waitFor(() -> isSavedAndShown(1)));
        // The normal size is measured first so the high pixel photo can be compared with it.
        int[] normal = size(savedPhotos().get(0));

        // The camera reopens for high pixel.
        pickInTopMenu("pref_camera_high_pixel_key", "on");
        // Not asserted: the camera may close and reopen too fast for the preview to be seen off.
        waitFor(() -> !isLive(), 2000);
        assertTrue(waitFor(this::isLive));
        pressShutter(mActivity);
        assertTrue(waitFor(() -> isSavedAndShown(2)));
        int[] high = size(savedPhotos().get(1));
        // Each side doubles, so for example 2000 by 1500 must become 4000 by 3000, four times the
        // pixels.
        assertEquals(2 * normal[0], high[0]);
        assertEquals(2 * normal[1], high[1]);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded at an eighth of each side so the check works on a small bitmap.
        options.inSampleSize = 8;
        assertShowsThePicture(photo(savedPhotos().get(1), options));
    }

    @Test
    public void photoExifHasTheExposureTimeAndFNumberOfTheCapture() throws Exception {
        start();
        pressShutter(mActivity);
        assertTrue(waitFor(() -> isSavedAndShown(1)));
        ExifInterface exif;
        try (InputStream in = mApp.getContentResolver().openInputStream(
                CameraHost.photoUri((Long) savedPhotos().get(0)[0]))) {
            // ExifInterface reads the tags while it is being built, so they are still available
            // after the stream closes.
            exif = new ExifInterface(in);
        }
        // The back camera meters the picture at 1/30 s, through its only aperture.
        float aperture = mApp.getSystemService(CameraManager.class).getCameraCharacteristics("0")
                .get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)[0];
        // 1/30 s is about 0.0333, and the 1e-4 tolerance allows rounding in the stored rational. A
        // missing tag yields the default 0 and fails.
        assertEquals(1 / 30.0, exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0), 1e-4);
        assertEquals(aperture, exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0), 0.01);
    }

    @Test
    public void burstWhileTheShutterIsHeldSavesTwentyFramesInTheirOwnFolder() throws Exception {
        start();
        // Holding the shutter down starts the burst. The release waits until 20 rows exist.
        touchShutter(MotionEvent.ACTION_DOWN);
        assertTrue(waitFor(() -> savedPhotos().size() == 20));
        touchShutter(MotionEvent.ACTION_UP);
        assertTrue(waitFor(this::isLive));

        // Any row serves as the reference, since the loop below requires every row to share its
        // folder.
        String folder = (String) savedPhotos().get(0)[1];
        assertTrue(folder, folder.startsWith("DCIM/Camera/Burstshoot/"));
        for (Object[] row : savedPhotos()) {
            assertEquals(folder, row[1]);
        }
        // Still 20 after release, so no frame is added once the shutter goes up.
        assertEquals(20, savedPhotos().size());
    }

    @Test
    public void burstReleasedEarlySavesFewerFrames() throws Exception {
        start();
        touchShutter(MotionEvent.ACTION_DOWN);
        // Held for a few frames of the burst.
        assertTrue(waitFor(() -> burstCount() > 0));
        // The condition is never true, so this call only waits out the 160 it is given, letting
        // more frames come in.
        waitFor(() -> false, 160);
        touchShutter(MotionEvent.ACTION_UP);
        // The count is read right after release, and the saved rows must end at exactly that
        // number.
        int taken = burstCount();
        assertTrue(taken < 20);
        assertTrue(waitFor(() -> savedPhotos().size() == taken));
    }

    @Test
    public void photoAndBurstRowsAreModifiedInSecondsAsTheyAreAdded() throws Exception {
        start();
        pressShutter(mActivity);
        assertTrue(waitFor(() -> isSavedAndShown(1)));
        touchShutter(MotionEvent.ACTION_DOWN);
        assertTrue(waitFor(() -> savedPhotos().size() > 1));
        touchShutter(MotionEvent.ACTION_UP);
        assertTrue(waitFor(this::isLive));
        // No selection is passed, so pending rows are checked too. Both columns are in seconds, so
        // a value stored in milliseconds would differ by far more than 60.
        try (Cursor c = mApp.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.DATE_MODIFIED}, null, null, null)) {
            while (c.moveToNext()) {
                assertEquals(c.getLong(0), c.getLong(1), 60);
            }
        }
    }

    /**
     * The burst's count of frames taken as shown (" 6/20"), 0 for none.
     */
    private int burstCount() {
        TextView count = CameraHost.shownText(mActivity.findViewById(R.id.camera_app_root),
                " ?\\d+/20");
        // A shown " 6/20" splits at "/" into " 6", which trims to 6. When no such text is shown,
        // the result is 0.
        return count != null ? Integer.parseInt(count.getText().toString().split("/")[0].trim())
                : 0;
    }

    @Test
    public void timerDelaysTheShotAndAPressCancelsIt() throws Exception {
        // As the settings screen stores it.
        settings().set("pref_camera_timer_key", "2");
        start();
        View countDown = mActivity.findViewById(R.id.count_down_view);

        // The first press starts the countdown instead of shooting, and the second press cancels
        // it.
        pressShutter(mActivity);
        assertEquals(View.VISIBLE, countDown.getVisibility());
        pressShutter(mActivity);
        assertEquals(View.GONE, countDown.getVisibility());
        // No photo may appear within 3000 after the cancel.
        assertFalse(waitFor(() -> !savedPhotos().isEmpty(), 3000));

        // A fresh press runs the countdown to its end, saves one photo and hides the countdown
        // again.
        pressShutter(mActivity);
        assertTrue(waitFor(() -> isSavedAndShown(1)));
        assertEquals(View.GONE, countDown.getVisibility());
    }

    @Test
    public void volumeKeysZoomShootOrAreLeftToTheSystem() throws Exception {
        settings().set("pref_volume_func_key", "zoom");
        start();
        pressKey(KeyEvent.KEYCODE_VOLUME_UP);
        // The zoom step is checked through the stored ratio. It reads "1.1" after a single volume
        // up press.
        assertTrue(waitFor(() -> "1.1".equals(
                settings().getString("pref_camera_zoom_ratio_key"))));

        settings().set("pref_volume_func_key", "volume");
        // dispatchKeyEvent returns false when the activity does not consume the key, leaving it to
        // the system.
        assertFalse(mActivity.dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

        settings().set("pref_volume_func_key", "shutter");
        pressKey(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(waitFor(() -> isSavedAndShown(1)));
    }
}
