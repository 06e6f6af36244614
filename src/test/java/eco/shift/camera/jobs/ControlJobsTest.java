package eco.shift.camera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import eco.shift.camera.CameraHost;
import eco.shift.camera.CameraTestBase;
import eco.shift.camera.R;
import eco.shift.camera.app.ZoomManager;
import eco.shift.camera.host.FakeCameras;
import eco.shift.camera.host.ShadowFakeCaptureSession;
import eco.shift.camera.module.CameraMode;
import eco.shift.camera.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Camera controls as a user works them in the running app: the mode manager, the front/back
 * switch, zoom and touch focus/exposure. The screen is a phone's, taller than 16:9 with room for
 * the setting menu, as the app lays the preview out for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-port-mdpi")
public class ControlJobsTest extends CameraTestBase {
    @Before
    @Override
    public void setUp() throws Exception {
        setUp(CameraHost.picture(400, 300));
        launch(null);
        assertTrue(waitFor(this::isLive));
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return CameraHost.waitFor(condition, 20_000);
    }

    private boolean isLiveOn(String cameraId) {
        return isLive() && cameraId.equals(ShadowFakeCaptureSession.streamingCameraId());
    }

    private static String setting(String key) {
        return SettingsManager.instance().getString(key);
    }

    private static Float previewZoom() {
        return preview(CaptureRequest.CONTROL_ZOOM_RATIO);
    }

    private void click(int id) {
        assertTrue(mActivity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One touch event on the view; each point is x, y of a finger. The main clock and the wall
     * clock (zoom steps are timed by it) then move on.
     */
    private static void touch(View view, int action, long downTime, long advanceMs,
            float... points) throws InterruptedException {
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMs));
        Thread.sleep(advanceMs);
    }

    /**
     * A finger goes down at the first point, moves through the others and lifts.
     */
    private static void drag(View view, float... points) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, 20, points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, down, 40, points[i], points[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, down, 20, points[points.length - 2],
                points[points.length - 1]);
    }

    private View preview() {
        return mActivity.findViewById(R.id.preview_overlay);
    }

    private View ring() {
        return mActivity.findViewById(R.id.focus_ring);
    }

    private static <T> T preview(CaptureRequest.Key<T> key) {
        CaptureRequest request = ShadowFakeCaptureSession.repeatingRequest();
        return request == null ? null : request.get(key);
    }

    /**
     * Centre of the one touch focus and metering region; null for none.
     */
    private static Point metered(CaptureRequest.Key<MeteringRectangle[]> key) {
        MeteringRectangle[] regions = preview(key);
        return regions == null || regions.length != 1 || regions[0].getMeteringWeight() == 0
                ? null : new Point(regions[0].getRect().centerX(), regions[0].getRect().centerY());
    }

    @Test
    public void switchButtonTogglesFrontAndBackCamera() throws Exception {
        assertTrue(waitFor(() -> isLiveOn("0")));
        click(R.id.camera_switch_button);
        assertTrue(waitFor(() -> isLiveOn("1")));
        assertEquals("1", setting("pref_camera_id_key"));
        click(R.id.camera_switch_button);
        assertTrue(waitFor(() -> isLiveOn("0")));
        assertEquals("0", setting("pref_camera_id_key"));
    }

    @Test
    public void zoomButtonsZoomTheBackCameraAndOpenTheWideOne() throws Exception {
        click(R.id.unselect_text_zoom2);
        assertTrue(waitFor(() -> isLiveOn("0") && Float.valueOf(2f).equals(previewZoom())));
        assertEquals("2.0", setting("pref_camera_zoom_ratio_key"));

        click(R.id.unselect_text_zoom6);
        assertTrue(waitFor(() -> isLiveOn("2")));
        assertEquals("0.6", setting("pref_camera_zoom_ratio_key"));

        click(R.id.unselect_text_zoom1);
        assertTrue(waitFor(() -> isLiveOn("0") && Float.valueOf(1f).equals(previewZoom())));
        assertEquals("1.0", setting("pref_camera_zoom_ratio_key"));
    }

    @Test
    public void zoomButtonsLayOutForAZoomRangeUnderOneStep() {
        // A camera that zooms from 1x to only 1.5x.
        ZoomManager zoom = new ZoomManager(mActivity);
        zoom.setupZoom(1f, 1.5f, "0", null);
        zoom.reset();
        assertEquals(View.VISIBLE,
                mActivity.findViewById(R.id.unselect_text_zoom1).getVisibility());
    }

    @Test
    public void pinchZoomsInStepByStep() throws Exception {
        View view = preview();
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Fingers wider apart than the platform's least scaling span.
        touch(view, MotionEvent.ACTION_DOWN, down, 20, 60, y);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                down, 40, 60, y, 300, y);
        for (int spread = 1; spread <= 6; spread++) {
            touch(view, MotionEvent.ACTION_MOVE, down, 40, 60 - 10 * spread, y,
                    300 + 10 * spread, y);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                down, 20, 0, y, 360, y);
        touch(view, MotionEvent.ACTION_UP, down, 20, 0, y);
        assertTrue(waitFor(() -> previewZoom() != null && previewZoom() > 1f));
        float zoom = previewZoom();
        // At most one 0.1 step per move.
        assertTrue(zoom <= 1.6f);
        assertEquals(String.valueOf(zoom), setting("pref_camera_zoom_ratio_key"));
    }

    @Test
    public void turntableZoomsOneStepPerSixPixels() throws Exception {
        // A long press on a zoom button brings up the turntable.
        assertTrue(mActivity.findViewById(R.id.unselect_text_zoom1).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        View turntable = mActivity.findViewById(R.id.zoom_bar_view);
        assertEquals(View.VISIBLE, turntable.getVisibility());
        drag(turntable, 50, 10, 56, 10, 62, 10, 68, 10);
        assertTrue(waitFor(() -> Float.valueOf(1.3f).equals(previewZoom())));
        assertEquals("1.3", setting("pref_camera_zoom_ratio_key"));
        drag(turntable, 50, 10, 44, 10);
        assertTrue(waitFor(() -> Float.valueOf(1.2f).equals(previewZoom())));
    }

    @Test
    public void tapFocusesAndMetersThereThenReturnsToContinuousFocus() throws Exception {
        View screen = mActivity.getWindow().getDecorView();
        View bar = mActivity.findViewById(R.id.bottom_bar);
        drag(screen, 5, bar.getBottom() - 5);
        assertFalse(CameraHost.waitFor(() -> metered(CaptureRequest.CONTROL_AF_REGIONS) != null
                || ring().isShown(), 1000));

        // The back sensor (4000 x 3000) is turned by 90 degrees: a quarter into the preview from
        // its top left is a quarter into the sensor from its bottom left.
        int[] at = new int[2];
        preview().getLocationInWindow(at);
        for (int quarter = 1; quarter <= 3; quarter += 2) {
            int x = at[0] + preview().getWidth() * quarter / 4;
            int y = at[1] + preview().getHeight() * quarter / 4;
            Point sensor = new Point(1000 * quarter, 3000 - 750 * quarter);
            drag(screen, x, y);
            assertTrue(waitFor(() -> Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_AUTO)
                    .equals(preview(CaptureRequest.CONTROL_AF_MODE))));
            assertEquals(sensor, metered(CaptureRequest.CONTROL_AF_REGIONS));
            assertEquals(sensor, metered(CaptureRequest.CONTROL_AE_REGIONS));
            assertEquals(y, drawn(ring(), x, x + 1).centerY(), 2);
            // Three seconds after focusing, the touch focus is dropped.
            assertTrue(waitFor(() -> Integer.valueOf(
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    .equals(preview(CaptureRequest.CONTROL_AF_MODE))));
        }
    }

    @Test
    public void longPressLocksExposureAndFocus() throws Exception {
        View view = mActivity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, 700, view.getWidth() / 4f,
                view.getHeight() / 4f);
        touch(view, MotionEvent.ACTION_UP, down, 20, view.getWidth() / 4f,
                view.getHeight() / 4f);
        assertTrue(waitFor(() -> Boolean.TRUE.equals(preview(CaptureRequest.CONTROL_AE_LOCK))));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_AUTO),
                preview(CaptureRequest.CONTROL_AF_MODE));
        // The lock outlasts the three seconds after which a tap's focus is dropped.
        assertFalse(CameraHost.waitFor(() -> !Boolean.TRUE.equals(preview(CaptureRequest.CONTROL_AE_LOCK))
                || !Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_AUTO)
                        .equals(preview(CaptureRequest.CONTROL_AF_MODE)), 4000));
    }

    @Test
    public void dragAfterTapChangesExposure() throws Exception {
        View view = preview();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 3f;
        drag(view, x, y);
        assertTrue(waitFor(() -> Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_AUTO)
                .equals(preview(CaptureRequest.CONTROL_AF_MODE))));
        drag(view, x, y, x, y - 40, x, y - 80, x, y - 120);
        assertTrue(waitFor(() -> {
            Integer ev = preview(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
            return ev != null && ev != 0;
        }));
    }

    @Test
    public void modeManagerMovesSwapsClearsAndOpensAMode() throws Exception {
        // A tap on the strip's first entry, "More", opens the manager over the whole width.
        CameraHost.touch(CameraHost.shownText(mActivity.findViewById(R.id.mode_switch_view),
                mActivity.getString(R.string.mode_more)), MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP);
        View manager = mActivity.findViewById(R.id.mode_manager_layout);
        assertTrue(waitFor(() -> manager.isShown()
                && manager.getWidth() == mActivity.getWindow().getDecorView().getWidth()));
        RecyclerView more = mActivity.findViewById(R.id.recycler_view_more);
        RecyclerView main = mActivity.findViewById(R.id.recycler_view_main);

        // In edit mode a tap moves a mode into the main group, which holds three at most; the
        // stored strip starts with the default "more", photo and video.
        click(R.id.image_edit);
        for (int i = 0; i < 4; i++) {
            tapItem(more, 0);
        }
        assertEquals("[0,1,2,3,4,5]", setting("main_mode_management_text"));

        // Dragging the first cell onto the second swaps them.
        View first = itemAt(main, 0);
        View second = itemAt(main, 1);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION,
                DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP}) {
            View at = action == DragEvent.ACTION_DROP || action == DragEvent.ACTION_DRAG_LOCATION
                    && first == null ? second : first;
            main.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setX(at.getX() + at.getWidth() / 2f).setY(at.getY() + at.getHeight() / 2f)
                    .setLocalState(itemAt(main, 0)).build());
            if (action == DragEvent.ACTION_DRAG_LOCATION) {
                first = null;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0,1,2,4,3,5]", setting("main_mode_management_text"));

        // A tap on a main cell sends it back to "more"; clear empties the group.
        tapItem(main, 0);
        assertEquals("[0,1,2,3,5]", setting("main_mode_management_text"));
        click(R.id.tv_edit_quick_panel_clear);
        assertEquals("[0,1,2]", setting("main_mode_management_text"));

        // Out of edit mode a tap opens the mode.
        click(R.id.tv_edit_quick_panel_done);
        shadowOf(Looper.getMainLooper()).idle();
        int pro = -1;
        for (int i = 0; i < more.getChildCount(); i++) {
            if (more.getChildAt(i).getTag(more.getChildAt(i).getId()) == CameraMode.PRO) {
                pro = i;
            }
        }
        tapItem(more, pro);
        assertTrue(waitFor(() -> "pro".equals(setting("pref_camera_mode_key")) && isLive()));

        // Back leaves the single mode for photo.
        mActivity.onBackPressed();
        assertTrue(waitFor(() -> "photomodule".equals(setting("pref_camera_mode_key"))
                && isLive()));
    }

    private View itemAt(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position);
    }

    /**
     * Taps a cell and lets its move animation end.
     */
    private void tapItem(RecyclerView list, int position) throws InterruptedException {
        itemAt(list, position).findViewById(R.id.ll_mode_manager).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void facesInThePictureGetBoxes() throws Exception {
        View faces = mActivity.findViewById(R.id.face_view);
        assertNull(drawn(faces, 0, faces.getRight()));
        // The back sensor is turned by 90 degrees: a face a quarter into the 400 x 300 picture
        // from its left and a third from its top is a quarter into the preview from its top and
        // two thirds from its left.
        FakeCameras.setFaces(new Rect(50, 50, 150, 150));
        assertTrue(waitFor(() -> drawn(faces, 0, faces.getRight()) != null));
        Rect box = drawn(faces, 0, faces.getRight());
        int[] at = new int[2];
        preview().getLocationInWindow(at);
        assertEquals(at[0] + preview().getWidth() * 2 / 3, box.centerX(), 3);
        assertEquals(at[1] + preview().getHeight() / 4, box.centerY(), 3);
        FakeCameras.setFaces();
        assertTrue(waitFor(() -> drawn(faces, 0, faces.getRight()) == null));
    }

    /**
     * Where on the screen the view draws, in the screen columns from left to right; null for
     * nowhere.
     */
    private static Rect drawn(View view, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int w = bitmap.getWidth();
        int[] pixels = new int[w * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.getHeight());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Rect drawn = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = Math.max(0, left - at[0]); x < Math.min(right - at[0], w); x++) {
                if (Color.alpha(pixels[y * w + x]) > 0) {
                    drawn = drawn == null ? new Rect(x, y, x + 1, y + 1) : drawn;
                    drawn.union(x, y);
                }
            }
        }
        if (drawn != null) {
            drawn.offset(at[0], at[1]);
        }
        return drawn;
    }
}
