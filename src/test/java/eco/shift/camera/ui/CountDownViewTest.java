/*
 * Runs the self-timer view by itself on Robolectric's paused main looper and records the ticks and
 * the capture, as strings, into one list. Advancing the looper clock by set amounts shows when
 * each event arrives. It also shows whether the view is still counting and visible. Cancelling
 * mid-count must stop further ticks and the capture.
 */
package eco.shift.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The self-timer as CameraAppUI runs it: one tick a second (the controller plays its sounds on
 * them), then the capture; a shutter press cancels it without a capture.
 */
@RunWith(RobolectricTestRunner.class)
public class CountDownViewTest {
    private final List<String> mEvents = new ArrayList<>();
    private CountDownView mView;

    @Before
    public void setUp() {
        // Each test gets a new view and listener, so the events list starts empty.
        mView = new CountDownView(RuntimeEnvironment.getApplication(), null);
        mView.setCountDownStatusListener(new CountDownView.OnCountDownStatusListener() {
            @Override
            public void onRemainingSecondsChanged(int remainSeconds) {
                mEvents.add(String.valueOf(remainSeconds));
            }

            @Override
            public void onCountDownFinished() {
                mEvents.add("capture");
            }
        });
    }

    @Test
    public void countsDownEachSecondThenFinishes() {
        mView.startCountDown(3);
        assertTrue(mView.isCountingDown());
        assertEquals(View.VISIBLE, mView.getVisibility());

        // After 2.5 s the three ticks have arrived but no capture. One more second brings the
        // capture and hides the view.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("3", "2", "1"), mEvents);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("3", "2", "1", "capture"), mEvents);
        assertFalse(mView.isCountingDown());
        assertEquals(View.GONE, mView.getVisibility());
    }

    @Test
    public void cancelStopsWithoutCapture() {
        mView.startCountDown(2);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        mView.cancelCountDown();
        // Running five more seconds after the cancel proves that no late tick or capture was still
        // queued.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("2", "1"), mEvents);
        assertFalse(mView.isCountingDown());
        assertEquals(View.GONE, mView.getVisibility());
    }
}
