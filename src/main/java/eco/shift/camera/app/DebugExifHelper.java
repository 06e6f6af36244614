package eco.shift.camera.app;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.view.ViewStub;
import android.widget.TextView;

import eco.shift.camera.R;
import eco.shift.camera.SHCameraActivity;
import eco.shift.camera.debug.DebugPropertyHelper;
import eco.shift.camera.util.AutoFocusHelper;

/**
 * Debug overlay with the 3A values of the running preview. It is inflated only when the debug
 * EXIF property is set, so normal runs pay nothing.
 */
public class DebugExifHelper {
    private TextView mTextView;

    public DebugExifHelper(SHCameraActivity activity) {
        if (DebugPropertyHelper.isDebugExif()) {
            ViewStub stub = activity.findViewById(R.id.vs_debug_exif);
            if (stub != null) {
                mTextView = stub.inflate().findViewById(R.id.tv_debug_exif);
            }
        }
    }

    /**
     * Called on the camera thread; the text is posted to the view.
     */
    public void onPreviewCaptureCompleted(TotalCaptureResult result) {
        final TextView textView = mTextView;
        if (textView == null || result == null) {
            return;
        }
        Long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        String text = "iso: " + result.get(CaptureResult.SENSOR_SENSITIVITY)
                + "\nexposure: " + (exposure != null ? exposure / 1000 + " us" : null)
                + "\nev: " + result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)
                + "\nae: " + AutoFocusHelper.getAeState(result.get(CaptureResult.CONTROL_AE_STATE))
                + "\naf: " + AutoFocusHelper.getAfState(result.get(CaptureResult.CONTROL_AF_STATE))
                + "\nzoom: " + result.get(CaptureResult.CONTROL_ZOOM_RATIO);
        textView.post(() -> textView.setText(text));
    }

    public void destroy() {
        mTextView = null;
    }
}
