package eco.shift.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A square cell of the mode manager (icon above name) that turns with the device orientation.
 */
public class RotateLinearLayout extends LinearLayout {

    public RotateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onOrientationChanged(int orientation) {
        RotateImageView.rotate(this, orientation, true);
    }
}
