/*
 * Gathers the pieces of each still capture under one sensor timestamp: the
 * frame-number-to-timestamp link recorded at capture start, the capture result or failure, and the
 * image buffers. Once an entry is complete, it passes through two single-threaded handler queues.
 * The pre-process thread reports JPEG images at once and turns YUV images into byte buffers. The
 * image-process thread then runs the algorithm wrapper or encodes a JPEG with EXIF tags and
 * notifies listeners. A shared in-flight counter limits new captures, and per-session failure
 * flags keyed by date taken decide whether a multi-frame capture ends in done or failed.
 */
package eco.shift.camera.imageprocessor;

import android.graphics.ImageFormat;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.HandlerThread;

import com.android.camera.jni.CameraJNI;

import eco.shift.camera.debug.Log;
import eco.shift.camera.device.CameraMetaKey;
import eco.shift.camera.util.CameraUtil;
import eco.shift.camera.util.ExifUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A singleton whose maps are shared between camera callback threads and the two worker threads;
 * mLock guards the plain HashMap of entries.
 */
public class ImageProcessManager {
    private static final String TAG = "ImageProcessManager";
    /**
     * Worker handlers, null until initProcessThread runs and again after onDestroy.
     */
    private Handler mPreProcessHandler;
    private Handler mImageProcessHandler;
    private final Object mLock = new Object();
    /**
     * Images accepted for capture but not yet finished; onStartCapture adds the request's image
     * count, and each finished image takes off one.
     */
    private final AtomicInteger mProcessingCount = new AtomicInteger(0);
    /**
     * Frame number to timestamp, filled in onCaptureStarted and consumed on completion or failure,
     * which lets a capture result find the images sharing its timestamp.
     */
    private final ConcurrentHashMap<Long, Long> mCaptureMaps = new ConcurrentHashMap<>();
    /**
     * Entries keyed by timestamp, guarded by mLock, holding parameters, metadata and image items
     * until complete.
     */
    private final HashMap<Long, CapturedImage> mImageProcessMap = new HashMap<>();
    // Initialize the map to store capture session state; cleared from both worker threads
    private final ConcurrentHashMap<Long,List<Boolean>> mCaptureSessionMap = new ConcurrentHashMap<>();
    // Initialize the map to store result for debug exif info
    private final HashMap<Long,TotalCaptureResult> mTotalCaptureResultMaps = new HashMap<>();
    // Wrapper around the algorithm processor
    private final AlgoProcessorWrapper mAlgoProcessorWrapper = new AlgoProcessorWrapper();

    /**
     * Copy-on-write, so worker threads can iterate while other threads register or unregister
     * listeners.
     */
    private List<ImageProcessListener> mImageProcessListenerList = new CopyOnWriteArrayList<>();

    // A private constructor to prevent external instantiation
    private ImageProcessManager() {
        // The worker threads start as soon as the singleton is first created.
        initProcessThread();
    }

    // A static instance is used to allow for external access in a thread-safe manner.
    private static class LazyHolder {
        /**
         * Built on the first getInstance call, when the JVM initializes this holder class, which
         * it does once.
         */
        private static final ImageProcessManager INSTANCE = new ImageProcessManager();
    }

    // Return the singleton instance of the ImageProcessManager
    public static ImageProcessManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void registerImageProcessListener(ImageProcessListener listener) {
        mImageProcessListenerList.add(listener);
    }

    public void unRegisterImageProcessListener(ImageProcessListener listener) {
        mImageProcessListenerList.remove(listener);
    }

    /**
     * Each handler is created only while null, so calls from the constructor and from onResume do
     * not start duplicate threads.
     */
    public void initProcessThread() {
        if (mPreProcessHandler == null) {
            HandlerThread thread = new HandlerThread("PreProcessThread");
            thread.start();
            mPreProcessHandler = new Handler(thread.getLooper());
        }
        if (mImageProcessHandler == null) {
            HandlerThread thread = new HandlerThread("ImageProcessThread");
            thread.start();
            mImageProcessHandler = new Handler(thread.getLooper());
        }
    }

    public void onResume() {
        Log.d(TAG, "onResume");
        // The singleton outlives the screen; threads quit by onDestroy start again here.
        initProcessThread();
    }

    public void onStartCapture(int count) {
        // The count is added at once; each image's completion path later subtracts one.
        int num = mProcessingCount.addAndGet(count);
        Log.d(TAG, "captureStart, mProcessingImgNum: " + num);
    }

    public void decrementProcessingCount(int count) {
        int num = mProcessingCount.addAndGet(-count);
        Log.d(TAG, "decrementImageNum, mProcessingImgNum: " + num);
    }

    /**
     * Example: with 15 in flight, a request for 5 gives 20 and is allowed, while a request for 6
     * gives 21 and is refused.
     */
    public boolean checkRemainingCount(int newCount) {
        int count = mProcessingCount.get();
        Log.d(TAG, "checkReadyForCapture, mProcessingImgNum: " + count);
        // Do not allow more than 20 images to be processed at the same time
        return count + newCount <= 20;
    }

    /**
     * Callers hold mLock. Whichever of the result or the image arrives first creates the entry,
     * and the other fills it in.
     */
    private CapturedImage tryGetOrCreate(long timestamp) {
        CapturedImage capturedImage = mImageProcessMap.get(timestamp);
        if (capturedImage == null) {
            capturedImage = new CapturedImage();
            mImageProcessMap.put(timestamp, capturedImage);
        }
        return capturedImage;
    }

    /**
     * On a duplicate frame number, the first timestamp is kept and the new one is only logged.
     */
    public void onCaptureStarted(long timestamp, long frameNumber) {
        if (!mCaptureMaps.containsKey(frameNumber)) {
            mCaptureMaps.put(frameNumber, timestamp);
        } else {
            Log.e(TAG, "onCaptureStarted, error with same timestamp");
        }
    }

    /**
     * If the frame number was never registered, timestamp stays 0, so every unmatched result is
     * filed under key 0.
     */
    public void onCaptureCompleted(CaptureParameters parameters, TotalCaptureResult result) {
        // Process the captured image and result
        long frameNumber = result.getFrameNumber();
        long timestamp = 0;
        if (mCaptureMaps.containsKey(frameNumber)) {
            // Removing the mapping keeps the map from growing by one entry per frame.
            timestamp = mCaptureMaps.remove(frameNumber);
        }
        CapturedImage.MetaItem metaItem = new CapturedImage.MetaItem();
        metaItem.mTimestamp = timestamp;
        metaItem.mTotalCaptureResult = result;
        synchronized (mLock) {
            CapturedImage capturedImage = tryGetOrCreate(metaItem.mTimestamp);
            capturedImage.mCapParameters = parameters;
            capturedImage.mMetaItem = metaItem;
            // The check and the post happen under mLock, so when the result and image callbacks
            // run on different threads, the later one sees both halves.
            if (capturedImage.isComplete()) {
                preprocessImage(capturedImage);
            }
        }
    }

    /**
     * The image joins its result through item.mTimestamp, the same key the result gets from
     * mCaptureMaps.
     */
    public void onImageAvailable(CapturedImage.ImageItem item) {
        // Process the captured image and result
        synchronized (mLock) {
            CapturedImage capturedImage = tryGetOrCreate(item.mTimestamp);
            capturedImage.mImageItems.add(item);
            if (capturedImage.isComplete()) {
                preprocessImage(capturedImage);
            }
        }
    }

    /**
     * A failure supplies a meta item flagged failed and a placeholder YUV item with no image. The
     * entry can then complete and take the normal path, where the failed YUV branch sets only the
     * stride.
     */
    public void onCaptureFailed(long frameNum, CaptureParameters parameters) {
        // Process the captured image and result
        synchronized (mLock) {
            long timestamp = 0;
            if (mCaptureMaps.containsKey(frameNum)) {
                timestamp = mCaptureMaps.remove(frameNum);
            }
            CapturedImage capturedImage = tryGetOrCreate(timestamp);
            capturedImage.mCapParameters = parameters;
            CapturedImage.MetaItem metaItem = new CapturedImage.MetaItem();
            metaItem.mTimestamp = timestamp;
            metaItem.mCaptureFailed = true;
            capturedImage.mMetaItem = metaItem;
            CapturedImage.ImageItem imgItem = new CapturedImage.ImageItem();
            imgItem.mTimestamp = timestamp;
            imgItem.format = ImageFormat.YUV_420_888;
            capturedImage.mImageItems.add(imgItem);
            if (capturedImage.isComplete()) {
                preprocessImage(capturedImage);
            }
        }
    }

    /**
     * Runs on the pre-process thread. An AtomicBoolean is used because the forEach lambda can only
     * capture effectively final locals.
     */
    private void preprocessImage(CapturedImage image) {
        mPreProcessHandler.post(() -> {
            AtomicBoolean isNeedPostProcess = new AtomicBoolean(false);
            CopyOnWriteArrayList<CapturedImage.ImageItem> imageItems = image.mImageItems;
            CapturedImage.MetaItem metaItem = image.mMetaItem;
            CaptureParameters parameters = image.mCapParameters;
            imageItems.forEach((item) -> {
                switch (item.format) {
                    case ImageFormat.JPEG:
                        // JPEG items never set the post-process flag, so a JPEG-only entry is
                        // counted down and removed at the end of this task.
                        byte[] jpegBuff = CameraJNI.getBuffer(item.mImage);
                        notifyProcessDone(jpegBuff, item.width,item.height,image);
                        break;
                    case ImageFormat.YUV_420_888:
                        // An invalid burst frame drops its entry and closes the item. The return
                        // only leaves this lambda call, so the remaining items are still visited.
                        if (parameters.mBurstCapture) {
                            if (item.mBurstCaptureValid) {
                                item.mBuffer = CameraJNI.image2ByteBuffer(item.mImage, null);
                                // Stride is set equal to width for the encoder and the YUV dump.
                                item.stride = item.width;
                                isNeedPostProcess.set(true);
                            } else {
                                synchronized (mLock) {
                                    mImageProcessMap.remove(item.mTimestamp);
                                }
                                item.close();
                                return;
                            }
                        } else if (!metaItem.mCaptureFailed) {
                            item.mBuffer = CameraJNI.image2ByteBuffer(item.mImage, null);
                            item.stride = item.width;
                            isNeedPostProcess.set(true);
                        } else {
                            item.stride = item.width;
                            isNeedPostProcess.set(true);
                        }
                        break;
                    default:
                        break;
                }
                // Reached by every item that did not return early, after its buffer or JPEG bytes
                // were taken.
                item.closeImage();
            });
            // Listeners hear that the capture is done before any encoding happens.
            if (mImageProcessListenerList != null && mImageProcessListenerList.size() > 0) {
                for (ImageProcessListener listener : mImageProcessListenerList) {
                    listener.onImageCaptureDone(image);
                }
            }
            if (isNeedPostProcess.get()){
                // Only the timestamp is passed on; the image-process task reads the entry back
                // from the map under mLock.
                attachAndProcessImage(image.mMetaItem.mTimestamp);
            } else {
                decrementProcessingCount(1);
                // Nothing follows for a JPEG or a dropped frame, so its entry goes here.
                synchronized (mLock) {
                    mImageProcessMap.remove(image.mMetaItem.mTimestamp);
                    image.close();
                }
            }
            // The size is read outside the lock and used only for logging.
            Log.d(TAG,"preprocessImage, mImageProcessMap size is " + mImageProcessMap.size());
        });
    }

    /**
     * Runs on the image-process thread. Every branch ends by counting the image down and removing
     * and closing its entry.
     */
    private void attachAndProcessImage(long timestamp) {
        mImageProcessHandler.post(() -> {
            CapturedImage capturedImage;
            synchronized (mLock) {
                capturedImage = mImageProcessMap.get(timestamp);
            }
            CaptureParameters parameters = capturedImage.mCapParameters;
            CapturedImage.MetaItem metaItem = capturedImage.mMetaItem;
            // Burst frames skip session tracking and the algorithm wrapper.
            if (parameters.mBurstCapture) {
                encodeJpegAndCallback(capturedImage);
            } else {
                // Once any frame of this session has failed, this frame and the session's later
                // frames take the failed branch.
                boolean isFailed = checkCaptureSessionState(capturedImage);
                if (!isFailed) {
                    long dateTaken = parameters.dateTaken;
                    // Only the first stored result for a session is kept. encodeJpegAndCallback
                    // removes it and uses it for the debug and EXIF data.
                    if (!mTotalCaptureResultMaps.containsKey(dateTaken)) {
                        mTotalCaptureResultMaps.put(dateTaken,metaItem.mTotalCaptureResult);
                    }
                    // With algorithm flags set, the frame goes to the wrapper, and encoding and
                    // finish happen only when attachImage returns true.
                    if (parameters.algoFlags > 0) {
                        if (mAlgoProcessorWrapper.attachImage(capturedImage)) {
                            encodeJpegAndCallback(capturedImage);
                            mAlgoProcessorWrapper.finish();
                        }
                    } else {
                        encodeJpegAndCallback(capturedImage);
                    }
                } else {
                    mAlgoProcessorWrapper.finish();
                    // Example: with captureNum 4, only the frame with captureIndex 3 reports the
                    // failure, and that also clears the session flags.
                    if (parameters.captureIndex == parameters.captureNum - 1) {
                        // capture failed, notify process failed when last frame arrives
                        notifyProcessFailed(capturedImage);
                    }
                }
            }
            // Reached on the burst, success, failure and wrapper-held paths alike.
            decrementProcessingCount(1);
            synchronized (mLock) {
                if (capturedImage != null) {
                    capturedImage.close();
                }
                mImageProcessMap.remove(timestamp);
            }
        });
    }

    /**
     * Appends this frame's failed flag to the session's list and returns true if any recorded flag
     * is true. Example: flags [false, true] give false for the first frame and true for the second
     * and every later frame until reset. It runs on the image thread while resets can come from
     * the pre-process thread.
     */
    private boolean checkCaptureSessionState(CapturedImage capturedImage) {
        CaptureParameters parameters = capturedImage.mCapParameters;
        long dateTaken = parameters.dateTaken;
        if (!mCaptureSessionMap.containsKey(dateTaken)) {
            mCaptureSessionMap.put(dateTaken, new ArrayList<>());
        }
        mCaptureSessionMap.get(dateTaken).add(capturedImage.mMetaItem.mCaptureFailed);
        List<Boolean> capturedList = mCaptureSessionMap.get(dateTaken);
        for (Boolean result : capturedList) {
            if (result) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dropping the session's flags lets the next capture under that date taken start clean; this
     * runs after every done or failed notification.
     */
    private void resetCaptureSessionState(CapturedImage capturedImage) {
        if (capturedImage != null) {
            CaptureParameters parameters = capturedImage.mCapParameters;
            long dateTaken = parameters.dateTaken;
            if (mCaptureSessionMap != null && mCaptureSessionMap.containsKey(dateTaken)) {
                mCaptureSessionMap.remove(dateTaken);
            }
        }
    }

    /**
     * Encodes only the first image item. The 3A debug data comes from the session's stored result
     * when present, otherwise from this frame's result.
     */
    private void encodeJpegAndCallback(CapturedImage capturedImage) {
        CapturedImage.MetaItem metaItem = capturedImage.mMetaItem;
        CaptureParameters parameters = capturedImage.mCapParameters;
        CopyOnWriteArrayList<CapturedImage.ImageItem> imageItems = capturedImage.mImageItems;
        CapturedImage.ImageItem imageItem = imageItems.get(0);
        TotalCaptureResult result = null;
        byte[] statsDebugData = null;
        if (mTotalCaptureResultMaps.containsKey(parameters.dateTaken)) {
            result = mTotalCaptureResultMaps.remove(parameters.dateTaken);
            statsDebugData = CameraMetaKey.getResultValue(result, CameraMetaKey.KEY_DEBUG_3A_EXIF);
        } else {
            statsDebugData = CameraMetaKey.getResultValue(metaItem.mTotalCaptureResult, CameraMetaKey.KEY_DEBUG_3A_EXIF);
        }
        Log.d(TAG,"encodeJpegAndCallback,3A statsDebugData "
                + statsDebugData + ",length = " + (statsDebugData != null ? statsDebugData.length : 0));
        // The YUV buffer is dumped only for non-burst captures with saving enabled.
        if (imageItem.mBuffer != null && !parameters.mBurstCapture && parameters.mSaveYuv) {
            String algoDumpFileName = AlgoDumpUtil.getFileNameForAlgoDump(
                    CaptureParameters.ALGO_FLAG_IMAGE_REFINER,
                    false,
                    CameraUtil.instance().createName(parameters.dateTaken),
                    imageItem.width,
                    imageItem.height,
                    imageItem.stride);
            AlgoDumpUtil.dumpAlgoImage(imageItem.mBuffer, imageItem.width, imageItem.height, imageItem.stride,
                    true, algoDumpFileName);
        }
        // YUV frames are encoded here. A ready-made JPEG for an intent capture is rotated instead,
        // which matches the orientation of 0 passed to the EXIF step for intent captures.
        if (imageItem.mBuffer != null) {
            imageItem.mJpeg = CameraJNI.encode_jpeg(imageItem.mBuffer, imageItem.width, imageItem.height, imageItem.stride,
                    CameraUtil.getJpegQuality(parameters.mBurstCapture, parameters.isHighPixel), parameters.mirror,
                    parameters.orientation,
                    parameters.mIntentCapture,
                    statsDebugData);
        } else if (imageItem.mJpeg != null && parameters.mIntentCapture) {
            imageItem.mJpeg = CameraUtil.rotate(imageItem.mJpeg,parameters.orientation);
        }
        byte[] jpegWithExif = ExifUtil.addExifTags(imageItem.mJpeg, imageItem.width, imageItem.height,
                parameters.mIntentCapture ? 0 : parameters.orientation,
                result == null ? metaItem.mTotalCaptureResult : result, parameters.mLocation,
                parameters.isFillLightOn);
        notifyProcessDone(jpegWithExif, imageItem.width,imageItem.height,capturedImage);
    }

    /**
     * Called from the pre-process thread for JPEG items and from the image thread after encoding.
     */
    private void notifyProcessDone(byte[] jpegBuff, int width, int height, CapturedImage image) {
        if (mImageProcessListenerList != null && mImageProcessListenerList.size() > 0) {
            for (ImageProcessListener listener : mImageProcessListenerList) {
                listener.onImageProcessDone(jpegBuff,width,height,image);
            }
        }
        resetCaptureSessionState(image);
    }

    private void notifyProcessFailed(CapturedImage image) {
        if (mImageProcessListenerList != null && mImageProcessListenerList.size() > 0) {
            for (ImageProcessListener listener : mImageProcessListenerList) {
                listener.onImageProcessFailed(image);
            }
        }
        resetCaptureSessionState(image);
    }

    /**
     * Posting to the image thread makes the release run after processing tasks already queued
     * there.
     */
    public void onPause() {
        Log.d(TAG, "onPause");
        mImageProcessHandler.post(this::releaseProcessor);
    }

    private void releaseProcessor() {
        synchronized (mLock) {
            Log.d(TAG, "releaseProcessor, mImageProcessMap size = " + mImageProcessMap.size());
            if (mAlgoProcessorWrapper != null) {
                mAlgoProcessorWrapper.release();
            }
        }
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mPreProcessHandler != null) {
            // quitSafely lets messages already due finish. The handlers are cleared, so the next
            // initProcessThread call starts new threads.
            mPreProcessHandler.getLooper().quitSafely();
            mPreProcessHandler = null;
        }
        if (mImageProcessHandler != null) {
            mImageProcessHandler.getLooper().quitSafely();
            mImageProcessHandler = null;
        }
    }

    /**
     * onImageCaptureDone runs on the pre-process thread, onImageProcessFailed on the image-process
     * thread, and onImageProcessDone on either.
     */
    public interface ImageProcessListener {
        void onImageCaptureDone(CapturedImage image);
        void onImageProcessDone(byte[] jpegBuff, int width, int height, CapturedImage image);
        void onImageProcessFailed(CapturedImage image);
    }
}
