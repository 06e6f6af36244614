package eco.shift.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view laid over the preview area. It draws nothing; the touch listener CameraAppUI
 * sets on it passes every touch on the preview to the setting menu and the controller.
 */
public class PreviewOverlay extends View {

    public PreviewOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
