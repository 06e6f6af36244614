/*
 * Checks that calling finish on a GLRenderingThread that was never started notifies each
 * registered listener, here a counter.
 */
package eco.shift.camera.ui.egl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GLRenderingThreadTest {

    @Test
    public void finishTellsTheListeners() {
        GLRenderingThread thread = new GLRenderingThread();
        AtomicInteger destroyed = new AtomicInteger();
        thread.addGLRenderingThreadListener(destroyed::incrementAndGet);
        thread.finish();
        // A count of exactly 1 also rules out finish notifying the listener twice.
        assertEquals(1, destroyed.get());
    }
}
