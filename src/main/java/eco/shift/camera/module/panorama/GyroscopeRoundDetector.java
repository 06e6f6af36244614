/*
 * Each gyroscope sample after the first multiplies the up-axis rate by the time since the previous
 * sample and passes the angle in degrees to addRotation. setStartPosition must run first, because
 * it sets mDetecting and clears the time base.
 */
package eco.shift.camera.module.panorama;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Integrates gyroscope rates (rad/s, counter-clockwise positive) about the device axis that
 * points up while the sweep runs.
 */
public class GyroscopeRoundDetector extends RoundDetector {
    /**
     * Sensor timestamps are in nanoseconds, so this factor turns their differences into seconds.
     */
    private static final double NS2S = 1.0 / 1000000000.0;

    private long mLastTimestamp = 0;

    public GyroscopeRoundDetector() {
    }

    @Override
    public void setStartPosition(int outputRotation, int direction, double aovx, double aovy,
            boolean isFrontCamera) {
        super.setStartPosition(outputRotation, direction, aovx, aovy, isFrontCamera);
        // The first sample after a start only sets the time base.
        mLastTimestamp = 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Samples from any other sensor sharing this listener are dropped.
        if (!mDetecting || event.sensor == null || event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            return;
        }
        if (mLastTimestamp != 0) {
            // For example, 0.5 rad/s over a 10 ms gap is 0.005 rad, about 0.29 degrees.
            double dt = (event.timestamp - mLastTimestamp) * NS2S;
            addRotation(Math.toDegrees(getUpAxisRate(event.values) * dt));
        }
        mLastTimestamp = event.timestamp;
    }

    private double getUpAxisRate(float[] values) {
        // Portrait uses the y rate, and 90 or 270 use the x rate. The sign flips where that axis
        // points down.
        switch (getDeviceRotation()) {
            case 90:
                return -values[0];
            case 180:
                return -values[1];
            case 270:
                return values[0];
            default:
                return values[1];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
