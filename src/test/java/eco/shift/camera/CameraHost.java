package eco.shift.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import eco.shift.camera.host.FakeCameras;
import eco.shift.camera.host.FakeMediaStore;
import eco.shift.camera.host.ShadowFakeCaptureSession;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part around SHCameraActivity, for the tests and the start: the stand-in cameras and
 * media storage, time passing while the camera streams, and leaving the app.
 */
final class CameraHost {
    private CameraHost() {
    }

    /**
     * Cameras "0", "1" and "2" seeing the picture, an empty media store, and a charged battery
     * (the app turns the flash off on a low one).
     */
    static void install(Application app, File picture) throws IOException {
        FakeCameras.install(app, picture);
        FakeMediaStore.install(app);
        shadowOf(app.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    }

    static ActivityController<SHCameraActivity> start() {
        return Robolectric.buildActivity(SHCameraActivity.class).setup();
    }

    /**
     * Camera, capture and save threads run for real; the main looper's clock keeps pace, and the
     * camera streams a preview frame each step.
     */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs)
            throws InterruptedException {
        for (long waited = 0; waited < timeoutMs; waited += 20) {
            ShadowFakeCaptureSession.tick(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The preview runs: the shutter takes pictures and the blur over the preview is gone.
     */
    static boolean isLive(SHCameraActivity activity) {
        return activity.findViewById(R.id.shutter_button_view).isEnabled()
                && activity.findViewById(R.id.preview_blur).getVisibility() != View.VISIBLE;
    }

    /**
     * The app closes its camera and drops its listeners, as when the user leaves it; the camera
     * singletons live on into the next test. onPause may wait up to 2 s for a capture to finish,
     * so the clock moves on meanwhile.
     */
    static void close(ActivityController<SHCameraActivity> controller)
            throws InterruptedException {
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
        controller.pause().stop().destroy();
        clock.interrupt();
        clock.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
