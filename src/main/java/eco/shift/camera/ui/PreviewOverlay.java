package eco.shift.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent view laid over the preview area. It draws nothing; the touch listener CameraAppUI
 * sets on it passes every touch on the preview to the setting menu and the controller, in this
 * view's coordinates.
 */
public class PreviewOverlay extends View {

    public PreviewOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes every gesture that starts here, also one whose down the listener lets pass (as it
     * does once a focus has settled), so the controller gets the rest of it too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
