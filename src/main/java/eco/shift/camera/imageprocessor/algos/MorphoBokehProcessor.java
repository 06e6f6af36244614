/*
 * Wraps a native single-camera bokeh engine for one still image at a time. init creates the
 * engine, or finishes and reuses an existing one, initializes it from the capture's
 * BokehCaptureParam, and then applies rotation, blur level and optional noise reduction from
 * BokehParam. addImage copies the first image item's bytes into the engine, and process runs the
 * engine and writes the result back into that same buffer. mInitialized and mCaptureBase together
 * gate addImage and process. Because process finishes the engine and nulls it, every new capture
 * needs another init call, which then builds a fresh engine.
 */
package eco.shift.camera.imageprocessor.algos;

import android.util.Range;

import com.galvetec.core.MorphoSingleCameraBase;

import eco.shift.camera.imageprocessor.AlgoDumpUtil;
import eco.shift.camera.imageprocessor.CaptureParameters;
import eco.shift.camera.imageprocessor.CapturedImage;
import eco.shift.camera.util.CameraUtil;
import eco.shift.camera.util.profiler.Profile;
import eco.shift.camera.util.profiler.Profilers;

import java.nio.Buffer;

/**
 * Morpho bokeh algo processor
 *
 * The algo processor work flow:
 * 1. init or re-init
 * init()
 * 1.1 init or re-init process, include set parameters -> init algo
 * 1.2 set process parameters
 *
 * 2. add image(s)
 * addImage()
 *
 * 3. process the image(s)
 * process()
 *
 * 4. reset the initialized state
 * unInit
 */

public class MorphoBokehProcessor implements AlgoProcessor {
    private static final String TAG = "MorphoBokehProcessor";
    private MorphoSingleCameraBase mCaptureBase;
    private boolean mInitialized = false;

    /**
     * calcBlurLevel multiplies the progress value by this step and clamps the result to
     * 0..BLUR_LEVEL_MAX_VALUE. For example, 30 gives 300, 80 gives 800 which is clamped to 750,
     * and -2 gives 0.
     */
    public static final int BLUR_LEVEL_STEP = 10;
    public static final int BLUR_LEVEL_MAX_VALUE = 750;

    public MorphoBokehProcessor() {
    }

    /**
     * Init the processor
     *
     * @param capturedImage input/output saver
     */
    @Override
    public void init(CapturedImage capturedImage) {
        // Each stage is marked on this profile, and stop is reached on both the failure path and
        // the success path.
        Profile time = Profilers.instance().guard("BokehProcessor");
        if (mCaptureBase == null) {
            mCaptureBase = new MorphoSingleCameraBase();
        } else {
            // An engine left over from a capture that never reached process is finished here
            // before initializeForStill runs again on it.
            mCaptureBase.finish();
        }

        MorphoSingleCameraBase.BokehCaptureParam capPrm = capturedImage.mCapParameters.mBokehCaptureParam;
        int err = mCaptureBase.initializeForStill(capPrm.width, capPrm.height, capPrm.format,
                capPrm.segMode, capPrm.dsMode, capPrm.refineMode, capPrm.blurMode, capPrm.imageRotation,
                capPrm.doMultipleSegmentation, capPrm.useNr, capPrm.parallelDnnInference, capPrm.cacheRootDir,
                capPrm.shrinkRatio4Depth);
        time.mark("initializeForStill");
        // A zero code means success. Any other code returns before rotation, blur or noise
        // reduction parameters are set.
        if (err == 0) {
            mInitialized = true;
        } else {
            time.stop();
            return;
        }
        MorphoSingleCameraBase.BokehParam prmSet = capturedImage.mCapParameters.mBokehParam;
        mCaptureBase.setImageRotation(prmSet.imageRotation);
        mCaptureBase.setBlurLevel(calcBlurLevel(prmSet.blurLevel));
        // Noise reduction parameters are only sent when the engine was initialized with useNr, and
        // they are keyed on the main ISO.
        if (capPrm.useNr) {
            mCaptureBase.setNRParam(prmSet.isoMain);
        }
        time.mark("setParam");
        time.stop();
    }

    public static int calcBlurLevel(int progress) {
        return new Range<>(0, BLUR_LEVEL_MAX_VALUE).clamp(progress * BLUR_LEVEL_STEP);
    }

    /**
     * add image to algo processor
     *
     * @param capturedImage the captured image
     */
    @Override
    public void addImage(CapturedImage capturedImage) {

        // The null check is needed because process nulls mCaptureBase but leaves mInitialized
        // true. Frames arriving after process and before the next init are therefore dropped.
        if (!mInitialized || mCaptureBase == null) {
            return;
        }
        CaptureParameters captureParameters = capturedImage.mCapParameters;
        CapturedImage.ImageItem imageItem = capturedImage.mImageItems.get(0);
        // The array is sized to the buffer's full capacity. ByteBuffer.get(byte[]) reads that many
        // bytes from the current position and throws if fewer remain, so the buffer must be
        // positioned at its start.
        byte[] data = new byte[imageItem.mBuffer.capacity()];
        // The input dump is written before the bytes are copied to the engine.
        if (dumpEnable(captureParameters.mDumpFlag)) {
            MorphoSingleCameraBase.BokehCaptureParam param = capturedImage.mCapParameters.mBokehCaptureParam;
            String dumpAlgoImagePrefix = AlgoDumpUtil.getFileNameForAlgoDump(
                    AlgoProcessor.FLAG_BOKEH, true,
                    CameraUtil.instance().createName(captureParameters.dateTaken),
                    imageItem.width, imageItem.height, imageItem.stride, param.imageRotation);
            AlgoDumpUtil.dumpAlgoImage(imageItem.mBuffer, imageItem.width, imageItem.height,
                    imageItem.stride, captureParameters.mSaveYuv, dumpAlgoImagePrefix);
        }
        capturedImage.mImageItems.get(0).mBuffer.get(data);
        mCaptureBase.setImageDataRaw(data);

    }

    /**
     * do the processing
     *
     * @param capturedImage input/output saver
     */
    @Override
    public void process(CapturedImage capturedImage) {
        if (!mInitialized || mCaptureBase == null) {
            return;
        }
        CaptureParameters captureParameters = capturedImage.mCapParameters;
        CapturedImage.ImageItem imageItem = capturedImage.mImageItems.get(0);
        Profile time = Profilers.instance().guard("BokehProcessor");

        mCaptureBase.process();
        time.mark("process");
        // A null result leaves the buffer holding the original input image.
        byte[] resultImage = mCaptureBase.getResultByte();
        if (null != resultImage) {
            ((Buffer) imageItem.mBuffer).rewind();
            // The earlier get in addImage advanced the position, so the rewind above makes the
            // result overwrite the image from its first byte.
            imageItem.mBuffer.put(resultImage);
        }
        if (dumpEnable(captureParameters.mDumpFlag)) {
            MorphoSingleCameraBase.BokehCaptureParam param = capturedImage.mCapParameters.mBokehCaptureParam;
            String dumpAlgoImagePrefix = AlgoDumpUtil.getFileNameForAlgoDump(
                    AlgoProcessor.FLAG_BOKEH, false,
                    CameraUtil.instance().createName(captureParameters.dateTaken),
                    imageItem.width, imageItem.height, imageItem.stride, param.imageRotation);
            AlgoDumpUtil.dumpAlgoImage(imageItem.mBuffer, imageItem.width, imageItem.height,
                    imageItem.stride, captureParameters.mSaveYuv, dumpAlgoImagePrefix);
        }
        time.mark("result");

        // This releases the native engine after a single image. Clearing the field turns later
        // addImage and process calls into no-ops until init creates a new one.
        mCaptureBase.finish();
        time.mark("finish");
        mCaptureBase = null;
        time.stop();
    }

    /**
     * uninitialize
     */
    @Override
    public void unInit() {
        // Only the flag is reset here. An engine that process did not finish stays in mCaptureBase
        // and is finished by the next init.
        mInitialized = false;
    }


    @Override
    public boolean dumpEnable(int dumpFlag) {
        // Dumps are on when the bokeh bit of the capture's dump flag is set.
        return (dumpFlag & AlgoProcessor.FLAG_BOKEH) != 0;
    }
}
