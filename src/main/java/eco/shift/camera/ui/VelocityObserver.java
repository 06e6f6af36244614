package eco.shift.camera.ui;

import android.os.SystemClock;

/**
 * Times one swipe of the mode strip. start marks the first movement, record the latest one, and
 * the velocity is the distance travelled over the time between them, in px per ms.
 */
public class VelocityObserver {
    private long mStartTime;
    private long mLastTime;

    public void start() {
        mStartTime = SystemClock.uptimeMillis();
        mLastTime = mStartTime;
    }

    public void record() {
        mLastTime = SystemClock.uptimeMillis();
    }

    /**
     * For example, 300 px in 100 ms gives 3. Returns 0 when no time has passed, which the strip
     * treats as "no velocity".
     */
    public float getVelocityX(float distance) {
        long duration = mLastTime - mStartTime;
        if (duration <= 0) {
            return 0f;
        }
        return distance / duration;
    }
}
