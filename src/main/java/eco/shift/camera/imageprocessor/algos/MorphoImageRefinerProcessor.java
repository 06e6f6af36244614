/*
 * Runs a native multi-frame refiner over a burst of frames. init sizes the engine from the first
 * frame's dimensions and the capture count. Each addImage call passes every image item along with
 * its exposure time and ISO. process applies engine parameters, optional exposure-fusion bounds
 * and face rectangles mapped to image coordinates, then hands the first image item's buffer to
 * processImage. init does nothing while already initialized, so unInit must run before a capture
 * with a different size or count takes effect. The cached EV0 exposure and ISO are shared across
 * addImage calls and cleared by process.
 */
package eco.shift.camera.imageprocessor.algos;

import android.graphics.Rect;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.galvetec.core.ImageRefinerJni;

import eco.shift.camera.debug.Log;
import eco.shift.camera.imageprocessor.AlgoDumpUtil;
import eco.shift.camera.imageprocessor.CaptureParameters;
import eco.shift.camera.imageprocessor.CapturedImage;
import eco.shift.camera.util.CameraUtil;

import java.util.Arrays;
import java.util.Locale;

/**
 * Morpho ImageRefiner algo processor
 */
public class MorphoImageRefinerProcessor implements AlgoProcessor {

    public static final String TAG = "ImageRefinerProcessor";
    private boolean mInitialized = false;
    private ImageRefinerJni mImageRefiner = null;
    /**
     * These hold the exposure time and ISO of the first EV0 frame of an HDR burst. A null value
     * means nothing has been cached yet, and process resets both to null so the next burst reads
     * fresh values.
     */
    private Long mExposureTimeVal;
    private Integer mIsoVal;


    private int mMaxNum = 1;


    public MorphoImageRefinerProcessor() {

    }

    /**
     * Init the processor
     *
     * @param capturedImage input/output saver
     */
    @Override
    public void init(CapturedImage capturedImage) {
        // A repeated init is ignored, so the engine keeps the width, height and count from the
        // capture that first initialized it.
        if (mInitialized) {
            return;
        }
        Log.d(TAG, "ImageRefinerJni version: " + ImageRefinerJni.getVersion());
        mImageRefiner = new ImageRefinerJni();

        CaptureParameters captureParameters = capturedImage.mCapParameters;
        final CapturedImage.ImageItem imageItem = capturedImage.mImageItems.get(0);
        int width = imageItem.width;
        int height = imageItem.height;
        int num = captureParameters.captureNum;
        // This stores the capture count, which is also passed to initialize below.
        mMaxNum = captureParameters.captureNum;

        Log.d(TAG, "init: width = " + width + ", height = " + height + ", evNum = " + num);
        mImageRefiner.initialize(width, height, num, num, 0);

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
        // One metadata item serves every image item in this call, so all frames added in one call
        // get the same exposure and ISO.
        CapturedImage.MetaItem metaItem = capturedImage.mMetaItem;
        capturedImage.mImageItems.forEach(imageItem -> {
            if (imageItem.mBuffer == null) {
                Log.e(TAG, "addImage, imageItem.mBuffer is null, return.");
                // Inside forEach this return only skips the item with a null buffer; the remaining
                // items are still added.
                return;
            }
            int width = imageItem.width;
            int height = imageItem.height;
            int stride = imageItem.stride;

            Long exposureTimeVal;
            Integer isoVal;
            // The branch is taken only for an HDR capture whose EV list contains captureIndex and
            // whose EV at that index is 0. For example, with captureEvs {0,-2,0,2}, index 2 reuses
            // the values stored at index 0, while index 1 reads its own metadata.
            if (captureParameters.isHdrCapture && captureParameters.captureEvs != null && captureParameters.captureIndex < captureParameters.captureEvs.length && captureParameters.captureEvs[captureParameters.captureIndex] == 0) {
                // Reuse the first EV0 frame's exposure and ISO for all EV0 frames
                if (mExposureTimeVal == null) {
                    // If the result lacks the key, the cache stays null and the next EV0 frame
                    // reads its own metadata again.
                    mExposureTimeVal = metaItem.mTotalCaptureResult.get(TotalCaptureResult.SENSOR_EXPOSURE_TIME);
                }
                exposureTimeVal = mExposureTimeVal;

                if (mIsoVal == null) {
                    isoVal = metaItem.mTotalCaptureResult.get(TotalCaptureResult.SENSOR_SENSITIVITY);
                    mIsoVal =  isoVal;
                } else {
                    isoVal = mIsoVal;
                }
            } else {
                exposureTimeVal = metaItem.mTotalCaptureResult.get(TotalCaptureResult.SENSOR_EXPOSURE_TIME);
                isoVal = metaItem.mTotalCaptureResult.get(TotalCaptureResult.SENSOR_SENSITIVITY);
            }
            // Missing metadata is sent to the engine as 0 rather than as null.
            long exposureTime = exposureTimeVal != null ? exposureTimeVal : 0L;
            int iso = isoVal != null ? isoVal : 0;
            mImageRefiner.addImage(imageItem.mBuffer, width, height, stride, exposureTime, iso);

            if (dumpEnable(captureParameters.mDumpFlag)) {
                // The EV in the dump file name falls back to 0 when the EV list is missing or
                // shorter than captureIndex.
                int ev = captureParameters.captureEvs != null && captureParameters.captureIndex < captureParameters.captureEvs.length
                        ? captureParameters.captureEvs[captureParameters.captureIndex]
                        : 0;
                String dumpAlgoImagePrefix = AlgoDumpUtil.getFileNameForAlgoDump(FLAG_IMAGE_REFINER, true, CameraUtil.instance().createName(captureParameters.dateTaken),
                        width, height, stride, ev, exposureTime, iso,
                        captureParameters.captureIndex);
                AlgoDumpUtil.dumpAlgoImage(imageItem.mBuffer, width, height, stride, captureParameters.mSaveYuv, dumpAlgoImagePrefix);
            }

        });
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

        ImageRefinerJni.EngineParam engineParam = capturedImage.mCapParameters.mImageRefinerParam;
        if (engineParam == null) {
            Log.d(TAG, "EngineParam is null, use getParam.");
            // When the capture supplies no parameters, the engine's own parameter set is fetched
            // and used. It is also what gets written to the parameter dump.
            engineParam = mImageRefiner.getParam(null);
        }
        // Return codes are ORed together, so ret is 0 only if every call returned 0. It is used
        // only to decide whether to log merge info.
        int ret = mImageRefiner.setParam(engineParam);
        // Exposure-fusion bounds are sent only when at least one of them is nonzero. When both are
        // 0, whatever setParam configured stays in place.
        if (engineParam.exposure_fusion_lower != 0 ||
                engineParam.exposure_fusion_upper != 0) {
            ret |= mImageRefiner.setExposureFusionParameters(engineParam.exposure_fusion_lower,
                    engineParam.exposure_fusion_upper);
        }
        CaptureParameters captureParameters = capturedImage.mCapParameters;
        final CapturedImage.ImageItem imageItem = capturedImage.mImageItems.get(0);

        // Set detected face information
        Face[] faces = CameraUtil.getFacesFromResult(capturedImage.mMetaItem.mTotalCaptureResult);
        Size size = new Size(imageItem.width, imageItem.height);
        // Face rectangles from the capture result are mapped from the crop region into the image's
        // width and height before they reach the engine.
        Rect[] faceRectArray = CameraUtil.mapFaceRects(captureParameters.mCropRegion, size, faces);
        ret |= mImageRefiner.addFaceRect(faceRectArray);

        ret |= mImageRefiner.processImage(imageItem.mBuffer);
        // The EV0 cache is cleared whether or not processing succeeded, so a failed burst cannot
        // leak its values into the next one.
        mExposureTimeVal = null;
        mIsoVal = null;
        if (ret == 0) {
            Log.d(TAG, "process, ret = " + ret + " ,getMergeInfo = " + mImageRefiner.getMergeInfo());
        }

        // With the refiner dump bit set, the parameters in use are written to a text file named
        // after the capture time, followed by a dump of the processed image.
        if ((captureParameters.mDumpFlag & AlgoProcessor.FLAG_IMAGE_REFINER) != 0) {
            StringBuilder paramText = new StringBuilder();
            paramText.append("camera_motion_threshold=").append(engineParam.camera_motion_threshold).append("\n");
            paramText.append("ghost_removal_strength=").append(engineParam.ghost_removal_strength).append("\n");
            paramText.append("ghost_rate_threshold=").append(engineParam.ghost_rate_threshold).append("\n");
            paramText.append("color_enhancement=").append(engineParam.color_enhancement_contrast_level).append(",").append(engineParam.color_enhancement_saturation_level).append("\n");
            paramText.append("ghost_map_sharing_enabled=").append(engineParam.ghost_map_sharing_enabled).append("\n");
            paramText.append("mfnr_ghost_removal_strength=").append(engineParam.mfnr_ghost_removal_strength).append("\n");
            paramText.append("mfnr_texture_preservation_level=").append(engineParam.mfnr_texture_preservation_level).append("\n");
            paramText.append("luma_noise_reduction_coeff=").append(engineParam.luma_noise_reduction_coeff).append("\n");
            paramText.append("chroma_noise_reduction_coeff=").append(engineParam.chroma_noise_reduction_coeff).append("\n");
            paramText.append("chroma_noise_reduction_iteration=").append(engineParam.chroma_noise_reduction_iteration).append("\n");
            paramText.append("#mfnr_saturation_compensation_level=").append(engineParam.mfnr_saturation_compensation_level).append("\n");
            paramText.append("#mfnr_luminance_gain=").append(engineParam.mfnr_luminance_gain).append("\n");
            paramText.append("#mfnr_color_gamma=").append(engineParam.mfnr_color_gamma).append("\n");
            paramText.append("#mfnr_contrast_strength=").append(engineParam.mfnr_contrast_strength).append("\n");

            paramText.append("sharpness_enhancement_level=").append(engineParam.sharpness_enhancement_level).append("\n");
            paramText.append("ynr_table=");
            // Values are joined with commas and the line ends after the last one. An empty table
            // writes only the key with no newline, so the next key shares its line.
            for (int i = 0; i < engineParam.ynr_table.length; i ++) {
                paramText.append(engineParam.ynr_table[i]);
                if (i == engineParam.ynr_table.length - 1) {
                    paramText.append("\n");
                } else {
                    paramText.append(",");
                }
            }

            paramText.append("cnr_table=");
            for (int i = 0; i < engineParam.cnr_table.length; i ++) {
                paramText.append(engineParam.cnr_table[i]);
                if (i == engineParam.cnr_table.length - 1) {
                    paramText.append("\n");
                } else {
                    paramText.append(",");
                }
            }

            // Each mapped face is written as left, top, right, bottom, together with its index.
            if (faceRectArray != null && faceRectArray.length > 0) {
                for (int i = 0; i < faceRectArray.length; i ++) {
                    Rect rect = faceRectArray[i];
                    paramText.append(String.format(Locale.US, "# face[%d]={%d,%d,%d,%d}", i, rect.left, rect.top, rect.right, rect.bottom)).append("\n");
                }
            }
            paramText.append("#exposure_fusion_params=").append(engineParam.exposure_fusion_lower).append(",").append(engineParam.exposure_fusion_upper).append("\n");
            paramText.append("#exposure_fusion_face_care_enabled=").append(engineParam.exposure_fusion_face_care_enabled).append("\n");
            paramText.append("#enableBrighterHdr=").append(engineParam.enableBrighterHdr).append("\n");
            paramText.append("#enableEvFiltering=").append(engineParam.enableEvFiltering).append("\n");
            paramText.append(String.format(Locale.US, "# PreviewISO=%d", captureParameters.previewIso)).append("\n");
            paramText.append(String.format(Locale.US, "# drCheckResult=%s", Arrays.toString(captureParameters.originDrCheckResult))).append("\n");
            paramText.append(String.format(Locale.US, "# drMeasureValue=%s", Arrays.toString(captureParameters.originDrMeasureValue))).append("\n");
            paramText.append(String.format(Locale.US, "# captureEvs=%s", Arrays.toString(captureParameters.captureEvs))).append("\n");

            CameraUtil.saveBytes(paramText.toString().getBytes(), CameraUtil.instance().createName(captureParameters.dateTaken) + "_IR_params.txt");


            // The second argument, false, names this as the output dump, taken from the buffer
            // after processImage.
            String dumpAlgoImagePrefix = AlgoDumpUtil.getFileNameForAlgoDump(FLAG_IMAGE_REFINER, false, CameraUtil.instance().createName(captureParameters.dateTaken),
                    imageItem.width, imageItem.height, imageItem.stride);
            AlgoDumpUtil.dumpAlgoImage(imageItem.mBuffer, imageItem.width, imageItem.height, imageItem.stride, captureParameters.mSaveYuv, dumpAlgoImagePrefix);
        }

    }

    /**
     * uninitialize
     */
    @Override
    public void unInit() {
        Log.d(TAG, "unInit");
        // unInit does nothing unless init ran; otherwise it finishes the native engine and allows
        // a later init to build a new one.
        if (!mInitialized) {
            return;
        }

        if (mImageRefiner != null) {
            mImageRefiner.finish();
            mImageRefiner = null;
        }
        mInitialized = false;
    }

    @Override
    public boolean dumpEnable(int dumpFlag) {
        // Dumps are on when the refiner bit of the capture's dump flag is set.
        return (dumpFlag & AlgoProcessor.FLAG_IMAGE_REFINER) != 0;
    }


}
