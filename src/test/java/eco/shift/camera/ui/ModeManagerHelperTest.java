/*
 * Checks the mode strip's main group through ModeManagerHelper, both by direct calls and by
 * drag-and-drop in ModeManagerView's edit layout. The group lives in SettingsManager, which each
 * test rebuilds. The strip, set up by hand, is rebuilt from it, and stripIds reads the module ids
 * tagged on the strip's row once posted work has run. The expected lists show the default ids 0, 1
 * and 2 followed by the main group, with PRO as 5, BOKEH as 4, PANORAMA as 8 and SUPER_NIGHT as 3.
 */
package eco.shift.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import eco.shift.camera.R;

import eco.shift.camera.module.CameraMode;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.util.DimensUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The mode manager's main group, as the mode strip shows it: the default modes, then at most three
 * modes picked from the "more" grid, in the order the user arranged them.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeManagerHelperTest {
    private final ModeManagerHelper mHelper = ModeManagerHelper.instance();
    private SettingsManager mSettings;
    private ModeSwitcher mStrip;

    @Before
    public void setUp() throws Exception {
        // The singleton would keep the preferences of the previous test's application.
        Field instance = SettingsManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mSettings = SettingsManager.instance();
        mStrip = new ModeSwitcher(RuntimeEnvironment.getApplication(), null);
        // Built in code rather than inflated, so onFinishInflate is called by hand before init,
        // and the strip is given a parent layout.
        mStrip.onFinishInflate();
        new RelativeLayout(RuntimeEnvironment.getApplication()).addView(mStrip);
        mStrip.init(mSettings, null);
        mStrip.resume();
    }

    private List<Integer> stripIds() {
        // Idling first runs the strip rebuilds that the helper's changes posted.
        ShadowLooper.idleMainLooper();
        ViewGroup row = (ViewGroup) mStrip.getChildAt(0);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            ids.add((Integer) row.getChildAt(i).getTag());
        }
        return ids;
    }

    @Test
    public void mainGroupTakesThreeModesThenRefuses() {
        assertEquals(Arrays.asList(0, 1, 2), stripIds());

        assertTrue(mHelper.putMainArrayValue(mSettings, CameraMode.PRO.getModuleId()));
        assertTrue(mHelper.putMainArrayValue(mSettings, CameraMode.BOKEH.getModuleId()));
        // Returns false for a mode already in the group and, once three are in, for any new one.
        assertFalse(mHelper.putMainArrayValue(mSettings, CameraMode.PRO.getModuleId()));
        assertTrue(mHelper.putMainArrayValue(mSettings, CameraMode.PANORAMA.getModuleId()));
        assertFalse(mHelper.putMainArrayValue(mSettings, CameraMode.SUPER_NIGHT.getModuleId()));
        assertEquals(Arrays.asList(0, 1, 2, 5, 4, 8), stripIds());
        assertFalse(mHelper.getMoreArrayList(mSettings).contains(CameraMode.PRO));

        // A full group takes a dropped mode in place of the one under it.
        mHelper.putMainArrayValue(mSettings, 1, CameraMode.SUPER_NIGHT.getModuleId());
        assertEquals(Arrays.asList(0, 1, 2, 5, 3, 8), stripIds());
        assertTrue(mHelper.getMoreArrayList(mSettings).contains(CameraMode.BOKEH));

        mHelper.clearMainData(mSettings);
        assertEquals(Arrays.asList(0, 1, 2), stripIds());
        // Clearing leaves three empty cells, not an empty list.
        assertEquals(Arrays.asList(null, null, null), mHelper.getMainArrayList(mSettings));
    }

    @Test
    public void swapAndRemoveReorderTheStrip() {
        mHelper.putMainArrayValue(mSettings, CameraMode.PRO.getModuleId());
        mHelper.putMainArrayValue(mSettings, CameraMode.BOKEH.getModuleId());
        mHelper.putMainArrayValue(mSettings, CameraMode.PANORAMA.getModuleId());

        mHelper.swap(mSettings, 0, 2);
        assertEquals(Arrays.asList(CameraMode.PANORAMA, CameraMode.BOKEH, CameraMode.PRO),
                mHelper.getMainArrayList(mSettings));
        // The third cell is empty after a removal; swapping with it changes nothing.
        mHelper.removeMainArrayValue(mSettings, CameraMode.BOKEH.getModuleId());
        mHelper.swap(mSettings, 1, 2);
        // After removing BOKEH the strip shows PANORAMA and PRO, ids 8 and 5.
        assertEquals(Arrays.asList(0, 1, 2, 8, 5), stripIds());
    }

    /**
     * The mode manager in edit mode, on the screen, with PRO, BOKEH and PANORAMA in its full main
     * group.
     */
    private ModeManagerView editingManager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // DimensUtil is initialised before the view is built.
        DimensUtil.initialize(activity);
        ModeManagerView manager = new ModeManagerView(activity, null);
        manager.onFinishInflate();
        manager.init(mSettings);
        activity.setContentView(manager);
        mHelper.putMainArrayValue(mSettings, CameraMode.PRO.getModuleId());
        mHelper.putMainArrayValue(mSettings, CameraMode.BOKEH.getModuleId());
        mHelper.putMainArrayValue(mSettings, CameraMode.PANORAMA.getModuleId());
        // Runs after the three puts, so the view's main and more lists show the full group.
        manager.initMainAndMoreNewData();
        manager.setEditLayout();
        // Idling lays out the RecyclerViews, so getChildAt returns cells.
        ShadowLooper.idleMainLooper();
        return manager;
    }

    private static void drag(View view, int action, View item, float x, float y) {
        // The dragged cell travels as local state, which the drop handlers read, and the looper is
        // idled so their posted updates run.
        view.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setLocalState(item).build());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dropOnAMainCellFromTheMoreGridTakesThatCell() {
        ModeManagerView manager = editingManager();
        RecyclerView more = manager.findViewById(R.id.recycler_view_more);
        RecyclerView main = manager.findViewById(R.id.recycler_view_main);
        // The first cell of the more grid is SUPER_NIGHT and the second main cell is BOKEH.
        View night = more.getChildAt(0);
        View bokeh = main.getChildAt(1);
        drag(manager, DragEvent.ACTION_DRAG_STARTED, night, 0, 0);
        drag(more, DragEvent.ACTION_DRAG_LOCATION, night, night.getX() + 5, night.getY() + 5);
        // Dropped at the top of the second main cell, above the more grid's first row.
        drag(main, DragEvent.ACTION_DROP, night, bokeh.getX() + 5, bokeh.getY() + 2);
        // Same outcome as replacing index 1 directly: 5, 3, 8.
        assertEquals(Arrays.asList(0, 1, 2, 5, 3, 8), stripIds());
    }

    @Test
    public void dragReleasedOutsideShowsTheCellAndForgetsItsStart() {
        ModeManagerView manager = editingManager();
        RecyclerView main = manager.findViewById(R.id.recycler_view_main);
        View pro = main.getChildAt(0);
        drag(manager, DragEvent.ACTION_DRAG_STARTED, pro, 0, 0);
        drag(main, DragEvent.ACTION_DRAG_LOCATION, pro, pro.getX() + 5, pro.getY() + 5);
        // Released where nothing takes the drop: only the end arrives.
        drag(manager, DragEvent.ACTION_DRAG_ENDED, pro, 0, 0);
        // The cell is visible again after an end with no drop.
        assertEquals(View.VISIBLE, main.getChildAt(0).getVisibility());

        // The next drag, from the second cell onto the third, swaps those two.
        View bokeh = main.getChildAt(1);
        View pano = main.getChildAt(2);
        drag(manager, DragEvent.ACTION_DRAG_STARTED, bokeh, 0, 0);
        drag(main, DragEvent.ACTION_DRAG_LOCATION, bokeh, bokeh.getX() + 5, bokeh.getY() + 5);
        drag(main, DragEvent.ACTION_DROP, bokeh, pano.getX() + 5, pano.getY() + 5);
        // Only the second and third cells swap, giving 5, 8, 4, so the earlier drag's starting
        // cell was not reused.
        assertEquals(Arrays.asList(0, 1, 2, 5, 8, 4), stripIds());
    }
}
