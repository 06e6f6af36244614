package eco.shift.camera.host;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.concurrent.Executor;

/**
 * Stands in for the camera service behind CameraManager (Robolectric's camera manager shadow):
 * as on a device, the camera reports itself opened a moment after the open request, not at
 * once. The app relies on that, as it opens the camera before it sets up the mode's module.
 */
@Implements(CameraManager.class)
public class ShadowFakeCameraManager extends ShadowCameraManager {
    private static final long OPEN_DELAY_MS = 30;

    private Handler mService;

    @Override
    @Implementation(minSdk = 35, maxSdk = 35)
    protected CameraDevice openCameraDeviceUserAsync(String cameraId,
            CameraDevice.StateCallback callback, Executor executor, int uid, int oomScoreOffset,
            int rotationOverride) {
        if (mService == null) {
            HandlerThread thread = new HandlerThread("CameraService");
            thread.start();
            mService = new Handler(thread.getLooper());
        }
        long openedAt = SystemClock.uptimeMillis() + OPEN_DELAY_MS;
        CameraDevice.StateCallback openedLater = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                mService.postAtTime(() -> executor.execute(() -> callback.onOpened(camera)),
                        openedAt);
            }

            @Override
            public void onClosed(CameraDevice camera) {
                callback.onClosed(camera);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                callback.onDisconnected(camera);
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                callback.onError(camera, error);
            }
        };
        return super.openCameraDeviceUserAsync(cameraId, openedLater, executor, uid,
                oomScoreOffset, rotationOverride);
    }
}
