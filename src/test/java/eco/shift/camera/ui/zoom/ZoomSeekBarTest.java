/*
 * Lays out a ZoomSeekBar in wide-angle mode at 100 px wide, drags a finger down it from one tick
 * to another, and collects each ratio reported through onProgressChanged.
 */
package eco.shift.camera.ui.zoom;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import eco.shift.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZoomSeekBarTest {

    /** In wide-angle mode a finger on tick 26 asks for 1x and one on tick 30 for 0.6x. */
    @Test
    public void wideAngleDragGivesTheRatiosOfItsTicks() {
        ZoomSeekBar bar = new ZoomSeekBar(RuntimeEnvironment.getApplication(), null);
        bar.setZoomViewMode(ZoomSeekBar.ZOOM_MODE_WIDE_ANGLE, 10f);
        // The raw 100 used as a width spec has zero mode bits, so it is UNSPECIFIED with size 100;
        // the bar chooses its own height.
        bar.measure(100, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 100, bar.getMeasuredHeight());
        List<Float> ratios = new ArrayList<>();
        bar.setOnZoomBarEventListener(new ZoomSeekBar.OnZoomBarEventListener() {
            @Override
            public void onProgressChanged(float progress) {
                ratios.add(progress);
            }

            @Override
            public void onZoomVisibility(int visibility) {
            }
        });
        // The touch y for tick n is n times this spacing.
        int interval = RuntimeEnvironment.getApplication().getResources()
                .getDimensionPixelSize(R.dimen.zoom_line_interval);
        // x = 10 lies inside the 100 px width; only y picks the tick.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 26 * interval, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 30 * interval, 0));
        // Down and move each report one ratio, so there are two entries; the 0.01 delta allows for
        // float rounding.
        assertEquals(2, ratios.size());
        assertEquals(1f, ratios.get(0), 0.01f);
        assertEquals(0.6f, ratios.get(1), 0.01f);
    }
}
