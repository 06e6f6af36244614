/*
 * Runs native super-resolution on one or more frames. init fixes the output size: in high-pixel
 * mode the output is twice the input in each dimension and the capture count sets the frame total,
 * otherwise the output matches the input, one frame is expected and the capture's zoom ratio is
 * passed. mOutWidth and mOutHeight are set in init and read in process, which allocates the output
 * and replaces the first image item's buffer and dimensions with it. init does nothing while
 * already initialized, so unInit must run between captures of different sizes.
 */
package eco.shift.camera.imageprocessor.algos;

import android.hardware.camera2.TotalCaptureResult;

import com.galvetec.core.SuperResolutionJni;

import eco.shift.camera.debug.Log;
import eco.shift.camera.imageprocessor.AlgoDumpUtil;
import eco.shift.camera.imageprocessor.CaptureParameters;
import eco.shift.camera.imageprocessor.CapturedImage;
import eco.shift.camera.util.CameraUtil;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Morpho Super Resolution algo processor
 */
public class MorphoSuperResProcessor implements AlgoProcessor {

    public static final String TAG = "MorphoSuperResProcessor";
    private boolean mInitialized = false;
    private SuperResolutionJni mSuperResolutionJni = null;
    private int mOutWidth;
    private int mOutHeight;

    public MorphoSuperResProcessor() {
    }

    /**
     * Init the processor
     *
     * @param capturedImage input/output saver
     */
    @Override
    public void init(CapturedImage capturedImage) {
        if (mInitialized) {
            return;
        }
        Log.d(TAG, "SuperResolutionJni version: " + SuperResolutionJni.getVersion());
        mSuperResolutionJni = new SuperResolutionJni();

        CaptureParameters captureParameters = capturedImage.mCapParameters;
        final CapturedImage.ImageItem imageItem = capturedImage.mImageItems.get(0);
        int width = imageItem.width;
        int height = imageItem.height;
        // For example, a 4000x3000 input in high-pixel mode uses a ratio of 2 and an 8000x6000
        // output. Without high-pixel mode and with a zoom of 1.5, the output stays 4000x3000 and
        // 1.5 is passed to the engine.
        float zoomRatio = captureParameters.isHighPixel ? 2.0f : captureParameters.zoomRatio;

        mOutWidth = captureParameters.isHighPixel ? (int) (imageItem.width * zoomRatio) : imageItem.width;
        mOutHeight = captureParameters.isHighPixel ? (int) (imageItem.height * zoomRatio) : imageItem.height;
        // Only high-pixel mode expects several frames; otherwise the engine is set up for a single
        // frame.
        int num = captureParameters.isHighPixel ? captureParameters.captureNum : 1;

        mSuperResolutionJni.initialize(width, height, mOutWidth, mOutHeight, num, zoomRatio);
        mInitialized = true;
    }

    /**
     * add image to algo processor
     *
     * @param capturedImage the captured image
     */
    @Override
    public void addImage(CapturedImage capturedImage) {
        if (!mInitialized) {
            return;
        }
        CaptureParameters captureParameters = capturedImage.mCapParameters;
        for (CapturedImage.ImageItem imageItem : capturedImage.mImageItems) {
            if (imageItem.mBuffer == null) {
                Log.e(TAG, "addImage, imageItem.mBuffer is null, return.");
                // In this plain loop the return stops at the first null buffer, so later items of
                // the same capture are not added.
                return;
            }
            int width = imageItem.width;
            int height = imageItem.height;
            int stride = imageItem.stride;
            mSuperResolutionJni.addImage(imageItem.mBuffer, width, height, stride);

            if (dumpEnable(captureParameters.mDumpFlag)) {
                String dumpAlgoImagePrefix = AlgoDumpUtil.getFileNameForAlgoDump(
                        AlgoProcessor.FLAG_SUPER_RESOLUTION, true,
                        CameraUtil.instance().createName(captureParameters.dateTaken),
                        width, height, stride, captureParameters.previewIso,
                        captureParameters.zoomRatio, captureParameters.captureIndex);
                AlgoDumpUtil.dumpAlgoImage(imageItem.mBuffer, width, height, stride, captureParameters.mSaveYuv, dumpAlgoImagePrefix);
            }

        }
    }

    /**
     * do the processing
     *
     * @param capturedImage input/output saver
     */
    @Override
    public void process(CapturedImage capturedImage) {
        Log.d(TAG, "process, mInitialized = " + mInitialized);
        if (!mInitialized) {
            return;
        }
        CaptureParameters captureParameters = capturedImage.mCapParameters;
        final CapturedImage.ImageItem imageItem = capturedImage.mImageItems.get(0);
        final CapturedImage.MetaItem metaItem = capturedImage.mMetaItem;

        SuperResolutionJni.EngineParam engineParam = capturedImage.mCapParameters.mSuperResolutionParam;
        // Without capture-supplied parameters, the engine recommends them from the frame's ISO and
        // exposure time. If either is missing, engineParam stays null and that null is what
        // setParam receives.
        if (engineParam == null) {
            Integer iso = metaItem.mTotalCaptureResult.get(TotalCaptureResult.SENSOR_SENSITIVITY);
            Long duration = metaItem.mTotalCaptureResult.get(TotalCaptureResult.SENSOR_EXPOSURE_TIME);
            if (iso != null && duration != null) {
                engineParam = mSuperResolutionJni.getRecommendParam(iso, duration);
            }
        }
        mSuperResolutionJni.setParam(engineParam);

        // YUV420 output: 1.5 bytes per pixel
        ByteBuffer resultBuf = ByteBuffer.allocateDirect(mOutWidth * mOutHeight * 3 / 2);
        mSuperResolutionJni.processImage(resultBuf);

        // The item now points at the new output buffer, with its size changed to the output size
        // and its stride equal to its width. Any later consumer therefore sees tightly packed rows
        // at the enlarged size.
        imageItem.mBuffer = resultBuf;
        imageItem.width = mOutWidth;
        imageItem.height = mOutHeight;
        imageItem.stride = mOutWidth;

        // The output dump uses the replaced buffer and dimensions, so it records the
        // super-resolution result rather than the input.
        if (dumpEnable(captureParameters.mDumpFlag)) {
            Log.d(TAG, String.format(Locale.US, "setParam %s", engineParam));
            StringBuilder paramText = new StringBuilder();
            paramText.append("deghost_deg=").append(engineParam.deghost_deg).append("\n");
            paramText.append("input_blur=").append(engineParam.input_blur).append("\n");
            paramText.append("noise_level=").append(engineParam.noise_level).append("\n");
            paramText.append("noise_level_uv=").append(engineParam.noise_level_uv).append("\n");
            paramText.append("noise_level_4ghost_ratio=").append(engineParam.noise_level_4ghost_ratio).append("\n");
            paramText.append("num_nr_times_y=").append(engineParam.num_nr_times_y).append("\n");
            paramText.append("num_nr_times_uv=").append(engineParam.num_nr_times_uv).append("\n");
            paramText.append("unsharp_sigma=").append(engineParam.unsharp_sigma).append("\n");
            paramText.append("unsharp_sigma2=").append(engineParam.unsharp_sigma2).append("\n");
            paramText.append("do_unsharp=").append(engineParam.do_unsharp).append("\n");
            paramText.append("do_unsharp_rate_for_skin=").append(engineParam.do_unsharp_rate_for_skin).append("\n");

            CameraUtil.saveBytes(paramText.toString().getBytes(), CameraUtil.instance().createName(captureParameters.dateTaken) + "_SR_params.txt");
            String dumpAlgoImagePrefix = AlgoDumpUtil.getFileNameForAlgoDump(
                    AlgoProcessor.FLAG_SUPER_RESOLUTION, false, CameraUtil.instance().createName(captureParameters.dateTaken),
                    imageItem.width, imageItem.height, imageItem.stride, captureParameters.zoomRatio);
            AlgoDumpUtil.dumpAlgoImage(imageItem.mBuffer, imageItem.width, imageItem.height, imageItem.stride, captureParameters.mSaveYuv, dumpAlgoImagePrefix);
        }

    }

    /**
     * uninitialize
     */
    @Override
    public void unInit() {
        // unInit does nothing unless init ran; otherwise it finishes the native engine so a later
        // init can build one for new sizes.
        if (!mInitialized) {
            return;
        }

        if (mSuperResolutionJni != null) {
            mSuperResolutionJni.finish();
            mSuperResolutionJni = null;
        }

        mInitialized = false;
    }

    @Override
    public boolean dumpEnable(int dumpFlag) {
        // Dumps are on when the super-resolution bit of the capture's dump flag is set.
        return (dumpFlag & AlgoProcessor.FLAG_SUPER_RESOLUTION) != 0;
    }


}
