package eco.shift.camera.module.panorama;

import android.hardware.SensorEventListener;

import eco.shift.camera.debug.Log;

/**
 * Tracks how far the camera has turned about the world's vertical axis since the sweep started.
 * The engine registers it as a sensor listener on its processing thread and reads it from that
 * same thread, so the state needs no locks.
 */
public abstract class RoundDetector implements SensorEventListener {
    private static final String TAG = "RoundDetector";
    private static final double ROUND_DEGREE = 360.0;
    // Engine direction 3 sweeps left to right, 4 right to left.
    private static final int DIRECTION_LEFT_TO_RIGHT = 3;

    protected int mOutputRotation;
    protected int mDirection;
    protected double mAovX;
    protected double mAovY;
    protected boolean mIsFrontCamera;
    /**
     * Degrees turned since the start, positive along the sweep direction.
     */
    protected double mDegree;
    protected boolean mDetecting;

    /**
     * Starts a new sweep at 0 degrees. The output rotation turns the sensor image upright; with
     * the sensor mounting (front or back) it tells which device axis points up.
     */
    public void setStartPosition(int outputRotation, int direction, double aovx, double aovy,
            boolean isFrontCamera) {
        mOutputRotation = outputRotation;
        mDirection = direction;
        mAovX = aovx;
        mAovY = aovy;
        mIsFrontCamera = isFrontCamera;
        mDegree = 0;
        mDetecting = true;
        Log.d(TAG, "setStartPosition, rotation: " + outputRotation + ", direction: " + direction
                + ", aov: " + aovx + "x" + aovy);
    }

    public void stop() {
        mDetecting = false;
    }

    public double currentDegree0Base() {
        return mDegree;
    }

    /**
     * A round is complete once the turned angle plus the width of one frame covers 360 degrees.
     */
    public boolean isRoundCompleted() {
        return mDetecting && mDegree + getHorizontalAov() >= ROUND_DEGREE;
    }

    /**
     * An image rotated by 90 or 270 stands upright with its height across the world's horizon.
     */
    protected double getHorizontalAov() {
        return mOutputRotation % 180 != 0 ? mAovY : mAovX;
    }

    /**
     * Rotation of the device as held, 0 for upright portrait, from the output rotation and the
     * sensor mounting (back sensors at 90, front sensors at 270).
     */
    protected int getDeviceRotation() {
        int sensorOrientation = mIsFrontCamera ? 270 : 90;
        return ((mOutputRotation - sensorOrientation) % 360 + 360) % 360;
    }

    /**
     * Turning right (left to right) is clockwise seen from above, a negative rate about the up
     * axis.
     */
    protected void addRotation(double upAxisDegree) {
        mDegree += mDirection == DIRECTION_LEFT_TO_RIGHT ? -upAxisDegree : upAxisDegree;
    }
}
