package eco.shift.camera.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The snapshot button left of the shutter while a video records; BottomBar handles its click.
 */
public class VideoCaptureLayout extends RotateImageView {

    public VideoCaptureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
