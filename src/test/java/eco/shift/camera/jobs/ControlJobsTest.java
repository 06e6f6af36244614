package eco.shift.camera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CaptureRequest;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import eco.shift.camera.R;
import eco.shift.camera.SHCameraActivity;
import eco.shift.camera.host.FakeCameras;
import eco.shift.camera.host.FakeMediaStore;
import eco.shift.camera.host.ShadowFakeCaptureSession;
import eco.shift.camera.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Camera controls as a user works them in the running app: the mode manager, the front/back
 * switch, zoom and touch focus/exposure.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlJobsTest {
    private ActivityController<SHCameraActivity> mController;
    private SHCameraActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picture = File.createTempFile("picture", ".png");
        picture.deleteOnExit();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        FakeCameras.install(app, picture);
        FakeMediaStore.install(app);
        shadowOf(app.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        mController = Robolectric.buildActivity(SHCameraActivity.class).setup();
        mActivity = mController.get();
        assertTrue(waitFor(this::isLive));
    }

    /**
     * As CameraHost.close: onPause may wait for a capture, so the clock moves on meanwhile.
     */
    @After
    public void tearDown() throws InterruptedException {
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                SystemClock.sleep(100);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.start();
        mController.pause().stop().destroy();
        clock.interrupt();
        clock.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As CameraHost.waitFor: the camera streams a frame and the main clock moves each step.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long waited = 0; waited < 20_000; waited += 20) {
            ShadowFakeCaptureSession.tick(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private boolean isLive() {
        return mActivity.findViewById(R.id.shutter_button_view).isEnabled()
                && mActivity.findViewById(R.id.preview_blur).getVisibility() != View.VISIBLE;
    }

    private boolean isLiveOn(String cameraId) {
        return isLive() && cameraId.equals(ShadowFakeCaptureSession.streamingCameraId());
    }

    private static String setting(String key) {
        return SettingsManager.instance().getString(key);
    }

    private static Float previewZoom() {
        CaptureRequest request = ShadowFakeCaptureSession.repeatingRequest();
        return request == null ? null : request.get(CaptureRequest.CONTROL_ZOOM_RATIO);
    }

    private void click(int id) {
        assertTrue(mActivity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchButtonTogglesFrontAndBackCamera() throws Exception {
        assertTrue(waitFor(() -> isLiveOn("0")));
        click(R.id.camera_switch_button);
        assertTrue(waitFor(() -> isLiveOn("1")));
        assertEquals("1", setting("pref_camera_id_key"));
        click(R.id.camera_switch_button);
        assertTrue(waitFor(() -> isLiveOn("0")));
        assertEquals("0", setting("pref_camera_id_key"));
    }

    @Test
    public void zoomButtonsZoomTheBackCameraAndOpenTheWideOne() throws Exception {
        click(R.id.unselect_text_zoom2);
        assertTrue(waitFor(() -> isLiveOn("0") && Float.valueOf(2f).equals(previewZoom())));
        assertEquals("2.0", setting("pref_camera_zoom_ratio_key"));

        click(R.id.unselect_text_zoom6);
        assertTrue(waitFor(() -> isLiveOn("2")));
        assertEquals("0.6", setting("pref_camera_zoom_ratio_key"));

        click(R.id.unselect_text_zoom1);
        assertTrue(waitFor(() -> isLiveOn("0") && Float.valueOf(1f).equals(previewZoom())));
        assertEquals("1.0", setting("pref_camera_zoom_ratio_key"));
    }
}
