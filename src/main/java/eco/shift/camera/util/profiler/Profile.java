package eco.shift.camera.util.profiler;

/**
 * A running timing profile, obtained from Profilers.guard.
 */
public interface Profile {
    /**
     * Logs the time since the start and since the previous mark.
     */
    void mark(String label);

    void stop(String label);

    void stop();
}
