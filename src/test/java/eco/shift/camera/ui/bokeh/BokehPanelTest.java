package eco.shift.camera.ui.bokeh;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import eco.shift.camera.R;
import eco.shift.camera.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The blur panel of the bokeh mode, in the module layout it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class BokehPanelTest {

    @Test
    public void collapsingWhileItExpandsLeavesTheSeekBarHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        FrameLayout module = new FrameLayout(activity);
        module.setId(R.id.module_layout);
        root.addView(module, new RelativeLayout.LayoutParams(1080, 400));
        activity.setContentView(root);
        BokehPanel panel = new BokehPanel(activity, SettingsManager.instance());
        ShadowLooper.idleMainLooper();

        View icon = activity.findViewById(R.id.bokeh_blur_level_image);
        View bar = activity.findViewById(R.id.bokeh_seekbar);
        // A tap on the preview pauses the panel while it still expands.
        icon.performClick();
        panel.pause();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // And the icon tapped again while the panel collapses expands it once more.
        icon.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        panel.pause();
        icon.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
