// Stand-in for the vendor's native panorama engine (com.galvetec.core.MorphoPanoramaGP3). Plain
// Java strip stitching without motion estimation: each attached YUV frame is turned upright by
// the output rotation and its centre strip is placed next to the previous one in an NV21 canvas
// sized for the goal angle. The tuning setters are accepted and change nothing in this stitch.
// Results are 0 for success, -1 for errors.
package com.galvetec.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import com.android.camera.jni.CameraJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

public class MorphoPanoramaGP3 {

    // Engine direction that fills the canvas from its right edge; the others fill from the left
    private static final int DIRECTION_FROM_RIGHT = 4;
    // A strip is this fraction of the upright frame width
    private static final int STRIPS_PER_FRAME = 8;
    private static final int JPEG_QUALITY = 95;

    public static class InitParam {
        public String input_format;
        public String output_format;
        public double goal_angle;
        public int direction;
        public int input_width;
        public int input_height;
        public double aovx;
        public double aovy;
        public int output_rotation;
    }

    private InitParam mInitParam;
    private int mInputWidth;
    private int mInputHeight;
    private int mRotation;
    private int mUprightWidth;
    private int mOutWidth;
    private int mOutHeight;
    private int mStripWidth;
    private byte[] mCanvas;
    // Filled columns of the canvas: [mFilledFrom, mFilledTo)
    private int mFilledFrom;
    private int mFilledTo;
    private long mAttachCount;
    private boolean mEnded;
    private byte[] mOutput;
    private int mOutputWidth;
    private int mOutputHeight;
    private String mSaveInputPath;

    public MorphoPanoramaGP3() {
    }

    public static String getVersion() {
        return "MorphoPanoramaGP3 stand-in 1.0 (strip stitch)";
    }

    /**
     * The canvas is made by start(), once the input size is known.
     */
    public int createNativeOutputInfo() {
        return 0;
    }

    public int deleteNativeOutputInfo() {
        mCanvas = null;
        mOutput = null;
        return 0;
    }

    public int initialize(InitParam param) {
        if (param == null) {
            return -1;
        }
        mInitParam = param;
        return 0;
    }

    /**
     * Frames come as three planes with strides, so only 4:2:0 semi-planar names are accepted.
     */
    public int setInputImageFormat(String format) {
        return "YVU420_SEMIPLANAR".equals(format) || "YUV420_SEMIPLANAR".equals(format) ? 0 : -1;
    }

    public int setShrinkRatio(double ratio) {
        return 0;
    }

    public int setCalcseamPixnum(int pixnum) {
        return 0;
    }

    public int setUseDeform(boolean useDeform) {
        return 0;
    }

    public int setUseLuminanceCorrection(boolean use) {
        return 0;
    }

    public int setSeamsearchRatio(double ratio) {
        return 0;
    }

    public int setZrotationCoeff(double coeff) {
        return 0;
    }

    public int setDrawThreshold(double threshold) {
        return 0;
    }

    public int setAovGain(double gain) {
        return 0;
    }

    public int setDistortionCorrectionParam(double k1, double k2, double k3, double k4) {
        return 0;
    }

    public int setRotationRatio(double ratio) {
        return 0;
    }

    public int setSensorUseMode(int mode) {
        return 0;
    }

    public int setProjectionMode(int mode) {
        return 0;
    }

    public int setAspectRatioGain(double gain) {
        return 0;
    }

    public int setMotionDetectionMode(int mode) {
        return 0;
    }

    public int setNoiseReductionParam(int strength) {
        return 0;
    }

    public int setUnsharpStrength(int strength) {
        return 0;
    }

    /**
     * The canvas is as high as the upright frame and as wide as the goal angle at the frame's
     * pixels per degree along the sweep (one frame wide when the angles are unknown).
     */
    public int start(int inputWidth, int inputHeight) {
        if (mInitParam == null || inputWidth < 2 || inputHeight < 2) {
            return -1;
        }
        mInputWidth = inputWidth;
        mInputHeight = inputHeight;
        mRotation = ((Math.round(mInitParam.output_rotation / 90f) * 90) % 360 + 360) % 360;
        boolean turned = mRotation % 180 != 0;
        mUprightWidth = (turned ? inputHeight : inputWidth) & ~1;
        int uprightHeight = (turned ? inputWidth : inputHeight) & ~1;
        double aov = turned ? mInitParam.aovy : mInitParam.aovx;
        double frames = aov > 0 && mInitParam.goal_angle > 0 ? mInitParam.goal_angle / aov : 1;
        mOutWidth = Math.max(2, (int) Math.ceil(mUprightWidth * frames) & ~1);
        mOutHeight = uprightHeight;
        mStripWidth = Math.min(mOutWidth, Math.max(2, (mUprightWidth / STRIPS_PER_FRAME) & ~1));
        mCanvas = new byte[mOutWidth * mOutHeight * 3 / 2];
        Arrays.fill(mCanvas, mOutWidth * mOutHeight, mCanvas.length, (byte) 128);
        mFilledFrom = mFilledTo = mInitParam.direction == DIRECTION_FROM_RIGHT ? mOutWidth : 0;
        mAttachCount = 0;
        mEnded = false;
        mOutput = null;
        return 0;
    }

    public int getOutputImageSize(int[] outputSize) {
        if (mCanvas == null) {
            return -1;
        }
        outputSize[0] = mOutWidth;
        outputSize[1] = mOutHeight;
        return 0;
    }

    /**
     * updatePreviewImage scales into whatever bitmap it gets, so the size is only checked.
     */
    public int setPreviewImage(int width, int height) {
        return width > 0 && height > 0 ? 0 : -1;
    }

    /**
     * Places the centre strip of the frame next to the filled area and gives the strip's centre
     * in canvas pixels; once the canvas is full the frame is dropped and the centre stays at the
     * last strip.
     */
    public int attach(ByteBuffer y, ByteBuffer u, ByteBuffer v, Image image, int width, int height,
                      int yRowStride, int uRowStride, int vRowStride,
                      int yPixelStride, int uPixelStride, int vPixelStride, double[] center) {
        if (mCanvas == null || mEnded || width != mInputWidth || height != mInputHeight) {
            return -1;
        }
        if (mSaveInputPath != null) {
            saveInput(image);
        }
        boolean fromRight = mInitParam.direction == DIRECTION_FROM_RIGHT;
        boolean full = fromRight ? mFilledFrom - mStripWidth < 0 : mFilledTo + mStripWidth > mOutWidth;
        if (!full) {
            int dstX = fromRight ? mFilledFrom - mStripWidth : mFilledTo;
            int srcX = ((mUprightWidth - mStripWidth) / 2) & ~1;
            int lumaSize = mOutWidth * mOutHeight;
            for (int uy = 0; uy < mOutHeight; uy++) {
                for (int i = 0; i < mStripWidth; i++) {
                    int ux = srcX + i;
                    int[] p = toInput(ux, uy, width, height);
                    mCanvas[uy * mOutWidth + dstX + i] = y.get(p[1] * yRowStride + p[0] * yPixelStride);
                    if ((uy & 1) == 0 && (i & 1) == 0) {
                        int[] c = toInput(ux / 2, uy / 2, width / 2, height / 2);
                        int at = lumaSize + (uy / 2) * mOutWidth + dstX + i;
                        mCanvas[at] = v.get(c[1] * vRowStride + c[0] * vPixelStride);
                        mCanvas[at + 1] = u.get(c[1] * uRowStride + c[0] * uPixelStride);
                    }
                }
            }
            if (fromRight) {
                mFilledFrom = dstX;
            } else {
                mFilledTo = dstX + mStripWidth;
            }
            mAttachCount++;
        }
        if (center != null && mAttachCount > 0) {
            int last = fromRight ? mFilledFrom : mFilledTo - mStripWidth;
            center[0] = last + mStripWidth / 2.0;
            center[1] = mOutHeight / 2.0;
        }
        return 0;
    }

    public long getAttachCount() {
        return mAttachCount;
    }

    /**
     * Strips are placed side by side, so the samples are not needed for placement.
     */
    public int setGyroscopeData(MorphoSensorFusion.SensorData[] data) {
        return data != null ? 0 : -1;
    }

    /**
     * Draws the whole canvas, filled or not, scaled into the bitmap.
     */
    public int updatePreviewImage(Bitmap bitmap) {
        // Like the native lock of the pixels, a recycled bitmap is an error, not an exception.
        if (mCanvas == null || bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int[] pixels = new int[bw * bh];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                pixels[by * bw + bx] = argb(mCanvas, mOutWidth, mOutHeight,
                        bx * mOutWidth / bw, by * mOutHeight / bh);
            }
        }
        try {
            bitmap.setPixels(pixels, 0, bw, 0, 0, bw, bh);
        } catch (IllegalStateException e) {
            // Recycled by its owner while it was filled.
            return -1;
        }
        return 0;
    }

    /**
     * Stops attaching; mode and degree do not change a side-by-side stitch.
     */
    public int end(int mode, double degree) {
        if (mCanvas == null || mAttachCount == 0) {
            return -1;
        }
        mEnded = true;
        return 0;
    }

    /**
     * The filled area of the canvas.
     */
    public int getClippingRect(Rect rect) {
        if (mCanvas == null || mAttachCount == 0) {
            return -1;
        }
        rect.set(mFilledFrom, 0, mFilledTo, mOutHeight);
        return 0;
    }

    /**
     * Crops the canvas to rect (kept inside the filled area, even-aligned) as the final image.
     */
    public int createOutputImage(Rect rect) {
        if (mCanvas == null || rect == null) {
            return -1;
        }
        int left = Math.max(rect.left, mFilledFrom) & ~1;
        int top = Math.max(rect.top, 0) & ~1;
        int right = Math.min(rect.right, mFilledTo) & ~1;
        int bottom = Math.min(rect.bottom, mOutHeight) & ~1;
        if (right <= left || bottom <= top) {
            return -1;
        }
        int w = right - left;
        int h = bottom - top;
        byte[] out = new byte[w * h * 3 / 2];
        for (int r = 0; r < h; r++) {
            System.arraycopy(mCanvas, (top + r) * mOutWidth + left, out, r * w, w);
        }
        int lumaSize = mOutWidth * mOutHeight;
        for (int r = 0; r < h / 2; r++) {
            System.arraycopy(mCanvas, lumaSize + (top / 2 + r) * mOutWidth + left, out, w * h + r * w, w);
        }
        mOutput = out;
        mOutputWidth = w;
        mOutputHeight = h;
        return 0;
    }

    /**
     * The final image as JPEG, or null before createOutputImage.
     */
    public byte[] savePanorama() {
        if (mOutput == null) {
            return null;
        }
        return CameraJNI.encode_jpeg(mOutput, mOutputWidth, mOutputHeight, mOutputWidth, JPEG_QUALITY,
                false, 0, false);
    }

    public int finish(boolean release) {
        mCanvas = null;
        mOutput = null;
        mAttachCount = 0;
        mEnded = false;
        mInitParam = null;
        return 0;
    }

    /**
     * Each attached frame is then written to path as NV21; preview images are not kept.
     */
    public void enableSaveInputImages(String path, boolean savePreview) {
        mSaveInputPath = path;
    }

    public void disableSaveInputImages() {
        mSaveInputPath = null;
    }

    /**
     * Maps a pixel of the upright frame (the input turned clockwise by the rotation) back to the
     * input frame of size w x h.
     */
    private int[] toInput(int ux, int uy, int w, int h) {
        switch (mRotation) {
            case 90:
                return new int[]{uy, h - 1 - ux};
            case 180:
                return new int[]{w - 1 - ux, h - 1 - uy};
            case 270:
                return new int[]{w - 1 - uy, ux};
            default:
                return new int[]{ux, uy};
        }
    }

    private static int argb(byte[] nv21, int w, int h, int x, int y) {
        int luma = nv21[y * w + x] & 0xff;
        int c = w * h + (y / 2) * w + (x & ~1);
        int v = (nv21[c] & 0xff) - 128;
        int u = (nv21[c + 1] & 0xff) - 128;
        int r = Math.max(0, Math.min(255, Math.round(luma + 1.402f * v)));
        int g = Math.max(0, Math.min(255, Math.round(luma - 0.344136f * u - 0.714136f * v)));
        int b = Math.max(0, Math.min(255, Math.round(luma + 1.772f * u)));
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private void saveInput(Image image) {
        File file = new File(mSaveInputPath, String.format(Locale.US, "input_%05d_%dx%d.nv21",
                mAttachCount, mInputWidth, mInputHeight));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(CameraJNI.image2ByteArray(image, null));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
