// Stand-in for the vendor's native multi-frame image refiner (com.galvetec.core.ImageRefinerJni,
// MFNR/HDR/night merge). Plain Java: the merge is the per-byte average of the added NV21 frames,
// written in place into the buffer given to processImage. Results are 0 for success, negative
// for errors.
package com.galvetec.core;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ImageRefinerJni {

    private static final int ERROR_STATE = -1;
    private static final int ERROR_PARAM = -2;

    /**
     * Engine tuning values; the tuning JSON files map onto these fields.
     */
    public static class EngineParam {
        public int exposure_fusion_lower;
        public int exposure_fusion_upper;
        public int exposure_fusion_face_care_enabled;
        public int camera_motion_threshold;
        public int ghost_removal_strength;
        public int ghost_rate_threshold;
        public int color_enhancement_saturation_level;
        public int color_enhancement_contrast_level;
        public int ghost_map_sharing_enabled;
        public int mfnr_ghost_removal_strength;
        public int mfnr_texture_preservation_level;
        public int luma_noise_reduction_coeff;
        public int chroma_noise_reduction_coeff;
        public int chroma_noise_reduction_iteration;
        public int mfnr_saturation_compensation_level;
        public int mfnr_luminance_gain;
        public int mfnr_color_gamma;
        public int mfnr_contrast_strength;
        public int sharpness_enhancement_level;
        public int[] ynr_table = new int[0];
        public int[] cnr_table = new int[0];
        public int enableBrighterHdr;
        public int enableEvFiltering;

        @Override
        public String toString() {
            return "EngineParam{exposure_fusion=" + exposure_fusion_lower + "," + exposure_fusion_upper
                    + ", camera_motion_threshold=" + camera_motion_threshold
                    + ", ghost_removal_strength=" + ghost_removal_strength
                    + ", luma_noise_reduction_coeff=" + luma_noise_reduction_coeff
                    + ", chroma_noise_reduction_coeff=" + chroma_noise_reduction_coeff
                    + ", sharpness_enhancement_level=" + sharpness_enhancement_level
                    + ", ynr_table=" + Arrays.toString(ynr_table)
                    + ", cnr_table=" + Arrays.toString(cnr_table)
                    + ", enableBrighterHdr=" + enableBrighterHdr
                    + ", enableEvFiltering=" + enableEvFiltering + '}';
        }
    }

    private int mWidth;
    private int mHeight;
    private int mMaxImages;
    private int mStride;
    // Per-byte sums of the added frames in packed (stride == width) NV21 layout
    private long[] mSum;
    private int mAdded;
    private int mMerged;
    private int mFaceCount;
    private EngineParam mParam = new EngineParam();

    public ImageRefinerJni() {
    }

    public static String getVersion() {
        return "ImageRefiner stand-in 1.0 (frame average)";
    }

    public int initialize(int width, int height, int maxImages, int numImages, int mode) {
        if (width <= 0 || height <= 0 || maxImages <= 0) {
            return ERROR_PARAM;
        }
        mWidth = width;
        mHeight = height;
        mMaxImages = maxImages;
        mStride = 0;
        mSum = new long[width * height * 3 / 2];
        mAdded = 0;
        mMerged = 0;
        return 0;
    }

    public int addImage(ByteBuffer yuv, int width, int height, int stride, long exposureTime, int iso) {
        if (mSum == null) {
            return ERROR_STATE;
        }
        if (yuv == null || width != mWidth || height != mHeight || stride < width
                || yuv.limit() < stride * height * 3 / 2 || mAdded >= mMaxImages) {
            return ERROR_PARAM;
        }
        mStride = stride;
        int rows = height * 3 / 2;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < width; c++) {
                mSum[r * width + c] += yuv.get(r * stride + c) & 0xff;
            }
        }
        mAdded++;
        return 0;
    }

    /**
     * A null param gets a fresh object; either way it is filled with the engine's current values.
     */
    public EngineParam getParam(EngineParam param) {
        EngineParam out = param != null ? param : new EngineParam();
        copy(mParam, out);
        return out;
    }

    public int setParam(EngineParam param) {
        if (param == null) {
            return ERROR_PARAM;
        }
        copy(param, mParam);
        return 0;
    }

    public int setExposureFusionParameters(int lower, int upper) {
        mParam.exposure_fusion_lower = lower;
        mParam.exposure_fusion_upper = upper;
        return 0;
    }

    public int addFaceRect(Rect[] faces) {
        mFaceCount = faces != null ? faces.length : 0;
        return 0;
    }

    /**
     * Writes the average of the added frames into out, in the stride of the added frames.
     */
    public int processImage(ByteBuffer out) {
        if (mSum == null || mAdded == 0) {
            return ERROR_STATE;
        }
        if (out == null || out.limit() < mStride * mHeight * 3 / 2) {
            return ERROR_PARAM;
        }
        int rows = mHeight * 3 / 2;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < mWidth; c++) {
                long sum = mSum[r * mWidth + c];
                out.put(r * mStride + c, (byte) ((sum + mAdded / 2) / mAdded));
            }
        }
        mMerged = mAdded;
        return 0;
    }

    public String getMergeInfo() {
        return "merged=" + mMerged + "/" + mMaxImages + ", faces=" + mFaceCount;
    }

    public int finish() {
        if (mSum == null) {
            return ERROR_STATE;
        }
        mSum = null;
        mAdded = 0;
        return 0;
    }

    private static void copy(EngineParam from, EngineParam to) {
        to.exposure_fusion_lower = from.exposure_fusion_lower;
        to.exposure_fusion_upper = from.exposure_fusion_upper;
        to.exposure_fusion_face_care_enabled = from.exposure_fusion_face_care_enabled;
        to.camera_motion_threshold = from.camera_motion_threshold;
        to.ghost_removal_strength = from.ghost_removal_strength;
        to.ghost_rate_threshold = from.ghost_rate_threshold;
        to.color_enhancement_saturation_level = from.color_enhancement_saturation_level;
        to.color_enhancement_contrast_level = from.color_enhancement_contrast_level;
        to.ghost_map_sharing_enabled = from.ghost_map_sharing_enabled;
        to.mfnr_ghost_removal_strength = from.mfnr_ghost_removal_strength;
        to.mfnr_texture_preservation_level = from.mfnr_texture_preservation_level;
        to.luma_noise_reduction_coeff = from.luma_noise_reduction_coeff;
        to.chroma_noise_reduction_coeff = from.chroma_noise_reduction_coeff;
        to.chroma_noise_reduction_iteration = from.chroma_noise_reduction_iteration;
        to.mfnr_saturation_compensation_level = from.mfnr_saturation_compensation_level;
        to.mfnr_luminance_gain = from.mfnr_luminance_gain;
        to.mfnr_color_gamma = from.mfnr_color_gamma;
        to.mfnr_contrast_strength = from.mfnr_contrast_strength;
        to.sharpness_enhancement_level = from.sharpness_enhancement_level;
        to.ynr_table = from.ynr_table != null ? from.ynr_table.clone() : new int[0];
        to.cnr_table = from.cnr_table != null ? from.cnr_table.clone() : new int[0];
        to.enableBrighterHdr = from.enableBrighterHdr;
        to.enableEvFiltering = from.enableEvFiltering;
    }
}
