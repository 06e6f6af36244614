/*
 * Handler that runs a task straight away when called on its own looper's thread, and otherwise
 * posts it to the back or the front of the queue.
 */
package eco.shift.camera.device;

import android.os.Handler;
import android.os.Looper;

public class CustomHandler extends Handler {
    private Looper mLooper;

    public CustomHandler(Looper looper) {
        super(looper);
        mLooper = looper;
    }

    public void postRunnable(Runnable runnable) {
        if (Looper.myLooper() == mLooper) {
            runnable.run();
        } else {
            super.post(runnable);
        }
    }

    public void queueAtFront(Runnable runnable) {
        if (Looper.myLooper() == mLooper) {
            runnable.run();
        } else {
            super.postAtFrontOfQueue(runnable);
        }
    }
}
