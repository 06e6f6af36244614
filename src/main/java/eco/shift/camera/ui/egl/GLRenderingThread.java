/*
 * Runs submitted tasks one at a time on a single background thread and notifies registered
 * listeners once that thread is torn down. Callers queue work with queueEvent until finish is
 * called; after that, new tasks are dropped with a logged error.
 */
package eco.shift.camera.ui.egl;

import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GLRenderingThread {

    private static final String TAG = "GLRenderingThread";

    public interface GLRenderingThreadListener {
        void onDestroy();
    }

    private static final int TIMEOUT = 3;
    /**
     * Guarded by its own lock, so adding a listener cannot overlap finish iterating the list.
     */
    private final ArrayList<GLRenderingThreadListener> mListenerList = new ArrayList<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public void addGLRenderingThreadListener(GLRenderingThreadListener listener) {
        synchronized (mListenerList) {
            mListenerList.add(listener);
        }
    }

    public void finish() {
        Log.d(TAG, "finish: ");
        mExecutor.shutdown();
        try {
            // Queued tasks get up to TIMEOUT (3) seconds to complete; shutdownNow then interrupts
            // anything still running.
            mExecutor.awaitTermination(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mExecutor.shutdownNow();
        // Listeners run on the thread that called finish, after the executor has stopped.
        synchronized (mListenerList) {
            for (GLRenderingThreadListener listener : mListenerList) {
                listener.onDestroy();
            }
        }
    }

    public void queueEvent(final Runnable runnable) {
        if (mExecutor == null) {
            SentryLogcatAdapter.e(TAG, "queueEvent, mExecutor is null");
            return;
        }
        if (mExecutor.isTerminated()) {
            SentryLogcatAdapter.e(TAG, "queueEvent, isTerminated");
            return;
        }
        if (mExecutor.isShutdown()) {
            SentryLogcatAdapter.e(TAG, "queueEvent, isShutdown");
            return;
        }
        // submit can still reject if finish runs between the checks and here; that exception is
        // logged.
        try {
            mExecutor.submit(runnable);
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "queueEvent: ", e);
        }
    }

    public void onPause() {

    }

    public void onResume() {
    }
}
