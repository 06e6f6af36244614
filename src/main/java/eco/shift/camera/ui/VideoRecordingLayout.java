package eco.shift.camera.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pause/resume button right of the shutter while a video records. BottomBar swaps its icon
 * with setImageResource and handles its click.
 */
public class VideoRecordingLayout extends RotateImageView {

    public VideoRecordingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
