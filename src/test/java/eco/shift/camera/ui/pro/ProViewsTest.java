/*
 * Builds ArcSeekBar and ManualPanelBackground straight from the application context, without an
 * activity, and lays out and draws each on a native graphics canvas through layOutAndDraw. The
 * tests check that the arc draws with no title list, that a tap on its auto area reaches only the
 * auto callback, and that the background measures to the manual seek bar width whichever
 * constructor built it.
 */
package eco.shift.camera.ui.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import eco.shift.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The views of the pro panel, each built and drawn on its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProViewsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static void layOutAndDraw(View view) {
        // The raw 1080 used as a width spec has zero mode bits, which is UNSPECIFIED with size
        // 1080; the height is also unspecified, so the view picks its own.
        view.measure(1080, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Math.max keeps the height at least 1, so layout and draw still run when the view
        // measures to 0.
        view.layout(0, 0, 1080, Math.max(1, view.getMeasuredHeight()));
        // The bitmap is 200 px tall whatever the view's height; anything drawn below that is
        // clipped.
        view.draw(new Canvas(Bitmap.createBitmap(1080, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theArcDrawsBeforeItHasAList() throws InterruptedException {
        ArcSeekBar arc = new ArcSeekBar(mContext);
        // On a thread of its own, so a draw that never ends fails the test and not the run.
        Thread draw = new Thread(() -> layOutAndDraw(arc));
        // As a daemon, a hung draw thread does not keep the JVM alive once the tests end.
        draw.setDaemon(true);
        draw.start();
        draw.join(10_000);
        assertFalse(draw.isAlive());
    }

    @Test
    public void theArcTellsOfATapOnItsAutoIcon() {
        ArcSeekBar arc = new ArcSeekBar(mContext);
        List<String> events = new ArrayList<>();
        arc.setOnArcSeekBarValueChangedListener(new ArcSeekBar.OnArcSeekBarValueChangedListener() {
            @Override
            public void onArcSeekBarValueChanged(int index) {
                events.add("value " + index);
            }

            @Override
            public void onArcSeekBarResetValueClick() {
                events.add("reset");
            }

            @Override
            public void onArcSeekBarAutoClick() {
                events.add("auto");
            }
        });
        // Four titles with index 0 selected; the auto area is found through getAutoRectF, not
        // through the "auto" title.
        arc.setTitleList(new ArrayList<>(Arrays.asList("auto", "1", "2", "3")), 0);
        layOutAndDraw(arc);
        // Read after layOutAndDraw, once the arc has its size.
        RectF auto = arc.getAutoRectF();
        // Down at 0 ms and up at 10 ms on the same point make a quick tap with no move, which must
        // not also report a value change or a reset.
        arc.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                auto.centerX(), auto.centerY(), 0));
        arc.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP,
                auto.centerX(), auto.centerY(), 0));
        assertEquals(Arrays.asList("auto"), events);
    }

    private void backgroundDrawsAtItsHeight(ManualPanelBackground background) {
        layOutAndDraw(background);
        // The expected height is the dimension rounded to whole pixels.
        assertEquals(Math.round(mContext.getResources().getDimension(R.dimen.manual_seekbar_width)),
                background.getMeasuredHeight());
    }

    @Test
    public void theBackgroundBuiltFromCodeDraws() {
        backgroundDrawsAtItsHeight(new ManualPanelBackground(mContext));
    }

    @Test
    public void theBackgroundBuiltWithAStyleDraws() {
        // Null attributes and style 0 go through the three-argument constructor, which must reach
        // the same height as the one-argument one.
        backgroundDrawsAtItsHeight(new ManualPanelBackground(mContext, null, 0));
    }
}
