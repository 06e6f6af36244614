/*
 * Holds the parameters for one request to grab a preview frame as a Bitmap: its type, sample size,
 * orientation, mirroring and the callback that receives the result.
 */
package eco.shift.camera.ui.preview;

import android.graphics.Bitmap;

import eco.shift.camera.util.Callback;

public class PreviewCaptureRequest {
    public static final int TYPE_PREVIEW = 0;
    public static final int TYPE_PREVIEW_BLUR = 1;

    public int requestType;
    public int inSampleSize;
    /**
     * Orientation starts at 0 and mirroring starts on, until the setters below change them.
     */
    public int orientation = 0;
    public boolean mirror = true;
    public Callback<Bitmap> callback;

    public PreviewCaptureRequest(int requestType, int inSampleSize, Callback<Bitmap> callback) {
        this.requestType = requestType;
        this.inSampleSize = inSampleSize;
        this.callback = callback;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}
