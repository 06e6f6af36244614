/*
 * Wraps a native multi-frame super-resolution engine that is reached through the long handle in
 * mHandle. The expected call order is initialize, then addImage for each input frame, then
 * processImage to write the result into a destination buffer, then finish to release the engine.
 * EngineParam carries tuning values both ways: the native code fills it on get and reads it on
 * set. Every instance method first checks the handle, returning -1 or null when no engine exists.
 */
package com.galvetec.core;

import io.sentry.android.core.SentryLogcatAdapter;

import java.nio.ByteBuffer;

public class SuperResolutionJni {
    private static final String TAG = "SuperResolutionJni";
    public static final String YVU420_SEMIPLANAR = "YVU420_SEMIPLANAR";

    /**
     * Mutable holder of tuning values that the native get calls fill in and setParam reads;
     * toString lists every field.
     */
    public static class EngineParam {
        public double deghost_deg;
        public double input_blur;
        public double noise_level;
        public double noise_level_uv;
        public double noise_level_4ghost_ratio;
        public int num_nr_times_y;
        public int num_nr_times_uv;
        public double unsharp_sigma;
        public double unsharp_sigma2;
        public int do_unsharp;
        public double do_unsharp_rate_for_skin;
        public int unsharp_method;

        public EngineParam() {
        }

        @Override
        public String toString() {
            return "EngineParam{deghost_deg=" + this.deghost_deg + ", input_blur=" + this.input_blur + ", noise_level=" + this.noise_level + ", noise_level_uv=" + this.noise_level_uv + ", noise_level_4ghost_ratio=" + this.noise_level_4ghost_ratio + ", num_nr_times_y=" + this.num_nr_times_y + ", num_nr_times_uv=" + this.num_nr_times_uv + ", unsharp_sigma=" + this.unsharp_sigma + ", unsharp_sigma2=" + this.unsharp_sigma2 + ", do_unsharp=" + this.do_unsharp + ", do_unsharp_rate_for_skin=" + this.do_unsharp_rate_for_skin + ", unsharp_method=" + this.unsharp_method + '}';
        }
    }

    private final native long createNativeObject();

    private final native void deleteNativeObject(long handle);

    private final native int nativeInitialize(long handle, int width, int height, int outWidth, int outHeight, int numFrames, float zoomRatio, String format);

    private final native int nativeFinish(long handle);

    private final native int addImage(long handle, ByteBuffer srcImage, int width, int height, int stride);

    private final native int processImage(long handle, ByteBuffer dstImage);

    private static native String nativeGetVersion();

    private final native int getParam(long handle, EngineParam param);

    private final native int getRecommendParam(long handle, EngineParam param, int iso, long exposureTime);

    private final native int setParam(long handle, EngineParam param);

    // Native engine handle; 0 when no engine has been created
    private long mHandle = 0L;

    public SuperResolutionJni() {
    }

    public static String getVersion() {
        return nativeGetVersion();
    }

    /**
     * A handle that already exists is reused, so a second call reconfigures the same engine rather
     * than creating another. The method returns -1 only when creation fails; otherwise it returns
     * the native status.
     */
    public int initialize(int width, int height, int outWidth, int outHeight, int numFrames, float zoomRatio) {
        if (this.mHandle == 0L) {
            this.mHandle = this.createNativeObject();
            if (this.mHandle == 0L) {
                return -1;
            }
        }

        // The format passed is always YVU420_SEMIPLANAR, so buffers must be in that layout.
        return this.nativeInitialize(this.mHandle, width, height, outWidth, outHeight, numFrames, zoomRatio, YVU420_SEMIPLANAR);
    }

    /**
     * The status from nativeFinish is ignored. Zeroing the handle afterwards makes a repeated
     * finish a no-op, and later calls return -1 until initialize runs again.
     */
    public void finish() {
        if (this.mHandle != 0L) {
            this.nativeFinish(this.mHandle);
            this.deleteNativeObject(this.mHandle);
            this.mHandle = 0L;
        }
    }

    public int addImage(ByteBuffer srcImage, int width, int height, int stride) {
        return this.mHandle == 0L ? -1 : this.addImage(this.mHandle, srcImage, width, height, stride);
    }

    /**
     * A null argument gets a fresh object. The caller's object is returned only when the native
     * status is 0; a nonzero status or a missing handle yields null.
     */
    public EngineParam getParam(EngineParam param) {
        if (this.mHandle != 0L) {
            if (param == null) {
                param = new EngineParam();
            }

            if (this.getParam(this.mHandle, param) == 0) {
                return param;
            }
        }

        return null;
    }

    /**
     * Always fills a new object, and returns null on a nonzero native status or when no handle
     * exists.
     */
    public EngineParam getRecommendParam(int iso, long exposureTime) {
        if (this.mHandle != 0L) {
            EngineParam param = new EngineParam();
            if (this.getRecommendParam(this.mHandle, param, iso, exposureTime) == 0) {
                return param;
            }
        }

        return null;
    }

    public int setParam(EngineParam param) {
        return this.mHandle == 0L ? -1 : this.setParam(this.mHandle, param);
    }

    /**
     * Returns -1 without an engine; otherwise it returns the native status for writing the result
     * into dstImage.
     */
    public int processImage(ByteBuffer dstImage) {
        return this.mHandle == 0L ? -1 : this.processImage(this.mHandle, dstImage);
    }

    static {
        // A load failure is only logged, so the class still loads, but any later native call then
        // throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("morpho_super_resolution_jni");
        } catch (UnsatisfiedLinkError e) {
            SentryLogcatAdapter.e(TAG, "loadLibrary error: ", e);
        }

    }
}
