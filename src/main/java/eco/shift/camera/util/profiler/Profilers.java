package eco.shift.camera.util.profiler;

import android.os.SystemClock;

import eco.shift.camera.debug.Log;

/**
 * Hands out timing profiles that log through the app's Log, so they are silent unless logging is
 * enabled.
 */
public class Profilers {
    private static final String TAG = "Profilers";
    private static final Profilers INSTANCE = new Profilers();

    public static Profilers instance() {
        return INSTANCE;
    }

    /**
     * Starts a profile named name; it logs its start now.
     */
    public Profile guard(String name) {
        return new LoggingProfile(name);
    }

    private static class LoggingProfile implements Profile {
        private final String mName;
        private final long mStartMs;
        private long mLastMs;

        LoggingProfile(String name) {
            mName = name;
            mStartMs = SystemClock.elapsedRealtime();
            mLastMs = mStartMs;
            Log.d(TAG, "[" + mName + "] start");
        }

        @Override
        public synchronized void mark(String label) {
            long now = SystemClock.elapsedRealtime();
            Log.d(TAG, "[" + mName + "] " + label + ": +" + (now - mLastMs)
                    + " ms, total " + (now - mStartMs) + " ms");
            mLastMs = now;
        }

        @Override
        public void stop(String label) {
            long now = SystemClock.elapsedRealtime();
            Log.d(TAG, "[" + mName + "] stop " + label + ": total " + (now - mStartMs) + " ms");
        }

        @Override
        public void stop() {
            stop("");
        }
    }
}
