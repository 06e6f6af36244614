package eco.shift.camera.host;

import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the camera device's slow-motion request batching behind
 * CameraConstrainedHighSpeedCaptureSessionImpl: a request at an N fps range becomes N/30 requests
 * per 30 fps frame, each marked as part of a high-speed list; the batch is captured by the wrapped
 * stand-in session.
 */
@Implements(className = "android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl",
        minSdk = 28)
public class ShadowFakeHighSpeedSession {
    @Implementation
    protected List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) {
        Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        if (fps == null) {
            throw new IllegalArgumentException("No FPS range set for a high-speed request");
        }
        List<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i < Math.max(1, fps.getUpper() / 30); i++) {
            CaptureRequest copy = ReflectionHelpers.callConstructor(CaptureRequest.class,
                    ClassParameter.from(CaptureRequest.class, request));
            ReflectionHelpers.setField(copy, "mIsPartOfCHSRequestList", true);
            requests.add(copy);
        }
        return requests;
    }
}
