package eco.shift.camera.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One process-wide cached thread pool, created lazily on first instance() by the holder class.
 */
public class CameraBGExecutor {
    private ExecutorService mExecutor = null;

    public static CameraBGExecutor instance() {
        return Singleton.INSTANCE;
    }

    private CameraBGExecutor() {
        mExecutor = Executors.newCachedThreadPool();
    }

    /**
     * Once destroy() has run, posted tasks are silently dropped. Nothing ever recreates the pool,
     * so destroy is one-way for the process.
     */
    public void postTask(Runnable r) {
        ExecutorService executor = mExecutor;
        if (executor != null) {
            executor.submit(r);
        }
    }

    public void destroy() {
        ExecutorService executor = mExecutor;
        if (executor != null) {
            // shutdownNow interrupts running tasks and discards queued ones.
            executor.shutdownNow();
            mExecutor = null;
        }
    }

    private static class Singleton {
        private static final CameraBGExecutor INSTANCE = new CameraBGExecutor();
    }
}
