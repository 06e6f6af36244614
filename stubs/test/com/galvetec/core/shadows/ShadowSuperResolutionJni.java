// Stand-in for the native library behind com.galvetec.core.SuperResolutionJni
// (morpho_super_resolution_jni): a Robolectric shadow of its native methods. The merge is the
// per-byte average of the added NV21 frames, scaled nearest-neighbour to the output size.
// Results are 0 for success, -1 for errors.
package com.galvetec.core.shadows;

import com.galvetec.core.SuperResolutionJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

@Implements(SuperResolutionJni.class)
public class ShadowSuperResolutionJni {

    private static final AtomicLong sNextHandle = new AtomicLong(1);

    private int mInWidth;
    private int mInHeight;
    private int mOutWidth;
    private int mOutHeight;
    private int mMaxFrames;
    // Per-byte sums of the added frames in packed (stride == width) NV21 layout
    private long[] mSum;
    private int mAdded;
    private final SuperResolutionJni.EngineParam mParam = new SuperResolutionJni.EngineParam();

    @Implementation
    protected static String nativeGetVersion() {
        return "SuperResolution stand-in 1.0 (frame average)";
    }

    @Implementation
    protected long createNativeObject() {
        return sNextHandle.getAndIncrement();
    }

    @Implementation
    protected void deleteNativeObject(long handle) {
        mSum = null;
    }

    @Implementation
    protected int nativeInitialize(long handle, int inWidth, int inHeight, int outWidth, int outHeight,
                                   int numFrames, float zoomRatio, String format) {
        // The zoom crop is already applied by the capture request, so zoomRatio changes nothing.
        if (inWidth <= 0 || inHeight <= 0 || outWidth <= 0 || outHeight <= 0 || numFrames <= 0
                || !SuperResolutionJni.YVU420_SEMIPLANAR.equals(format)) {
            return -1;
        }
        mInWidth = inWidth;
        mInHeight = inHeight;
        mOutWidth = outWidth;
        mOutHeight = outHeight;
        mMaxFrames = numFrames;
        mSum = new long[inWidth * inHeight * 3 / 2];
        mAdded = 0;
        return 0;
    }

    @Implementation
    protected int nativeFinish(long handle) {
        mSum = null;
        mAdded = 0;
        return 0;
    }

    @Implementation
    protected int addImage(long handle, ByteBuffer src, int width, int height, int stride) {
        if (mSum == null || src == null || width != mInWidth || height != mInHeight || stride < width
                || src.limit() < stride * height * 3 / 2 || mAdded >= mMaxFrames) {
            return -1;
        }
        int rows = height * 3 / 2;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < width; c++) {
                mSum[r * width + c] += src.get(r * stride + c) & 0xff;
            }
        }
        mAdded++;
        return 0;
    }

    @Implementation
    protected int processImage(long handle, ByteBuffer dst) {
        if (mSum == null || mAdded == 0 || dst == null || dst.limit() < mOutWidth * mOutHeight * 3 / 2) {
            return -1;
        }
        int lumaIn = mInWidth * mInHeight;
        int lumaOut = mOutWidth * mOutHeight;
        for (int y = 0; y < mOutHeight; y++) {
            int sy = y * mInHeight / mOutHeight;
            for (int x = 0; x < mOutWidth; x++) {
                int sx = x * mInWidth / mOutWidth;
                dst.put(y * mOutWidth + x, average(sy * mInWidth + sx));
            }
        }
        // One V,U pair per 2x2 block on both sides
        for (int y = 0; y < mOutHeight / 2; y++) {
            int sy = y * (mInHeight / 2) / (mOutHeight / 2);
            for (int x = 0; x < mOutWidth / 2; x++) {
                int sx = x * (mInWidth / 2) / (mOutWidth / 2);
                int from = lumaIn + sy * mInWidth + 2 * sx;
                int to = lumaOut + y * mOutWidth + 2 * x;
                dst.put(to, average(from));
                dst.put(to + 1, average(from + 1));
            }
        }
        return 0;
    }

    @Implementation
    protected int getParam(long handle, SuperResolutionJni.EngineParam param) {
        if (param == null) {
            return -1;
        }
        copy(mParam, param);
        return 0;
    }

    /**
     * The average does not depend on tuning, so the recommendation is the current setting.
     */
    @Implementation
    protected int getRecommendParam(long handle, SuperResolutionJni.EngineParam param, int iso, long exposureTime) {
        return getParam(handle, param);
    }

    @Implementation
    protected int setParam(long handle, SuperResolutionJni.EngineParam param) {
        if (param == null) {
            return -1;
        }
        copy(param, mParam);
        return 0;
    }

    private byte average(int index) {
        return (byte) ((mSum[index] + mAdded / 2) / mAdded);
    }

    private static void copy(SuperResolutionJni.EngineParam from, SuperResolutionJni.EngineParam to) {
        to.deghost_deg = from.deghost_deg;
        to.input_blur = from.input_blur;
        to.noise_level = from.noise_level;
        to.noise_level_uv = from.noise_level_uv;
        to.noise_level_4ghost_ratio = from.noise_level_4ghost_ratio;
        to.num_nr_times_y = from.num_nr_times_y;
        to.num_nr_times_uv = from.num_nr_times_uv;
        to.unsharp_sigma = from.unsharp_sigma;
        to.unsharp_sigma2 = from.unsharp_sigma2;
        to.do_unsharp = from.do_unsharp;
        to.do_unsharp_rate_for_skin = from.do_unsharp_rate_for_skin;
        to.unsharp_method = from.unsharp_method;
    }
}
