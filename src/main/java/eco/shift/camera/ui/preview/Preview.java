package eco.shift.camera.ui.preview;

import android.graphics.Rect;
import android.util.Size;
import android.view.Surface;

/**
 * The live preview CameraAppUI drives: NormalGLPreview for every mode but bokeh, BokehGLPreview
 * for bokeh.
 */
public interface Preview {
    /**
     * Called on the camera thread before the session is built, with the size the camera streams.
     */
    void setPreviewSize(Size previewSize);

    /**
     * The on-screen rect from PreviewAreaHelper that the frames are drawn into.
     */
    void setPreviewArea(Rect rect);

    /**
     * The bitmap comes back through the request's callback, null when nothing can be read.
     */
    void capturePreview(PreviewCaptureRequest captureRequest);

    /**
     * Shows this preview's view and hides the other one, once the new preview runs.
     */
    void changePreviewSurface();

    /**
     * The Surface the camera streams the preview into, or null when frames come another way.
     */
    Surface getPreviewSurface();

    void resume();

    void pause();

    void release();

    /**
     * Timestamp of the first frame of a new session; older frames are not shown.
     */
    void setFirstAvailableTimestamp(long timestamp);

    void releasePreviewGL();
}
