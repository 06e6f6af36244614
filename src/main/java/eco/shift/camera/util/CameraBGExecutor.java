/*
 * Process-wide singleton, built on the first instance() call, that runs background tasks on a
 * cached thread pool. destroy() calls shutdownNow and drops the pool, and the pool is never
 * recreated, so every later postTask does nothing.
 */
package eco.shift.camera.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class CameraBGExecutor {
    private ExecutorService mExecutor = null;

    public static CameraBGExecutor instance() {
        return Singleton.INSTANCE;
    }

    private CameraBGExecutor() {
        mExecutor = Executors.newCachedThreadPool();
    }

    public void postTask(Runnable r) {
        // The field is copied to a local so the null check and submit use the same reference even
        // if destroy() clears the field in between.
        ExecutorService executor = mExecutor;
        if (executor != null) {
            try {
                executor.submit(r);
            } catch (RejectedExecutionException e) {
                // destroy() ran on another thread meanwhile, so the task is dropped.
            }
        }
    }

    public void destroy() {
        ExecutorService executor = mExecutor;
        if (executor != null) {
            executor.shutdownNow();
            mExecutor = null;
        }
    }

    private static class Singleton {
        private static final CameraBGExecutor INSTANCE = new CameraBGExecutor();
    }
}
