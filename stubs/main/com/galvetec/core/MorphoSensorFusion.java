// Stand-in for the vendor's native sensor fusion SDK class (com.galvetec.core.MorphoSensorFusion);
// the app uses only its SensorData sample holder.
package com.galvetec.core;

import java.util.Arrays;

public class MorphoSensorFusion {

    /**
     * One sensor sample: event time in nanoseconds and the event values.
     */
    public static class SensorData {
        public final long mTimeStamp;
        public final double[] mValues;

        public SensorData(long timeStamp, float[] values) {
            mTimeStamp = timeStamp;
            mValues = new double[values.length];
            for (int i = 0; i < values.length; i++) {
                mValues[i] = values[i];
            }
        }

        @Override
        public String toString() {
            return "SensorData{time=" + mTimeStamp + ", values=" + Arrays.toString(mValues) + '}';
        }
    }
}
