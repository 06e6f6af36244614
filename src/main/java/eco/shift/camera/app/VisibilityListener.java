package eco.shift.camera.app;

/**
 * Told when a watched view shows or hides, so overlapping UI can make way.
 */
public interface VisibilityListener {
    void onVisibilityChanged(int visibility);
}
