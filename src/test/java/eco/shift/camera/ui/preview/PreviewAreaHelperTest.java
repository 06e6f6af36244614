/*
 * Lays a PreviewOverlay out for four preview sizes on a tall portrait screen and checks the rect
 * PreviewAreaHelper hands back for each, the area it keeps, and the margins it sets on the
 * overlay. The helper comes from instance(), so the area left by one layout call is the one seen
 * afterwards.
 */
package eco.shift.camera.ui.preview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.util.Size;
import android.widget.RelativeLayout;

import eco.shift.camera.ui.PreviewOverlay;
import eco.shift.camera.util.DimensUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A 1080x2400 screen with the 120 px navigation bar: the setting menu takes 2400 - 1920 - 120 =
 * 360 px at the top.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1080dp-h2400dp-port-mdpi")
public class PreviewAreaHelperTest {

    @Test
    public void previewRectForEachRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        PreviewOverlay overlay = new PreviewOverlay(activity, null);
        root.addView(overlay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        DimensUtil.initialize(activity);

        // Width stays 1080 and height follows the ratio: 4:3 gives 1080 * 1440 / 1080 = 1440, so
        // 360 + 1440 = 1800; 16:9 gives 1920 and a bottom of 2280; 1:1 gives 1080 and a bottom of
        // 1440.
        assertEquals(new Rect(0, 360, 1080, 1800), layout(overlay, new Size(1440, 1080)));
        assertEquals(new Rect(0, 360, 1080, 2280), layout(overlay, new Size(1920, 1080)));
        assertEquals(new Rect(0, 360, 1080, 1440), layout(overlay, new Size(1080, 1080)));
        // Full ratio does not fit below the menu and covers the screen.
        assertEquals(new Rect(0, 0, 1080, 2400), layout(overlay, new Size(2400, 1080)));
        // The helper keeps the rect of the latest layout, here the full screen.
        assertEquals(new Rect(0, 0, 1080, 2400), PreviewAreaHelper.instance().getPreviewArea());

        // The overlay lies over the last preview rect, so touches count from the preview's top.
        layout(overlay, new Size(1440, 1080));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
        assertEquals(360, params.topMargin);
        assertEquals(1440, params.height);
    }

    private static Rect layout(PreviewOverlay overlay, Size previewSize) {
        // A one-slot array lets the lambda pass the rect out; it is read right after the call, so
        // if the callback ran later this would return null.
        Rect[] result = new Rect[1];
        PreviewAreaHelper.instance().layoutPreviewOverlay(overlay, previewSize,
                rect -> result[0] = rect);
        return result[0];
    }
}
