package eco.shift.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label (the zoom ratios) that stays upright while the phone turns.
 */
public class RotateTextView extends TextView {

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int degree, boolean animation) {
        RotateImageView.rotate(this, degree, animation);
    }
}
