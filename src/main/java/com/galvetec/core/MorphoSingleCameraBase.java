package com.galvetec.core;

import android.graphics.Bitmap;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import eco.shift.camera.debug.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class wraps one native object addressed through mNative. A value of 0 means there is no
 * native object, and every instance method checks for it before calling into mBase.
 */
public class MorphoSingleCameraBase {

    private static final String TAG = MorphoSingleCameraBase.class.getSimpleName();

    /**
     * initialize passes format through as given without checking it against these constants.
     */
    public static final String FORMAT_RGB565 = "RGB565";
    public static final String FORMAT_YUV420SP = "YUV420_SEMIPLANAR";
    public static final String FORMAT_YVU420SP = "YVU420_SEMIPLANAR";
    public static final String FORMAT_YUV422P = "YUV422_PLANAR";
    public static final String FORMAT_YUV420P = "YUV420_PLANAR";

    static {
        try {
            System.loadLibrary("morpho_singlecamera");
            Log.d(TAG, "successfully loaded");
        } catch (UnsatisfiedLinkError ulke) {
            Log.e(TAG, ulke.getMessage());
            Log.e(TAG, "can't " + "loadLibrary");
        }
    }

    /**
     * Set by initialize and reset to 0 only by finish. It must not be changed elsewhere, or the
     * guard in each method stops matching the native object's lifetime.
     */
    protected long mNative = 0;

    protected MorphoSingleCamera mBase = new MorphoSingleCamera();

    /**
     * Null means no background image. After setBackgroundImage it is never an empty string.
     */
    private String mBgImagePath = null;

    /**
     * Initialize MorphoSingleCameraBase for preview.
     * You can call this method for LiveView. Be sure to call "finish" method after process.
     * @param main_image_width The width of the main image (e.g. 1920)
     * @param main_image_height The height of the main image (e.g. 1440)
     * @param format "RGB565", "YUV420_SEMIPLANAR", "YVU420_SEMIPLANAR", "YUV422_PLANAR", "YUV420_PLANAR" is specifiable.
     *               In general, "YVU420_SEMIPLANAR" should be specified supposing inputs from camera API.
     * @param seg_mode <p>0: FG seg model for cloud photobooth (e.g. SnapPix with green-screen)<br>
     *                 <p>1: Background-aware FG seg model for cloud photobooth (e.g. SnapPix)
     * @param ds_mode <p>-1: no downsampling<br>
     *                 <p>0: simple downsample for 1/2 resolution<br>
     *                 <p>1: simple downsample for 1/4 resolution (fast)<br>
     *                 <p>2: downsample with guided filter for 1/2 resolution (slower)<br>
     *                 <p>3: downsample with guided filter for 1/4 resolution (faster)<br>
     *                 <p>If ds_mode is greater than or equal to 0,
     *                    then depth mask is calculated at low-resolution and
     *                    full-resolution image without depth mask is generated.
     * @param refine_mode <p>-1: no refinement<br>
     *                    <p>0: binary segmentation<br>
     *                    <p>1: binary segmentation with guided filter<br>
     *                    <p>2: fast with alpha-matting<br>
     *                    <p>3: slow with alpha-matting
     * @param blur_mode <p>0: gaussian blur<br>
     *                  <p>1: bokeh style blur filter for BASIC photobooth
     * @param imageRotation Output image rotation of jpeg.
     * @param use_async Whether you want to allow single camera to call the functions with sub-thread.
     *                  If this value is set to "false", the functions block until they just finish its works.
     *                  If you set this value "true", functions don't block and immediately return, and you need to check return value when you call the function "process".
     *                  If "process" returns block value(1), then you can just call it again to wait until completion of the function, until it returns ready value(0). If it does
     *                  not return right value, that means you might break something in sub-thread, so be sure to return a right value. If you set this value "true", please make sure
     *                  a new frame data should be set through "setImageData" method after processing is done by previous frame.The results of this function are noticeably effective when
     *                  you use high-resolution images (e.g. full HD images).
     * @param waitForInit If set this value "true", this function blocks until it just finishes its initialization.
     * @param doMultipleSegmentation Whether MS can be allowed or not.
     *                  If you set this value "true", multiple segmentation is activated when it is judged to be necessary.
     *                  This works only with segmentation type 0 (FG seg model for cloud photobooth).
     * @param blur_delay_num Delay number of the blurring process.
     *                  The greater this value, the better quality images you can get.
     *                  In case of this value "n", the final blurring result is generated from (n+1) frames in Full HD resolution.
     *                  However, the quality of the blurred image does not change between (n + 1) frames and (n + 2) frames.
     *                  If 0 is specified, the matting result obtained after setImageData | setImageDataRaw is blurred and output.
     *                  This value should be specified after confirming the response.
     *                  Note: that this value is only relevant to blur_mode == 1, which is only available in the premium library.
     * @param useNr Whether Neural Network refiner can be allowed or not.
     *                  This works only with segmentation type 0 (FG seg model for cloud photobooth) and refinement type 1 or 2 (GF or Matting) with *fast* variant of Neural Network refiner.
     * @param parallelDnnInference Allow continuous inference when passing camera preview images
     *                  This works only with segmentation type 0 (FG seg model for cloud photobooth) and refinement type 1, 2 or 3 (GF, Matting) with *premium* Neural Network refiner.
     * @param cacheRootDir Path to store cohort cache
     * @param shrinkRatio4Depth Ratio of the depth size to the main image size
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int initializeForPreview(int main_image_width, int main_image_height,
                                    String format, int seg_mode, int ds_mode, int refine_mode, int blur_mode, int imageRotation,
                                    boolean use_async, boolean waitForInit, boolean doMultipleSegmentation, int blur_delay_num,
                                    boolean useNr, boolean parallelDnnInference, String cacheRootDir,
                                    float shrinkRatio4Depth) {
        // Preview passes async init mode 0, unlike the still path. Every other argument is
        // forwarded unchanged.
        return initialize(2,
                main_image_width, main_image_height,
                format, seg_mode, ds_mode, refine_mode, blur_mode, imageRotation,
                use_async, waitForInit, doMultipleSegmentation, blur_delay_num, useNr,
                parallelDnnInference, cacheRootDir,
                shrinkRatio4Depth,
                0);
    }

    /**
     * Initialize MorphoSingleCameraBase for still image.
     * You can call this method for still image. Be sure to call "finish" method after process.
     * @param main_image_width The width of the main image (e.g. 1920)
     * @param main_image_height The height of the main image (e.g. 1440)
     * @param format "RGB565", "YUV420_SEMIPLANAR", "YVU420_SEMIPLANAR", "YUV422_PLANAR", "YUV420_PLANAR" is specifiable.
     *               In general, "YVU420_SEMIPLANAR" should be specified supposing inputs from camera API.
     * @param seg_mode <p>0: FG seg model for cloud photobooth (e.g. SnapPix with green-screen)<br>
     *                 <p>1: Background-aware FG seg model for cloud photobooth (e.g. SnapPix)
     * @param ds_mode <p>-1: no downsampling<br>
     *                 <p>0: simple downsample for 1/2 resolution<br>
     *                 <p>1: simple downsample for 1/4 resolution (fast)<br>
     *                 <p>2: downsample with guided filter for 1/2 resolution (slower)<br>
     *                 <p>3: downsample with guided filter for 1/4 resolution (faster)<br>
     *                 <p>If ds_mode is greater than or equal to 0,
     *                    then depth mask is calculated at low-resolution and
     *                    full-resolution image without depth mask is generated.
     * @param refine_mode <p>-1: no refinement<br>
     *                    <p>0: binary segmentation<br>
     *                    <p>1: binary segmentation with guided filter<br>
     *                    <p>2: fast with alpha-matting<br>
     *                    <p>3: slow with alpha-matting
     * @param blur_mode <p>0: gaussian blur<br>
     *                  <p>1: bokeh style blur filter for BASIC photobooth
     * @param imageRotation Output image rotation of jpeg.
     * @param doMultipleSegmentation Whether MS can be allowed or not.
     *                  If you set this value "true", multiple segmentation is activated when it is judged to be necessary.
     *                  This works only with segmentation type 0 (FG seg model for cloud photobooth).
     * @param useNr Whether Neural Network refiner can be allowed or not.
     *                  This works only with segmentation type 0 (FG seg model for cloud photobooth) and refinement type 1 or 2 (GF or Matting)
     * @param parallelDnnInference Allow continuous inference when passing camera preview images
     *                  This works only with segmentation type 0 (FG seg model for cloud photobooth) and refinement type 1, 2 or 3 (GF, Matting) with *premium* Neural Network refiner.
     * @param cacheRootDir Path to store cohort cache
     * @param shrinkRatio4Depth Ratio of the depth size to the main image size
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int initializeForStill(int main_image_width, int main_image_height,
                                  String format, int seg_mode, int ds_mode, int refine_mode, int blur_mode, int imageRotation,
                                  boolean doMultipleSegmentation, boolean useNr, boolean parallelDnnInference, String cacheRootDir,
                                  float shrinkRatio4Depth) {
        // The still path always runs synchronously: use_async and waitForInit are false and
        // blur_delay_num is 0. Its target case (1) and async init mode (3) differ from the preview
        // path's 2 and 0.
        return initialize(1,
                main_image_width, main_image_height,
                format, seg_mode, ds_mode, refine_mode, blur_mode, imageRotation,
                false, false, doMultipleSegmentation, 0, useNr,
                parallelDnnInference, cacheRootDir, shrinkRatio4Depth,
                3);
    }

    /**
     * target_case and asyncInitMode are fixed by the two public initializers. Subclasses calling
     * this directly must supply a matching pair themselves.
     */
    protected int initialize(int target_case,
                              int main_image_width,
                              int main_image_height,
                              String format,
                              int seg_mode,
                              int ds_mode,
                              int refine_mode,
                              int blur_mode,
                              int imageRotation,
                              boolean use_async,
                              boolean waitForInit,
                              boolean doMultipleSegmentation,
                              int blur_delay_num,
                              boolean useNr,
                              boolean parallelDnnInference,
                              String cacheRootDir,
                              float shrinkRatio4Depth,
                              int asyncInitMode
    ) {
        // An existing native object is reused when initialize is called again without finish, so
        // only the parameters are reapplied. If creation returns 0, mNative stays 0 and every
        // other method keeps returning its not-initialized value.
        if (mNative == 0) {
            if ((mNative = mBase.createNativeObject()) == 0) {
                return -1;
            }
        }
        Log.d(TAG, "version:" + MorphoSingleCamera.getVersion());
        MorphoSingleCamera.InitParam init_param = new MorphoSingleCamera.InitParam();
        init_param.main_image_width = main_image_width;
        init_param.main_image_height = main_image_height;
        // Depth size is the main size scaled by shrinkRatio4Depth and truncated toward zero. For
        // example, 1920x1440 at 0.25 gives 480x360, and a width of 1921 at 0.5 gives 960, not 961.
        // A ratio of 0 gives a depth size of 0x0.
        init_param.depth_width = (int) (main_image_width * shrinkRatio4Depth);
        init_param.depth_height = (int) (main_image_height * shrinkRatio4Depth);

        init_param.target_case = target_case;
        init_param.seg_mode = seg_mode;
        init_param.ds_mode = ds_mode;
        init_param.refine_mode = refine_mode;
        init_param.blur_mode = blur_mode;
        init_param.format = format;

        init_param.blur_delay_num = blur_delay_num;
        init_param.do_multiple_segmentation = doMultipleSegmentation;
        init_param.use_async = use_async;
        init_param.image_rotation = imageRotation;
        init_param.use_nr = useNr;
        init_param.parallel_dnn_inference = parallelDnnInference;
        init_param.cache_root_dir = cacheRootDir;

        init_param.async_init_mode = asyncInitMode;

        // waitForInit is passed as 1 or 0, and the native result is returned without further
        // checking.
        return mBase.initializeNativeObject(mNative, init_param, waitForInit ? 1 : 0);
    }

    /**
     * Finish using MorphoSingleCameraBase. Be sure to call "finish" method after process.
     */
    public void finish() {
        // Finalize runs before delete because delete releases the handle that finalize still
        // needs. Resetting mNative to 0 makes a second finish a no-op and makes every later call
        // return its not-initialized code instead of passing a released handle to the native side.
        if (mNative == 0) return;
        mBase.finalizeNativeObject(mNative);
        mBase.deleteNativeObject(mNative);
        mNative = 0;
    }

    /**
     * Set input image data in CameraApi's format.
     * @param nv21 The input image data in CameraApi's YVU420_SEMIPLANAR format.
     * @return If ClearSight is not active, this function returns 1. Otherwise, this function does not copy the input data and returns 0.
     *           For example, if you call this function repeatedly while the ClearSight flag is active, this function don't copy unnecessary input data into memory,
     *           so you can get better performance.
     */
    public int setImageData(byte[] nv21) {
        return setImageData(nv21, null, null);
    }

    /**
     * Set input image data in CameraApi's format.
     * @param nv21 The input image data in CameraApi's YVU420_SEMIPLANAR format.
     * @param exif_string Exif info which will be set to a result file. Format is like this: "Orientation=5", "Focal\ length=50/1 0.89 4.59". Separator between a key and a value is "=".
     *                    Separator between each key-value pair is "\n".
     * @param maker_note MakerNote tag in Exif.
     * @return If ClearSight is not active, this function returns 1. Otherwise, this function does not copy the input data and returns 0.
     *           For example, if you call this function repeatedly while the ClearSight flag is active, this function don't copy unnecessary input data into memory,
     *           so you can get better performance.
     */
    public int setImageData(byte[] nv21, String exif_string, String maker_note) {
        // -1 here means no native object. It is the same code the documentation lists for failure.
        if (mNative == 0) return -1;
        return mBase.setImageData(mNative, nv21, exif_string, maker_note);
    }

    /**
     * Set raw input image data that are chopped portrait image with size of (headerlen + 1500 + 260)x(720).
     * @param rawdata Consists of data with size of headlen, 1500x720, 260x720 in this order.
     * @return If ClearSight is not active, this function returns 1. Otherwise, this function does not copy the input data and returns 0.
     *           For example, if you call this function repeatedly while the ClearSight flag is active, this function don't copy unnecessary input data into memory,
     *           so you can get better performance.
     */
    public int setImageDataRaw(byte[] rawdata) {
        return setImageDataRaw(rawdata, null, null);
    }

    /**
     * Set raw input image data that are chopped portrait image with size of (headerlen + 1500 + 260)x(720).
     * @param rawdata Consists of data with size of headlen, 1500x720, 260x720 in this order.
     * @param exif_string Exif info which will be set to a result file. Format is like this: "Orientation=5", "Focal\ length=50/1 0.89 4.59". Separator between a key and a value is "=".
     *                    Separator between each key-value pair is "\n".
     * @param maker_note MakerNote tag in Exif.
     * @return If ClearSight is not active, this function returns 1. Otherwise, this function does not copy the input data and returns 0.
     *           For example, if you call this function repeatedly while the ClearSight flag is active, this function don't copy unnecessary input data into memory,
     *           so you can get better performance.
     */
    public int setImageDataRaw(byte[] rawdata, String exif_string, String maker_note) {
        // This has the same not-initialized behaviour as setImageData, returning -1 without
        // touching the native side.
        if (mNative == 0) return -1;
        return mBase.setImageDataRaw(mNative, rawdata, exif_string, maker_note);
    }

    /**
     * Set blur level (parameter for blurring, if you want to change amount of bokeh)
     * @param blur_level The value you would like to set (0-100). The greater this value, the blurrier your output image would be.
     * @return Set value. If the input value is out of range, returns bounds of the range.
     */
    public int setBlurLevel(int blur_level) {
        // Blur levels are 0-100, so -1 is never a clamped result and can only mean not
        // initialized.
        if (mNative == 0) return -1;
        return mBase.setBlurLevel(mNative, blur_level);
    }

    /**
     * Set image rotation information.
     * @param imageRotation Output image rotation of jpeg.
     * @return Set value. If the input value is out of range, returns bounds of the range.
     */
    public int setImageRotation(int imageRotation) {
        // -1 means not initialized and is returned before any range clamping happens.
        if (mNative == 0) return -1;
        return mBase.setImageRotation(mNative, imageRotation);
    }

    /**
     * Set the strength of NR filter.
     * @param nrParam parameter of NR filter
     * @return Set value.
     */
    public int setNRParam(int nrParam) {
        if (mNative == 0) return -1;
        return mBase.setNRParam(mNative, nrParam);
    }

    /**
     * Set x,y coordinate of a point you are focusing.
     * @param x x-coord (0-width);
     * @param y y-coord (0-height);
     * @return Whether your input values are correct or not. If the input value is out of range, returns bounds of the range.
     */
    public int setFocusCoord(int x, int y) {
        // -1 means not initialized. Coordinates are forwarded without checking them against the
        // image size.
        if (mNative == 0) return -1;
        return mBase.setFocusCoord(mNative, x, y);
    }

    /**
     * Be sure to call this method if you want to change backgrounds.
     * <p> This works only when using Background-aware FG seg.
     * <p> Be sure to call this method when the asynchronous functions are blocked.
     * <p> Note: that this function is only relevant to seg_mode==1, which is only available in the premium library.
     * @param imagePath Background path for Background-aware FG seg. An RGB array is extracted from the background image at this path and stored as internal data.
     *               This image is read as "bgr", but its internal structure is not compensated for. Thus, we extract background image compensated for internal
     *               structure, so you should specify the color of background appropriately in your purpose.
     *               If you input "null/zero-length" as this value, the internal data is discarded and nothing happens;
     * @param bgcolor If nothing is input for path, i.e. null/zero-length, this color is used for the background.
     * @param dog_mode Whether or not to use a direction of the gray (DOF) as the FG seg score.
     *                  <p> If this flag is on, a grayscale complement image is generated from the common background and background-aware FG seg generates
     *                  a FG structure from the gray of background portion and the complement image. The purpose of this feature is to improve the
     *                  segmentation of dark and low gray regions -- where reflection rarely occurs.
     *                  <p> Please be very careful with using this feature, since it may worsen segmentation, not improve it; so you should check the results.
     * @return The error code, which should be a non-negative value. Any negative value indicates an (poorly-catergorized, internal) error.
     */
    public int setBackgroundImage(String imagePath, int bgcolor, boolean dog_mode) {
        if (mNative == 0) return -1;
        // An empty path is folded into null so that process sees one "no background" state.
        // bgcolor then applies, as the method documentation describes.
        if (imagePath == null || imagePath.length() <= 0)
            imagePath = null;
        // The path is stored before the native call and regardless of its result. process decides
        // whether to request a background from this field, not from the return value.
        mBgImagePath = imagePath;
        return mBase.setBackgroundImage(mNative, mBgImagePath, bgcolor, dog_mode);
    }

    /**
     * This returns the stored path, which is null after a null or empty argument, not the argument
     * as passed.
     */
    public String getBackgroundImagePath() {
        return mBgImagePath;
    }

    /**
     * @return success: 0 / not initialized: -2147483646 / internal error: other values
     */
    public int swapBuffer() {
        // Not-initialized is reported here as -2147483646 (Integer.MIN_VALUE + 2), not -1 as
        // elsewhere in the class. Callers must check for this value explicitly.
        if (mNative != 0) {
            return mBase.swapBuffer(mNative);
        } else {
            return -2147483646;
        }
    }

    /**
     * type, buffer and option are forwarded unchanged, and the not-initialized code matches
     * swapBuffer.
     */
    public int renderByteBuffer(int type, ByteBuffer buffer, int option) {
        if (mNative != 0) {
            return mBase.renderByteBuffer(mNative, type, buffer, option);
        } else {
            return -2147483646;
        }
    }

    /**
     * Renders with type 0.
     */
    public int renderByteBuffer(ByteBuffer buffer, int option) {
        return renderByteBuffer(0, buffer, option);
    }

    /**
     * This is a plain value holder with no behaviour beyond toString.
     */
    public static class BokehParam {
        public int imageRotation;
        public int blurLevel;
        public int isoMain;

        @Override
        public String toString() {
            return "BokehParam{" +
                    "imageRotation=" + imageRotation +
                    ", blurLevel=" + blurLevel +
                    ", isoMain=" + isoMain +
                    '}';
        }
    };

    /**
     * This is a plain value holder whose fields match the arguments of initializeForStill.
     */
    public static class BokehCaptureParam {
        public int width;
        public int height;
        public String format;
        public int segMode;
        public int dsMode;
        public int refineMode;
        public int blurMode;
        public int imageRotation;
        public boolean doMultipleSegmentation;
        public boolean useNr;
        public boolean parallelDnnInference;
        public String cacheRootDir;
        public float shrinkRatio4Depth;

        @Override
        public String toString() {
            return "BokehCaptureParam{" +
                    "width=" + width +
                    ", height=" + height +
                    ", format=\'" + format + '\'' +
                    ", segMode=" + segMode +
                    ", dsMode=" + dsMode +
                    ", refineMode=" + refineMode +
                    ", blurMode=" + blurMode +
                    ", imageRotation=" + imageRotation +
                    ", doMultipleSegmentation=" + doMultipleSegmentation +
                    ", userNr=" + useNr +
                    ", parallelDnnInference=" + parallelDnnInference +
                    ", cacheRootDir=\'" + cacheRootDir + '\'' +
                    ", shrinkRatio4Depth=" + shrinkRatio4Depth +
                    '}';
        }
    };

    /**
     * Read stored defocus image (YUV format) to render image to Surface.
     * If you want to get bokeh data, pass the output to other functions, such as getResultByte.
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int process() {
        // Defaults to synchronous processing.
        return process(true);
    }

    /**
     * Read stored defocus image (YUV format) to render image to Surface.
     * If you want to get bokeh data, pass the output to other functions, such as getResultByte.
     * @param sync Whether synchronization is used or not. By setting this flag to true,
     * the function waits until all of backend processes on bg-thread are completed.
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int process(boolean sync) {
        // Without a native object this returns -1 before the background flag is computed.
        if (mNative == 0) return -1;
        boolean setBackgroundImage = false;
        // The background flag is derived only from whether setBackgroundImage last stored a
        // non-null path. Passing null or an empty path there turns it off for later calls.
        if (mBgImagePath != null) setBackgroundImage = true;
        return mBase.process(mNative, sync ? 1 : 0, setBackgroundImage ? 1 : 0);
    }

    /**
     * Do just blur action with given input image data.
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int postBlur() {
        // This is guarded like process; -1 means no native object.
        if (mNative == 0) return -1;
        return mBase.postBlur(mNative);
    }

    /**
     * Get a result bitmap when you call selfie/SnapPix process. Format of the bitmap is same as objectBuffer format. e.g., if objectType is "RGB565", bitmapFormat will be "RGB565".
     * @param bitmap A result bitmap.
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int getResultImage(Bitmap bitmap) {
        // -1 means no native object, and the bitmap is left untouched in that case.
        if (mNative == 0) return -1;
        return mBase.getResultImage(mNative, bitmap);
    }

    /**
     * Get a result byte array when you call selfie/SnapPix process.
     * Format of the bitmap is same as objectBuffer format. e.g., if objectType is "RGB565", bitmapFormat will be "RGB565".
     * @return A result byte array
     */
    public byte[] getResultByte() {
        // Returns null rather than an empty array when not initialized, so callers must check for
        // null.
        if (mNative == 0) return null;
        return mBase.getResultByte(mNative);
    }

    /**
     * Get full-resolution input image as bitmap format.
     * @param bitmap A full-resolution bitmap.
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int getInputImage(Bitmap bitmap) {
        // This returns -1 without touching the bitmap when not initialized.
        if (mNative == 0) return -1;
        return mBase.getInputImage(mNative, bitmap);
    }

    /**
     * Get full-resolution depth image as bitmap format.
     * @param bitmap A full-resolution bitmap.
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int getDepthImage(Bitmap bitmap) {
        // This returns -1 without touching the bitmap when not initialized.
        if (mNative == 0) return -1;
        return mBase.getDepthImage(mNative, bitmap);
    }

    /**
     * Save output image in jpeg format.
     * @param path The path where you want to save the file.
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int save(String path) {
        // The path is forwarded unchecked, and -1 means no native object.
        if (mNative == 0) return -1;
        return mBase.save(mNative, path);
    }

    /**
     * Save defocus image in jpeg format.
     * @param path The path where you want to save the file.
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int saveDefocusImage(String path) {
        // The path is forwarded unchecked, and -1 means no native object.
        if (mNative == 0) return -1;
        return mBase.saveDefocusImage(mNative, path);
    }

    /**
     * Save depthmap image on jpeg format.
     * @param path The path where you want to save the file.
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int saveDepthImage(String path) {
        // The path is forwarded unchecked, and -1 means no native object.
        if (mNative == 0) return -1;
        return mBase.saveDepthImage(mNative, path);
    }

    /**
     * Save input image as jpeg format.
     * @param inpath1 The input path file (main image).
     * @param inpath2 The input path file (sub image).
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int saveInputImage(String inpath1, String inpath2) {
        // Both paths are forwarded unchecked, and -1 means no native object.
        if (mNative == 0) return -1;
        return mBase.saveInputImage(mNative, inpath1, inpath2);
    }

    /**
     * Resize result jpeg image. You can also compress image with the quality parameter.
     * @param inPath The path of an input resultimage.
     * @param outPath The output path of resized image.
     * @param width Width you want to resize image.
     * @param height Height you want to resize image.
     * @param quality Output jpeg image quality.
     * @return success: 0 / failed: -1 / internal error: other values
     */
    public int resizeJpeg(String inPath, String outPath, int width, int height, int quality) {
        // Paths, size and quality are forwarded unchecked, and -1 means no native object.
        if (mNative == 0) return -1;
        return mBase.resizeJpeg(mNative, inPath, outPath, width, height, quality);
    }

    /**
     * This is static and needs no native object. It rewrites the EXIF of an existing file in
     * place, replacing Make and Model with this device's Build values. The face rotation is
     * converted first, so a face rotation of 90 is written as ORIENTATION_ROTATE_270.
     */
    public static void setFaceOrientation(String path, int faceSurfaceOrientation) {
        try {
            final ExifInterface exifInterface = new ExifInterface(path);
            exifInterface.setAttribute(ExifInterface.TAG_MAKE, android.os.Build.BRAND);
            exifInterface.setAttribute(ExifInterface.TAG_MODEL, android.os.Build.MODEL);
            // ORIENTATION_NORMAL is the fallback for any converted value other than 90, 180 or
            // 270, including negative or out-of-range input.
            String exifOrientationString = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
            switch (faceOrientationToExifOrientation(faceSurfaceOrientation)) {
                case 90:
                    exifOrientationString = String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
                    break;
                case 180:
                    exifOrientationString = String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
                    break;
                case 270:
                    exifOrientationString = String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
                    break;
                case 0:
                default:
                    break;
            }
            // The orientation is written as the string form of the EXIF constant, which is what
            // setAttribute takes.
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientationString);
            // Nothing reaches the file until this call, so an exception before it leaves the file
            // as it was.
            exifInterface.saveAttributes();
        } catch (IOException e) {
            Log.e(TAG, "Could not set EXIF data for face orientation", e);
        }
    }

    /**
     * Converts a face rotation in degrees to the EXIF orientation in degrees.
     */
    private static int faceOrientationToExifOrientation(int faceDisplayRotation) {
        // 90 and 270 swap direction; all other values pass through unchanged.
        switch (faceDisplayRotation) {
            case 0:
            case 180:
                return faceDisplayRotation;
            case 90:
                return 270;
            case 270:
                return 90;
        }
        // Values outside 0, 90, 180 and 270, such as -90 or 360, are returned unchanged.
        // setFaceOrientation then treats them as normal orientation.
        return faceDisplayRotation;
    }

}
