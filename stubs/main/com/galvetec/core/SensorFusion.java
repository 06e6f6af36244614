// Stand-in for the vendor's native sensor fusion engine (com.galvetec.core.SensorFusion): a
// SensorEventListener that stocks the samples it receives, per sensor kind, until cleared.
package com.galvetec.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;

public class SensorFusion implements SensorEventListener {

    // Stock list indexes
    private static final int STOCK_GYROSCOPE = 0;
    private static final int STOCK_ACCELEROMETER = 1;
    private static final int STOCK_MAGNETIC_FIELD = 2;
    private static final int STOCK_ROTATION_VECTOR = 3;

    private final ArrayList<ArrayList<MorphoSensorFusion.SensorData>> mStock = new ArrayList<>();
    private int mMode;
    private int mRotation;
    private int mOffsetMode;
    private int mAppState;
    private boolean mCalibrated;
    private boolean mReleased;

    public SensorFusion(boolean useNative) {
        for (int i = 0; i <= STOCK_ROTATION_VECTOR; i++) {
            mStock.add(new ArrayList<>());
        }
    }

    public int setMode(int mode) {
        mMode = mode;
        return 0;
    }

    public int setRotation(int rotation) {
        mRotation = rotation;
        return 0;
    }

    public int setOffsetMode(int mode) {
        mOffsetMode = mode;
        return 0;
    }

    public int setAppState(int state) {
        mAppState = state;
        return 0;
    }

    public void setCalibrated(boolean calibrated) {
        mCalibrated = calibrated;
    }

    /**
     * Fills counts[i] with the number of samples stocked in list i; the matrices are not
     * computed, the app passes none.
     */
    public synchronized int getSensorMatrix(double[] gyroscopeMatrix, double[] rotationVectorMatrix,
                                            double[] accelerometerMatrix, int[] counts) {
        if (mReleased) {
            return -1;
        }
        if (counts != null) {
            for (int i = 0; i < counts.length && i < mStock.size(); i++) {
                counts[i] = mStock.get(i).size();
            }
        }
        return 0;
    }

    /**
     * A copy of the stock: index 0 gyroscope, 1 accelerometer, 2 magnetic field, 3 rotation vector.
     */
    public synchronized ArrayList<ArrayList<MorphoSensorFusion.SensorData>> getStockData() {
        ArrayList<ArrayList<MorphoSensorFusion.SensorData>> copy = new ArrayList<>();
        for (ArrayList<MorphoSensorFusion.SensorData> list : mStock) {
            copy.add(new ArrayList<>(list));
        }
        return copy;
    }

    public synchronized void clearStockData() {
        for (ArrayList<MorphoSensorFusion.SensorData> list : mStock) {
            list.clear();
        }
    }

    public synchronized void release() {
        clearStockData();
        mReleased = true;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (mReleased) {
            return;
        }
        int index;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                index = STOCK_GYROSCOPE;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                index = STOCK_ACCELEROMETER;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                index = STOCK_MAGNETIC_FIELD;
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                index = STOCK_ROTATION_VECTOR;
                break;
            default:
                return;
        }
        mStock.get(index).add(new MorphoSensorFusion.SensorData(event.timestamp, event.values));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
