/*
 * Feeds each captured frame to one processor per bit set in its algoFlags. Processors are cached
 * by flag in a concurrent map, so every frame of a capture reaches the same instance. Each frame
 * passes through init and addImage, and process runs only on the frame whose captureIndex is
 * captureNum - 1. One profile spans from the first handled frame to the end of processing. release
 * uninitialises and drops every cached processor, and finish just calls it.
 */
package eco.shift.camera.imageprocessor;

import eco.shift.camera.debug.Log;
import eco.shift.camera.imageprocessor.algos.AlgoProcessor;
import eco.shift.camera.imageprocessor.algos.MorphoBokehProcessor;
import eco.shift.camera.imageprocessor.algos.MorphoImageRefinerProcessor;
import eco.shift.camera.imageprocessor.algos.MorphoSuperResProcessor;
import eco.shift.camera.util.profiler.Profile;
import eco.shift.camera.util.profiler.Profilers;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Image Processor Wrapper
 */
public class AlgoProcessorWrapper {

    public static final String TAG = "AlgoProcessorWrapper";

    private ConcurrentHashMap<Integer, AlgoProcessor> mProcessorMap = new ConcurrentHashMap<>();

    private Profile mAlgoProfile;

    public AlgoProcessorWrapper() {
    }

    /**
     * Create AlgoProcessor for algoFlag
     * @param algoFlag the algo flag
     * @return the algo processor
     */
    private AlgoProcessor createAlgoProcessor(Integer algoFlag) {
        // Cached processors are reused. A flag other than the three known values gets null and is
        // never cached.
        if (mProcessorMap.containsKey(algoFlag)) {
            return mProcessorMap.get(algoFlag);
        }
        AlgoProcessor algoProcessor = null;
        if (algoFlag == CaptureParameters.ALGO_FLAG_IMAGE_REFINER) {
            algoProcessor = new MorphoImageRefinerProcessor();
        } else if (algoFlag == CaptureParameters.ALGO_FLAG_SUPER_RES) {
            algoProcessor = new MorphoSuperResProcessor();
        } else if (algoFlag == CaptureParameters.ALGO_FLAG_BOKEH) {
            algoProcessor = new MorphoBokehProcessor();
        }
        if (algoProcessor != null) {
            mProcessorMap.put(algoFlag, algoProcessor);
        }
        return algoProcessor;
    }

    /**
     * Attach Image to Algo Processor
     * @param capturedImage the captured image
     * @return false while more images of the capture are expected, true otherwise
     */
    public boolean attachImage(CapturedImage capturedImage) {
        CaptureParameters parameters = capturedImage.mCapParameters;
        // Zero or negative flag sets skip all processing and report true at once.
        if (parameters.algoFlags > 0) {
            int count = 0;
            // Bits are walked from the lowest upward. For algoFlags 6, count 0 gives flag 0 (no
            // processor), count 1 gives 2, count 2 gives 4, and at count 3 the shift reaches 0 and
            // the loop ends.
            while ((parameters.algoFlags >> count) != 0) {
                int flag = parameters.algoFlags & (1 << count);
                AlgoProcessor algoProcessor = createAlgoProcessor(flag);
                if (algoProcessor != null) {
                    // The profile is created lazily and shared across frames until processing
                    // finishes. It is then stopped and cleared for the next capture.
                    if (mAlgoProfile == null) {
                        mAlgoProfile = Profilers.instance().guard("AlgoProcessor START ");
                    }
                    mAlgoProfile.mark("AlgoProcessor init E");
                    algoProcessor.init(capturedImage);
                    mAlgoProfile.mark("AlgoProcessor init X");
                    mAlgoProfile.mark("AlgoProcessor addImage E");
                    algoProcessor.addImage(capturedImage);
                    mAlgoProfile.mark("AlgoProcessor addImage X");
                    // With captureNum 3, frames with index 0 and 1 return false here, and only
                    // index 2 reaches process.
                    if (parameters.captureIndex < parameters.captureNum - 1) {
                        return false;
                    }
                    mAlgoProfile.mark("AlgoProcessor process E");
                    algoProcessor.process(capturedImage);
                    mAlgoProfile.mark("AlgoProcessor process X");
                    mAlgoProfile.stop("AlgoProcessor FINISH");
                    mAlgoProfile = null;
                }
                count++;
            }
        }
        return true;
    }

    public void finish() {
        release();
    }

    public void release() {
        Log.d(TAG, "finish mProcessorMap: " + mProcessorMap);
        // Each processor is uninitialised and then removed through the map's iterator, so later
        // attachImage calls create fresh instances.
        Iterator<AlgoProcessor> it = mProcessorMap.values().iterator();
        while (it.hasNext()) {
            AlgoProcessor processor = it.next();
            if (processor != null) {
                processor.unInit();
                it.remove();
            }
        }
    }

}
