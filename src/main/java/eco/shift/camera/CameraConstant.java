package eco.shift.camera;

import android.util.Size;

/**
 * Constants shared by the controller, the modules and the device registry, which implement this
 * interface to use them unqualified.
 */
public interface CameraConstant {
    /**
     * Largest picture size a module may pick from the size tables. Bigger sizes are left to
     * high-pixel capture.
     */
    Size PICTURE_BOUND_SIZE_BACK = new Size(4000, 3000);
    Size PICTURE_BOUND_SIZE_FRONT = new Size(3264, 2448);
}
