package eco.shift.camera.util;

/**
 * An AutoCloseable whose close() throws no checked exception, so it can be closed anywhere.
 */
public interface SafeCloseable extends AutoCloseable {
    @Override
    void close();
}
