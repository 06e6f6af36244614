package eco.shift.camera.host;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stands in for the time a camera takes to open: on a device an open asked for from a camera
 * thread ends well after the main thread's current work (the activity's onCreate), so its
 * callbacks wait for the main thread to get round to its queue. An open asked for on the main
 * thread itself has nothing to wait for. Later device callbacks, such as onClosed, do not wait,
 * and no report is ever lost: the app's camera thread waits for it.
 */
@Implements(CameraManager.class)
public class ShadowFakeCameraManager extends ShadowCameraManager {
    @Override
    @Implementation(minSdk = 35, maxSdk = 35)
    protected CameraDevice openCameraDeviceUserAsync(String cameraId,
            CameraDevice.StateCallback callback, Executor executor, int uid, int oomScoreOffset,
            int rotationOverride) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid,
                    oomScoreOffset, rotationOverride);
        }
        // Only the open's own result waits; the device keeps this executor for its later
        // callbacks (onClosed), which a camera service sends whatever the main thread does.
        Handler main = new Handler(Looper.getMainLooper());
        AtomicBoolean opening = new AtomicBoolean(true);
        Executor afterMain = command -> {
            if (!opening.get()) {
                executor.execute(command);
                return;
            }
            // Should the main queue be dropped first (Robolectric clears it when a test ends),
            // the report goes out without it.
            AtomicBoolean sent = new AtomicBoolean();
            Runnable report = () -> {
                if (sent.compareAndSet(false, true)) {
                    executor.execute(command);
                }
            };
            main.post(report);
            Thread watch = new Thread(() -> {
                try {
                    while (!sent.get() && main.hasCallbacks(report)) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                report.run();
            }, "CameraServiceReport");
            watch.setDaemon(true);
            watch.start();
        };
        CameraDevice device = super.openCameraDeviceUserAsync(cameraId, callback, afterMain, uid,
                oomScoreOffset, rotationOverride);
        opening.set(false);
        return device;
    }
}
