package eco.shift.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An icon that stays upright while the phone turns: the screen is fixed in portrait, so the view
 * rotates against the device orientation.
 */
public class RotateImageView extends ImageView {
    /**
     * Milliseconds for a quarter turn and for the enable fade.
     */
    static final int ANIMATION_DURATION = 200;
    /**
     * Alpha of a view disabled with its state shown.
     */
    static final float DISABLED_ALPHA = 0.4f;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int degree, boolean animation) {
        rotate(this, degree, animation);
    }

    /**
     * animation true shows a disabled view dimmed (faded over 200 ms); false only blocks clicks and
     * keeps it opaque, as during a capture.
     */
    public void setEnabled(boolean enabled, boolean animation) {
        setEnabled(enabled);
        float alpha = (enabled || !animation) ? 1f : DISABLED_ALPHA;
        // Through the animator either way, so a fade still running cannot undo an instant change.
        animate().alpha(alpha).setDuration(animation ? ANIMATION_DURATION : 0).start();
    }

    /**
     * Turns view to -degree along the shorter way, so 0 to 270 turns a quarter back, not three
     * quarters forward. Shared by the other rotating views of this package.
     */
    static void rotate(View view, int degree, boolean animation) {
        float current = view.getRotation();
        float delta = ((-degree - current) % 360 + 540) % 360 - 180;
        float target = current + delta;
        if (animation) {
            view.animate().rotation(target).setDuration(ANIMATION_DURATION).start();
        } else {
            view.setRotation(target);
        }
    }
}
