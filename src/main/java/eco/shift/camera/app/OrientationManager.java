/*
 * Rounds raw sensor angles to 0, 90, 180 or 270 with hysteresis around the current value, stores
 * the result in mOrientation and notifies listeners only when it changes. enable and disable start
 * and stop the sensor callbacks. Until the first change, getOrientation returns 0.
 */
package eco.shift.camera.app;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the sensor angle into a device orientation of 0, 90, 180 or 270 and tells the listeners
 * when it changes.
 */
public class OrientationManager {
    /**
     * Degrees past the 45 degree midpoint needed before the rounded orientation flips, so it does
     * not flicker when the device is held near a diagonal.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;

    private final List<OnOrientationChangeListener> mListeners = new ArrayList<>();
    private final OrientationEventListener mOrientationListener;
    private int mOrientation = 0;

    public interface OnOrientationChangeListener {
        void onOrientationChanged(int orientation);
    }

    public OrientationManager(Context context) {
        mOrientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int angle) {
                // The listener reports ORIENTATION_UNKNOWN when the device lies flat, and skipping
                // it keeps the last orientation.
                if (angle == ORIENTATION_UNKNOWN) {
                    return;
                }
                int orientation = roundOrientation(angle, mOrientation);
                if (orientation != mOrientation) {
                    mOrientation = orientation;
                    // Iterating a copy lets a listener add or remove itself during the callback
                    // without a ConcurrentModificationException.
                    for (OnOrientationChangeListener l : new ArrayList<>(mListeners)) {
                        l.onOrientationChanged(orientation);
                    }
                }
            }
        };
    }

    /**
     * With current 0, angle 49 gives dist 49 and stays at 0. Angle 50 gives ((50+45)/90*90)%360 =
     * 90. Angle 310 gives dist 50 and returns 270.
     */
    private static int roundOrientation(int angle, int current) {
        int dist = Math.abs(angle - current);
        // Takes the shorter way round the circle. With current 0 and angle 350, dist goes from 350
        // to 10.
        dist = Math.min(dist, 360 - dist);
        if (dist >= 45 + ORIENTATION_HYSTERESIS) {
            return ((angle + 45) / 90 * 90) % 360;
        }
        return current;
    }

    public void addOnOrientationChangeListener(OnOrientationChangeListener l) {
        // Duplicates are ignored so that one listener is not notified twice per change.
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public void removeOnOrientationChangeListener(OnOrientationChangeListener l) {
        mListeners.remove(l);
    }

    public void enable() {
        mOrientationListener.enable();
    }

    public void disable() {
        mOrientationListener.disable();
    }

    public int getOrientation() {
        return mOrientation;
    }
}
