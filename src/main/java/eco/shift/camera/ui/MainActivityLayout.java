package eco.shift.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the camera screen. A RelativeLayout, because the hints, the recording time, the burst
 * counter, the review layout and the panorama view are added to it with RelativeLayout params.
 */
public class MainActivityLayout extends RelativeLayout {

    public MainActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
