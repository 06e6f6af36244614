/*
 * Drives a ShutterButton inside a Robolectric activity with synthetic touch events, and advances
 * the paused main looper by fixed amounts so the button's timed work runs at known moments. Each
 * listener callback is recorded as a string in mEvents, so a test can assert both which callbacks
 * fired and in what order.
 */
package eco.shift.camera.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A tap on the shutter takes a picture; holding it starts a burst, and lifting the finger ends the
 * burst without taking another picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ShutterButtonTest {
    /**
     * Filled only by the listener installed in setUp; JUnit builds a new test instance per method,
     * so each test starts with an empty list.
     */
    private final List<String> mEvents = new ArrayList<>();
    private ShutterButton mButton;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mButton = new ShutterButton(activity, null);
        activity.setContentView(mButton);
        // Runs the work queued while the button was attached before the listener exists, so none
        // of it can reach mEvents.
        ShadowLooper.idleMainLooper();
        mButton.setOnShutterButtonListener(new ShutterButton.OnShutterButtonListener() {
            @Override
            public void onShutterButtonClick() {
                mEvents.add("click");
            }

            @Override
            public void onShutterButtonLongPressed() {
                mEvents.add("burst");
            }

            @Override
            public void onShutterButtonLongPressedReleased() {
                mEvents.add("release");
            }
        });
    }

    private void touch(int action) {
        // Down time and event time are the same current uptime, so each event stands alone;
        // dispatch is synchronous, which lets the event be recycled right after.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10f, 10f, 0);
        mButton.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapIsClick() {
        touch(MotionEvent.ACTION_DOWN);
        // 100 ms stays below the long-press timeout, so the release that follows counts as a tap.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP);
        // Idles well past any delayed work, so a late long press or a second click would also show
        // up in mEvents.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("click"), mEvents);
    }

    @Test
    public void holdIsLongPressThenReleaseWithoutClick() {
        touch(MotionEvent.ACTION_DOWN);
        // Goes 100 ms past the long-press timeout so the long press fires while the finger is
        // still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("burst"), mEvents);

        // After a long press, lifting must add only the release callback and no click.
        touch(MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("burst", "release"), mEvents);
    }
}
