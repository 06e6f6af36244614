package eco.shift.camera.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer while the camera is in front and tells the listener when the device
 * is moved, so a touch focus made on the old scene can be dropped.
 */
public class MotionManager implements SensorEventListener {
    /**
     * Change of the acceleration vector, in m/s², that counts as a move.
     */
    private static final float MOVE_THRESHOLD = 1.5f;

    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;
    private MotionListener mListener;
    private float[] mLastValues;

    public interface MotionListener {
        void onMoving();
    }

    public MotionManager(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager != null
                ? mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    }

    public void setMotionListener(MotionListener listener) {
        mListener = listener;
    }

    public void activate() {
        if (mAccelerometer != null) {
            mLastValues = null;
            mSensorManager.registerListener(this, mAccelerometer,
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void deactivate() {
        if (mAccelerometer != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        if (mLastValues != null) {
            float dx = v[0] - mLastValues[0];
            float dy = v[1] - mLastValues[1];
            float dz = v[2] - mLastValues[2];
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) > MOVE_THRESHOLD && mListener != null) {
                mListener.onMoving();
            }
        }
        mLastValues = v.clone();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
