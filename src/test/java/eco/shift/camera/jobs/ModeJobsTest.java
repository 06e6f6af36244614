package eco.shift.camera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static eco.shift.camera.CameraHost.photoUri;
import static eco.shift.camera.CameraHost.touch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import eco.shift.camera.CameraHost;
import eco.shift.camera.CameraTestBase;
import eco.shift.camera.R;
import eco.shift.camera.host.FakeCameras;
import eco.shift.camera.host.FakeMediaStore;
import eco.shift.camera.module.CameraMode;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.ui.pro.ManualItem;
import eco.shift.camera.ui.settings.CameraSettingMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The modes beyond photo as a user reaches them: from the mode strip and its "more" grid, on the
 * stand-in cameras seeing a mid-grey picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModeJobsTest extends CameraTestBase {
    private static final int GREY = 0x60;

    @Before
    @Override
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        FakeCameras.install(mApp, picture(GREY, GREY));
        FakeMediaStore.install(mApp);
        CameraHost.grant(mApp);
        // The settings live on between tests: each starts in photo, pro high pixel off, with
        // super night put on the strip after the defaults (more, photo, video).
        SettingsManager settings = SettingsManager.instance();
        settings.set("pref_camera_mode_key", "photomodule");
        settings.set("pref_camera_pro_high_pixel_key", "off");
        settings.set("main_mode_management_text", "[0,1,2,3]");
        launch(null);
        assertTrue(waitFor(this::isLive) || failWith());
    }

    private boolean failWith() {
        throw new AssertionError("shutter " + mActivity.findViewById(R.id.shutter_button_view).isEnabled()
                + " blur " + mActivity.findViewById(R.id.preview_blur).getVisibility() + " mode " + storedMode());
    }

    /** A 400x300 picture, its left half one grey and its right half another. */
    private static File picture(int left, int right) throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, (x < 200 ? left : right) * 0x010101);
            }
        }
        return CameraHost.picture(image);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return CameraHost.waitFor(condition, 20_000);
    }

    private String storedMode() {
        return SettingsManager.instance().getString("pref_camera_mode_key");
    }

    /** The label of a mode in the strip. */
    private View stripItem(CameraMode mode) {
        ViewGroup strip = mActivity.findViewById(R.id.mode_switch_view);
        List<View> found = new ArrayList<>();
        collect(strip, v -> Integer.valueOf(mode.getModuleId()).equals(v.getTag()), found);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static void collect(View view, java.util.function.Predicate<View> match,
            List<View> found) {
        if (match.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), match, found);
            }
        }
    }

    /** Opens "more" from the strip and taps the mode in its grid; waits for the live preview. */
    private void pickMore(CameraMode mode) throws InterruptedException {
        touch(stripItem(CameraMode.MORE), MotionEvent.ACTION_DOWN);
        View grid = mActivity.findViewById(R.id.recycler_view_more);
        List<View> cell = new ArrayList<>();
        assertTrue(waitFor(() -> {
            cell.clear();
            if (grid.isShown()) {
                collect(grid, v -> v.getId() == R.id.ll_mode_manager
                        && mode == v.getTag(R.id.ll_mode_manager), cell);
            }
            return cell.size() == 1;
        }));
        cell.get(0).performClick();
        assertTrue(waitFor(() -> mode.getModuleName().equals(storedMode()) && isLive()));
    }

    /** Photos written to the gallery, not the pending rows of quick thumbnails. */
    private List<Long> savedPhotos() {
        return CameraHost.savedPhotos(mApp, MediaStore.MediaColumns.IS_PENDING + " = 0");
    }

    /** Shoots and returns the saved photo once the preview is back. */
    private Bitmap shoot() throws Exception {
        Bitmap photo = BitmapFactory.decodeStream(openShot());
        assertNotNull(photo);
        return photo;
    }

    private InputStream openShot() throws Exception {
        int before = savedPhotos().size();
        CameraHost.pressShutter(mActivity);
        assertTrue(waitFor(() -> savedPhotos().size() == before + 1 && isLive()
                && CameraHost.written(mApp, photoUri(savedPhotos().get(before)))));
        return mApp.getContentResolver().openInputStream(photoUri(savedPhotos().get(before)));
    }

    /** Taps the item of the top setting menu. */
    private void tapTopMenu(String key) {
        List<View> found = new ArrayList<>();
        collect(mActivity.getWindow().getDecorView(), v -> v instanceof CameraSettingMenuItem
                && key.equals(((CameraSettingMenuItem) v).getKey()) && v.isShown(), found);
        assertEquals(1, found.size());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int centreGrey(Bitmap photo) {
        return Color.green(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
    }

    private ManualItem manualItem(String key) {
        List<View> found = new ArrayList<>();
        collect(mActivity.findViewById(R.id.manual_item_layout),
                v -> v instanceof ManualItem && key.equals(((ManualItem) v).getKey()), found);
        assertEquals(1, found.size());
        return (ManualItem) found.get(0);
    }

    /**
     * Taps the item and drags its arc right: one step when far is false, else to the end. Then
     * taps the item again to put the arc away.
     */
    private void setManual(String key, boolean far) {
        ManualItem item = manualItem(key);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View arc = mActivity.findViewById(R.id.arc_seek_bar);
        assertTrue(arc.isShown());
        // The screen draws the arc before a finger reaches it; the arc takes its radius there.
        arc.draw(new Canvas(Bitmap.createBitmap(arc.getWidth(), arc.getHeight(),
                Bitmap.Config.ARGB_8888)));
        String before = item.getValue();
        long now = SystemClock.uptimeMillis();
        float y = arc.getHeight() / 2f;
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, y, 0));
        float x = 0f;
        while (before.equals(item.getValue()) && x < 10_000f) {
            x += far ? 10_000f : 1f;
            arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!item.isAuto());
    }

    @Test
    public void proModeShootsWithManualExposureUntilAllAuto() throws Exception {
        pickMore(CameraMode.PRO);
        // EV at its top makes the photo brighter.
        setManual("key_camera_manual_ev", true);
        assertTrue(centreGrey(shoot()) > GREY + 40);
        // The highest ISO at the shortest shutter time darkens it.
        setManual("key_camera_manual_iso", true);
        setManual("key_camera_manual_shutter", false);
        assertTrue(centreGrey(shoot()) < GREY / 2);
        // All-auto takes the metered exposure again.
        mActivity.findViewById(R.id.manual_all_auto).performClick();
        assertTrue(manualItem("key_camera_manual_iso").isAuto());
        assertEquals(GREY, centreGrey(shoot()), 12);
    }

    /** How much redder than blue the photo is a quarter in from its left. */
    private static int warmth(Bitmap photo) {
        int pixel = photo.getPixel(photo.getWidth() / 4, photo.getHeight() / 2);
        return Color.red(pixel) - Color.blue(pixel);
    }

    @Test
    public void proModeWhiteBalanceTintsAndManualFocusBlursThePhoto() throws Exception {
        // The stand-in scene, two greys side by side, is lit at 5000 K and sits 1 m away.
        FakeCameras.setPicture(picture(0x40, 0xc0));
        pickMore(CameraMode.PRO);
        Bitmap auto = shoot();
        // The warmest white balance, and the focus one step from auto: the nearest distance.
        setManual("key_camera_manual_wb", true);
        setManual("key_camera_manual_af", false);
        Bitmap manual = shoot();
        assertTrue(warmth(auto) + " vs " + warmth(manual), Math.abs(warmth(auto)) < 8
                && warmth(manual) > 40);
        assertTrue(edge(auto, 40) + " vs " + edge(manual, 40),
                edge(auto, 40) > 100 && edge(manual, 40) < edge(auto, 40) / 2);
    }

    @Test
    public void proHighPixelSavesTheFullSensorResolution() throws Exception {
        pickMore(CameraMode.PRO);
        tapTopMenu("pref_camera_pro_high_pixel_key");
        assertEquals("on", SettingsManager.instance().getString("pref_camera_pro_high_pixel_key"));
        assertTrue(waitFor(this::isLive));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        try (InputStream in = openShot()) {
            BitmapFactory.decodeStream(in, null, size);
        }
        // The stand-in's quad-bayer sensor: 8000x6000, however the JPEG is turned.
        assertEquals(48_000_000, size.outWidth * size.outHeight);
    }

    @Test
    public void superNightFusesItsFramesIntoOnePhoto() throws Exception {
        touch(stripItem(CameraMode.SUPER_NIGHT), MotionEvent.ACTION_DOWN);
        assertTrue(waitFor(() -> "super_night".equals(storedMode()) && isLive()));
        // The shutter comes back only once the fused photo is saved: one photo of one frame per
        // EV of the tuning (0, 0, 0, 0, -3, -6 in sixths), which the stand-in refiner averages.
        double evs = (4 + Math.pow(2, -0.5) + 0.5) / 6;
        assertEquals(GREY * evs, centreGrey(shoot()), 6);
        assertEquals(1, savedPhotos().size());
    }

    /** Taps the blur icon, then drags the seek bar it opens to its left or right end. */
    private void setBlurLevel(boolean top) throws InterruptedException {
        mActivity.findViewById(R.id.bokeh_blur_level_image).performClick();
        View bar = mActivity.findViewById(R.id.bokeh_seekbar);
        assertTrue(waitFor(bar::isShown));
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        float x = top ? bar.getWidth() : 0f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The step in green across the photo's middle between points dx left and right of it. */
    private static int edge(Bitmap photo, int dx) {
        int x = photo.getWidth() / 2;
        int y = photo.getHeight() / 2;
        return Math.abs(Color.green(photo.getPixel(x + dx, y))
                - Color.green(photo.getPixel(x - dx, y)));
    }

    @Test
    public void bokehBlursThePhotoByTheLevelOfItsPanel() throws Exception {
        // A dark half beside a light one: the blur shows as a softer edge between them.
        FakeCameras.setPicture(picture(0x20, 0xe0));
        pickMore(CameraMode.BOKEH);
        setBlurLevel(false);
        assertEquals(0, SettingsManager.instance().getInt("key_camera_bokeh_blur_level"));
        int sharp = edge(shoot(), 4);
        setBlurLevel(true);
        assertEquals(75, SettingsManager.instance().getInt("key_camera_bokeh_blur_level"));
        int soft = edge(shoot(), 4);
        assertTrue(sharp + " vs " + soft, sharp > 150 && soft < sharp / 2);
    }

    /** A finger drawn across the strip from its middle, by dx. */
    private void swipeStrip(float dx) {
        View strip = mActivity.findViewById(R.id.mode_switch_view);
        long now = SystemClock.uptimeMillis();
        float x = strip.getWidth() / 2f;
        float y = strip.getHeight() / 2f;
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            strip.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10,
                    MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP,
                x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theModeStripSwitchesModesByTapAndOpensMoreBySwipe() throws Exception {
        assertEquals("photomodule", storedMode());
        // A tap on a label of the strip brings its mode.
        touch(stripItem(CameraMode.SUPER_NIGHT), MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP);
        assertTrue(waitFor(() -> "super_night".equals(storedMode()) && isLive()));
        touch(stripItem(CameraMode.PHOTO), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertTrue(waitFor(() -> "photomodule".equals(storedMode()) && isLive()));
        // A swipe to the right from photo reaches "more", the first item: the mode manager opens.
        swipeStrip(200);
        assertTrue(waitFor(() -> mActivity.findViewById(R.id.recycler_view_more).isShown()));
        assertEquals("photomodule", storedMode());
        // Back closes it on the stored mode.
        mActivity.onBackPressed();
        assertTrue(waitFor(() -> !mActivity.findViewById(R.id.recycler_view_more).isShown()
                && isLive()));
    }
}
