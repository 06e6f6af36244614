package eco.shift.camera.host;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.concurrent.Executor;

/**
 * Stands in for the camera service's open: a device powers its sensor for a while before it
 * reports onOpened, so the opener's thread goes on meanwhile (the app sets its module then).
 */
@Implements(value = CameraManager.class, minSdk = 35)
public class ShadowSlowCameraManager extends ShadowCameraManager {
    private static final long OPEN_MS = 200;

    @Override
    @Implementation(minSdk = 35)
    protected CameraDevice openCameraDeviceUserAsync(String cameraId,
            CameraDevice.StateCallback callback, Executor executor, int uid, int oomScoreOffset,
            int rotationOverride) {
        Executor slow = command -> executor.execute(() -> {
            try {
                Thread.sleep(OPEN_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            command.run();
        });
        return super.openCameraDeviceUserAsync(cameraId, callback, slow, uid, oomScoreOffset,
                rotationOverride);
    }
}
