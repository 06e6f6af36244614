/*
 * Sessions are built by reflection without configuring any stream: only the state callback,
 * session type and executor are read from the SessionConfiguration, so its output configurations
 * are ignored.
 */
package eco.shift.camera.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.SessionConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the camera device's session handling behind CameraDeviceImpl: a session
 * configuration gives a session (a constrained high-speed one for SESSION_HIGH_SPEED), and a new
 * session or closing the device closes the previous session, as on a device.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", minSdk = 28)
public class ShadowFakeCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDeviceImpl mDevice;

    private CameraCaptureSession mSession;

    @Override
    @Implementation
    protected void createCaptureSession(SessionConfiguration config)
            throws CameraAccessException {
        checkIfCameraClosedOrInError();
        closeSession();
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback",
                config.getStateCallback());
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", mDevice);
        mSession = session;
        CameraCaptureSession configured = session;
        if (config.getSessionType() == SessionConfiguration.SESSION_HIGH_SPEED) {
            configured = Shadow.newInstanceOf(CameraConstrainedHighSpeedCaptureSessionImpl.class);
            ReflectionHelpers.setField(configured, "mSessionImpl", session);
        }
        CameraCaptureSession result = configured;
        // Every session reports onConfigured, unlike CameraDeviceImpl, which reports
        // onConfigureFailed when the outputs cannot be configured.
        config.getExecutor().execute(() -> config.getStateCallback().onConfigured(result));
    }

    @Override
    @Implementation
    protected void close() {
        closeSession();
        super.close();
    }

    private void closeSession() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }
}
