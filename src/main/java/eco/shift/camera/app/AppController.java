/*
 * Coordinates one camera screen: it owns the settings, module, UI, zoom, focus, motion,
 * orientation and location helpers, and routes lifecycle, touch, key, broadcast and settings
 * events between them and the single OneCamera device. onCreate builds the helpers and opens the
 * camera. onCameraOpened then creates a capture session from the current module's
 * SessionCreatorInfo, and the first preview result posts onPreviewStarted, which configures the UI
 * and sets PREVIEW_STARTED. A shutter press goes through tryCapture and doCapture to the module,
 * which reaches captureBurst. Capture frames flow to the module and ImageProcessManager, back
 * through onImageProcessDone to MediaSaver, and end in onMediaSaved updating the thumbnail.
 * mCameraState and mPaused gate nearly all input, and most UI work is posted to mMainHandler.
 */
package eco.shift.camera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import eco.shift.camera.CameraConstant;
import eco.shift.camera.R;
import eco.shift.camera.SHCameraActivity;
import eco.shift.camera.Storage;
import eco.shift.camera.Thumbnail;
import eco.shift.camera.debug.Log;
import eco.shift.camera.device.CameraCharacteristicsInfo;
import eco.shift.camera.device.CameraDeviceInfo;
import eco.shift.camera.device.CameraMetaKey;
import eco.shift.camera.device.CustomHandler;
import eco.shift.camera.device.ImageReaderHelper;
import eco.shift.camera.device.OneCamera;
import eco.shift.camera.device.OneCameraImpl;
import eco.shift.camera.device.SessionCreatorInfo;
import eco.shift.camera.imageprocessor.CaptureParameters;
import eco.shift.camera.imageprocessor.CapturedImage;
import eco.shift.camera.imageprocessor.ImageProcessManager;
import eco.shift.camera.module.SHBaseModule;
import eco.shift.camera.module.video.SHSlowMotionModule;
import eco.shift.camera.module.video.SHVideoModule;
import eco.shift.camera.settings.Keys;
import eco.shift.camera.settings.SHCameraSettingsActivity;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.ui.BottomBar;
import eco.shift.camera.ui.CountDownView;
import eco.shift.camera.ui.ShutterButton;
import eco.shift.camera.ui.preview.PreviewCaptureRequest;
import eco.shift.camera.ui.preview.bokeh.BokehPreviewEngine;
import eco.shift.camera.util.AndroidServices;
import eco.shift.camera.util.AutoFocusHelper;
import eco.shift.camera.util.CameraBGExecutor;
import eco.shift.camera.util.CameraPerformance;
import eco.shift.camera.util.CameraUtil;
import eco.shift.camera.util.ExifUtil;
import eco.shift.camera.util.IntentHelper;
import eco.shift.camera.util.PermissionUtils;
import eco.shift.camera.util.SoundPlayer;
import eco.shift.camera.util.profiler.Profile;
import eco.shift.camera.util.profiler.Profilers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single instance receives settings, bottom bar, media saver, image processor, review,
 * broadcast, camera device, countdown, shutter and orientation callbacks. Each one is forwarded to
 * the current module, CameraAppUI or the camera, so this class is the hub that every other helper
 * calls back into.
 */
public class AppController implements CameraConstant, SettingsManager.OnSettingChangedListener,
        BottomBar.BottomBarListener, MediaSaver.OnMediaSavedListener, ImageProcessManager.ImageProcessListener,
        CameraAppUI.OnIntentReviewClickListener, BroadcastManager.BroadcastCallback,
        OneCamera.CameraStateCallback, CountDownView.OnCountDownStatusListener,
        ShutterButton.OnShutterButtonListener, OrientationManager.OnOrientationChangeListener {
    private static final String TAG = "AppController";
    /**
     * Of the three EIS status values, the code here compares only against EIS_DEFAULT_STATUS:
     * onDestroy writes true to pref_video_eis_key whenever the status is anything else. onCreate
     * starts it at the default.
     */
    private static final int EIS_DEFAULT_STATUS = 0;
    private static final int EIS_CHANGING_STATUS = 1;
    private static final int EIS_CHANGED_STATUS = 2;
    private Context mAppContext;
    private SHCameraActivity mActivity;
    private final IntentHelper mIntentHelper;
    private BroadcastManager mBroadcastManager = null;
    private CameraAppUI mCameraAppUI;
    private boolean mPaused;
    private boolean mCameraOpened = false;
    private boolean mCameraKeyLongPressed = false;
    /**
     * This holds the free storage figure until the first checkStorageState callback replaces it.
     * It becomes -1 when that callback delivers null, and updateStorageHint turns the value into a
     * bottom hint.
     */
    private long mStorageSpaceBytes = 50000000L;
    /**
     * This guard makes a second checkStorageState return at once while one check is still in
     * flight. The storage callback clears it, and beforeStartPreview also clears it so each new
     * preview forces a fresh check.
     */
    private boolean mCheckingStorage = false;
    /**
     * onResume sets this to true. updateFlashAccordingBattery clears it after it has forced both
     * flash settings off once, so the low battery hint and flash override happen at most once per
     * resume.
     */
    private boolean mLowBatteryCheckPending = false;
    /**
     * This is filled from the ACTION_BATTERY_CHANGED extra. Zero or below, including the -1
     * default for a missing extra, makes getBatteryLevel ask BatteryManager instead.
     */
    private int mBatteryLevel;
    private SettingsManager mSettingsManager;
    private ModuleManager mModuleManager;
    private LocationManager mLocationManager;
    private SHBaseModule mCurrentModule;
    private ZoomManager mZoomManager;
    private FocusManager mFocusManager;
    private MotionManager mMotionManager;
    private BokehPreviewEngine mBokehEngine;
    private ImageProcessManager mImageProcessManager;
    private OrientationManager mOrientationManager;
    /**
     * This is set only when no module, UI or zoom handler consumed the back key. onCameraClosed
     * then restores back-key defaults for the closed camera id, and onResume clears the flag.
     */
    private boolean mBackPressed = false;
    private SoundPlayer mSoundPlayer;
    private String mKeyVolumeFunc;
    private OneCamera mOneCamera;
    private Profile mCaptureProfile;
    private DebugExifHelper mDebugExifHelper;
    private boolean mImageProcessListenerResume = false;
    private MyGestureListener mGestureListener = null;
    private GestureDetector mGestureDetector = null;
    /**
     * This holds the URIs saved during a secure camera session, newest first because of add(0,
     * ...). The copy-on-write list lets the thumbnail executor iterate and remove stale entries
     * while the main thread adds new ones or builds the review intent.
     */
    private final CopyOnWriteArrayList<Uri> mSecureUriList = new CopyOnWriteArrayList<>();
    private ImageReaderHelper mImageReaderHelper;
    /**
     * captureBurst closes this gate after submitting a capture. It reopens on the last image of
     * that capture or when a camera opens. onPause blocks on it for up to 2000 ms, so pausing
     * waits briefly for an in-flight capture before closing the session.
     */
    private ConditionVariable mWaitingCaptureDone = new ConditionVariable();
    /**
     * This flag makes only the first onCaptureStarted of a session hand its timestamp to the UI.
     * buildSessionCreatorInfo clears it for every new session.
     */
    private AtomicBoolean mFirstCaptureArrived = new AtomicBoolean(false);
    /**
     * This is a once-per-session latch so afterPreviewStarted, which re-enables the UI and hides
     * the blur, runs only for the first qualifying preview result. buildSessionCreatorInfo resets
     * it.
     */
    private AtomicBoolean mReadyToHideBlur = new AtomicBoolean(false);
    private int mEisChangeStatus;
    private AlertDialog mCameraErrorDialog = null;
    /**
     * This is the state gate read by gestures, shutter handling, frame callbacks and the switch
     * methods. Only PREVIEW_STARTED allows taps, shutter presses and camera switches. Writes go
     * through setCameraState, which logs each transition.
     */
    public CameraState mCameraState = CameraState.PREVIEW_STOPPED;
    /**
     * A single thread runs thumbnail lookups one at a time, off the main thread, because they
     * query the content resolver.
     */
    private final Executor mThumbnailExecutor = Executors.newSingleThreadExecutor();
    /**
     * Camera and background callbacks use postRunnable on this main-looper handler to move UI work
     * onto the main thread. onPause drops everything still queued on it.
     */
    private final CustomHandler mMainHandler = new CustomHandler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * This handles frames from the preview ImageReader. Any frame the module does not take over is
     * closed here so the reader does not run out of buffers. If onPreviewImageAvailable returns
     * true, the module owns the Image and must close it itself.
     */
    private final ImageReaderHelper.ImageAvailableCallback mPreviewImageAvailable = new ImageReaderHelper.ImageAvailableCallback() {
        @Override
        public void onImageAvailable(String id, ImageReader reader) {
            try {
                // acquireLatestImage skips any older queued frames, so a slow consumer only ever
                // sees the newest preview frame. It throws IllegalStateException when too many
                // images are already held, and the catch below logs that.
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    // Frames are still delivered while a snapshot is in progress, so modules that
                    // use preview frames during capture keep receiving them. In every other
                    // non-preview state the frame is closed unseen.
                    if (!isPreviewStarted() && mCameraState != CameraState.SNAPSHOT_IN_PROGRESS) {
                        image.close();
                        return;
                    }
                    if (mCurrentModule == null || !mCurrentModule.onPreviewImageAvailable(image)) {
                        image.close();
                        return;
                    }
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "mPreviewImageAvailable, onImageAvailable", e);
            }
        }
    };

    /**
     * This handles frames from the capture ImageReaders. acquireNextImage takes frames in order,
     * so every frame of a multi-frame capture is delivered. The Image is wrapped in an ImageItem
     * tagged with the reader id, and the same Image goes to the module and then to
     * ImageProcessManager. Nothing here closes it, so those consumers are responsible for
     * releasing it.
     */
    private final ImageReaderHelper.ImageAvailableCallback mCaptureImageAvailable = new ImageReaderHelper.ImageAvailableCallback() {
        @Override
        public void onImageAvailable(String id, ImageReader reader) {
            Image image = reader.acquireNextImage();
            if (image != null) {
                Log.d(TAG, "mCaptureImageAvailable, onImageAvailable, type = " + id + ", size = "
                        + image.getWidth() + "x" + image.getHeight() + ", timestamp = "
                        + image.getTimestamp());
                CapturedImage.ImageItem imageItem = new CapturedImage.ImageItem();
                imageItem.mType = id;
                imageItem.mTimestamp = image.getTimestamp();
                imageItem.width = image.getWidth();
                imageItem.height = image.getHeight();
                // Only plane 0's row stride is recorded. When the image reports no planes, stride
                // keeps whatever default ImageItem gives it.
                if (image.getPlanes() != null && image.getPlanes().length > 0) {
                    imageItem.stride = image.getPlanes()[0].getRowStride();
                }
                imageItem.format = image.getFormat();
                imageItem.mImage = image;
                if (mCurrentModule != null) {
                    mCurrentModule.onCaptureImageAvailable(image, imageItem);
                }
                if (mImageProcessManager != null) {
                    mImageProcessManager.onImageAvailable(imageItem);
                }
            } else {
                Log.e(TAG, "mCaptureImageAvailable, image is null.");
            }
        }
    };

    /**
     * This is the repeating preview request's callback. It runs the preview-start sequence once
     * and feeds every completed result to face detection, focus, the module and the debug EXIF
     * helper.
     */
    private OneCamera.PreviewCallback mPreviewCallback = new OneCamera.PreviewCallback() {
        @Override
        public void onCaptureStarted(CaptureRequest request, long timestamp, long frameNumber) {
            // compareAndSet lets only the first started frame after buildSessionCreatorInfo pass
            // its sensor timestamp to the UI.
            if (mFirstCaptureArrived.compareAndSet(false, true)
                    && mCameraAppUI != null) {
                mCameraAppUI.setFirstCaptureTimestamp(timestamp);
            }
        }

        @Override
        public void onFirstCaptureResultArrived() {
            Log.e(TAG, "onFirstCaptureResultArrived");
            CameraPerformance.setOnFirstPreviewAvailableTime(System.currentTimeMillis());
            // onPreviewStarted only posts work, so mCameraState becomes PREVIEW_STARTED a little
            // later on the main thread. Until then, the isPreviewStarted checks in
            // onCaptureCompleted still fail.
            onPreviewStarted();
        }

        @Override
        public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result) {
            // The blur is hidden only after the posted onPreviewStarted has set PREVIEW_STARTED
            // and the module reports readiness. This can take several frames, and the latch keeps
            // it to one run per session.
            if (isPreviewStarted() && mCurrentModule != null
                    && mCurrentModule.readyToShowPreview()
                    && mReadyToHideBlur.compareAndSet(false, true)) {
                afterPreviewStarted();
            }
            // Faces are posted to the UI for every result, whatever the camera state. The focus
            // manager also sees every result, but the module and the debug EXIF helper see them
            // only while the preview is started.
            Face[] faces = CameraUtil.getFacesFromResult(result);
            mMainHandler.postRunnable(() -> mCameraAppUI.onFaceDetection(faces));
            if (mFocusManager != null) {
                mFocusManager.onCaptureCompleted(result);
            }
            if (mCurrentModule != null && isPreviewStarted()) {
                mCurrentModule.onPreviewCaptureCompleted(result);
            }
            if (mDebugExifHelper != null && isPreviewStarted()) {
                mDebugExifHelper.onPreviewCaptureCompleted(result);
            }
        }
    };

    /**
     * This is the callback for still captures and video snapshots. It drives the flash animation
     * and shutter sound, marks profiling points and reports each frame's start, completion or
     * failure to ImageProcessManager, which pairs results with images.
     */
    private OneCamera.PictureCallback mPictureCallback = new OneCamera.PictureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                                     long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
            Log.e(TAG, "mPictureCallback, onCaptureStarted, frameNumber: " + frameNumber +
                    ", timestamp: " + timestamp);
            // The request tag is cast to CaptureParameters and read directly. Only frame index 0
            // of a non-burst capture starts the flash animation, so a multi-frame capture flashes
            // once.
            CaptureParameters captureParameters = (CaptureParameters) request.getTag();
            if (mCurrentModule != null && captureParameters.captureIndex == 0
                    && !captureParameters.mBurstCapture) {
                startFlashAnimation(true);
            }
            if (mCaptureProfile != null) {
                mCaptureProfile.mark("onCaptureStarted," + "frameNumber = " + frameNumber);
            }
            if (mImageProcessManager != null) {
                mImageProcessManager.onCaptureStarted(timestamp, frameNumber);
            }
            // The shutter sound plays here only when the module lacks quick thumbnails. With quick
            // thumbnails, captureBurst plays it when it requests the preview bitmap, so each
            // capture clicks exactly once.
            if (!mPaused && mCurrentModule != null && mCurrentModule.isCaptureMode()
                    && !mCurrentModule.checkFeatureSupport("func_quick_thumbnails")
                    && captureParameters.captureIndex == 0 && !captureParameters.mBurstCapture) {
                playSound(SoundPlayer.SOUND_SHUTTER);
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            Log.d(TAG, "mPictureCallback, onCaptureCompleted result = " + result.getFrameNumber()
                    + ", timestamp = " + result.get(CaptureResult.SENSOR_TIMESTAMP));
            if (mCaptureProfile != null) {
                mCaptureProfile.mark("onCaptureCompleted");
            }
            CaptureParameters captureParameters = (CaptureParameters) request.getTag();
            if (mImageProcessManager != null) {
                mImageProcessManager.onCaptureCompleted(captureParameters, result);
            }
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId,
                                               long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            Log.d(TAG, "onCaptureSequenceCompleted = " + frameNumber + ", getAeAfLock() = "
                    + mFocusManager.getAeAfLock());
            if (mCaptureProfile != null) {
                mCaptureProfile.mark("onCaptureSequenceCompleted");
            }
            // Tuning algorithm mode 0 and the module's operation mode are restored after every
            // capture sequence, so per-capture tuning does not leak into the preview.
            resetTuningParam();
            // If no AE/AF lock is held, a focus cancel is posted to release the AE lock that
            // captureBurst may have set. With a user lock, only the repeating preview is re-issued
            // so the lock stays in force.
            if (mFocusManager == null || !mFocusManager.getAeAfLock()) {
                // Reset AE.
                if (mOneCamera != null) {
                    resetAeForFlash();
                }
            } else if (mOneCamera != null) {
                mOneCamera.repeatingPreview();
            }
        }

        // A failure is forwarded with its frame number and parameters so the image processor can
        // account for the frame that will never arrive.
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                    CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            Log.e(TAG, "mPictureCallback, onCaptureFailed");
            if (mCaptureProfile != null) {
                mCaptureProfile.mark("onCaptureFailed");
            }
            if (mImageProcessManager != null) {
                CaptureParameters captureParameters = (CaptureParameters) request.getTag();
                mImageProcessManager.onCaptureFailed(failure.getFrameNumber(), captureParameters);
            }
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request,
                                        Surface target, long frameNumber) {
            super.onCaptureBufferLost(session, request, target, frameNumber);
            Log.e(TAG, "mPictureCallback, onCaptureBufferLost, frameNumber: " + frameNumber);
        }
    };

    /**
     * ZoomManager uses this listener to read the active camera id, toggle swipe during pinch zoom,
     * apply and store new ratios, and ask for a switch to another camera id.
     */
    private final ZoomManager.OnZoomChangedListener mZoomChangedListener =
            new ZoomManager.OnZoomChangedListener() {
        @Override
        public String getCurrentCameraId() {
            return mOneCamera != null ? mOneCamera.getCameraId() : null;
        }

        @Override
        public void onZoomStart() {
            setSwipeEnabled(false);
            Log.d(TAG, "onZoomStart");
        }

        @Override
        public void onZoomEnd() {
            Log.d(TAG, "onZoomEnd");
            setSwipeEnabled(true);
        }

        @Override
        public void onZoomValueChanged(float ratio) {
            // The ratio is applied to the device first and then saved under the secure or normal
            // zoom key, so syncZoomFromPrefs restores it next time.
            applyZoomValue(ratio);
            saveZoomRatio(ratio);
        }

        // This is ignored unless the preview is running and the id differs from the open camera.
        // It disables zoom input and writes the camera id setting; onSettingChanged reacts to that
        // write and performs the actual switch. When the target is "2", the stored ratio is set to
        // 0.6.
        @Override
        public void changeCameraSwitch(String zoomCameraId) {
            if (!isPreviewStarted() || mOneCamera == null
                    || zoomCameraId.equals(mOneCamera.getCameraId())) {
                return;
            }
            Log.d(TAG, "changeCameraSwitch, cameraId: " + mOneCamera.getCameraId()
                    + ", zoomCameraId: " + zoomCameraId);
            if (mZoomManager != null) {
                mZoomManager.setEnable(false);
            }
            final String settingKey = mIntentHelper.isSecureCamera() ? "pref_secure_camera_id_key"
                    : "pref_camera_id_key";
            mSettingsManager.set(settingKey, zoomCameraId);
            if ("2".equals(zoomCameraId)) {
                saveZoomRatio(0.6f);
            }
        }
    };

    /**
     * Runs on mThumbnailExecutor because it queries the content resolver. Only the UI update goes
     * back to the main thread.
     */
    private final Runnable mThumbnailRunnable = () -> {
        Thumbnail thumbnail = Thumbnail.getThumbnailFromContentResolver(
                mActivity.getContentResolver(), null);
        mMainHandler.postRunnable(() -> updateThumbnailView(thumbnail, false));
    };

    /**
     * This builds the thumbnail only from URIs saved in the current secure session, on the
     * thumbnail executor. It posts null when none of them still exist.
     */
    private final Runnable mSecureThumbnailRunnable = () -> {
        Thumbnail thumbnail = checkSecureUris(mSecureUriList);
        mMainHandler.postRunnable(() -> updateThumbnailView(thumbnail, false));
    };

    /**
     * FocusManager uses this to reach the camera for focus, metering, locks, exposure compensation
     * and capture. It also reads module feature flags and device characteristics through it.
     */
    private FocusManager.FocusListener mFocusListener = new FocusManager.FocusListener() {
        @Override
        public void triggerAutoFocus(int afMode, float x, float y) {
            // The tap is converted to metering rectangles against the sensor crop for the current
            // zoom, taking sensor orientation and front-camera mirroring into account. When AF
            // regions are unsupported, a zero-weight region is sent instead.
            if (mOneCamera != null) {
                CameraCharacteristicsInfo info = mOneCamera.getCharacteristics();
                if (info == null) {
                    Log.w(TAG, "Could not obtain camera characteristics");
                    return;
                }
                int sensorOrientation = info.getSensorOrientation();
                boolean isMirrored = mOneCamera.isFrontCamera();
                float zoomRatio = (mZoomManager != null) ?
                        mZoomManager.getCurrentZoomRatio() : 1;
                // Ratios below 1 are clamped to 1, so a 0.6 ratio meters against the 1x crop
                // region rather than asking for a crop wider than the 1x region.
                if (zoomRatio < 1) {
                    zoomRatio = 1;
                }
                Rect sensorCrop = info.getCropRegionForZoom(zoomRatio);
                MeteringRectangle[] focusAreas = isAutoFocusRegionSupported() ?
                        AutoFocusHelper.getAeAfRegions(x, y, sensorCrop,
                                sensorOrientation, isMirrored) : AutoFocusHelper.ZERO_WEIGHT_3A_REGION;
                mOneCamera.setFocusMode(afMode, focusAreas, true);
            }
        }

        @Override
        public void setAeRegion(float x, float y) {
            if (mOneCamera != null) {
                CameraCharacteristicsInfo info = mOneCamera.getCharacteristics();
                if (info == null) {
                    Log.w(TAG, "Could not obtain camera characteristics");
                    return;
                }
                int sensorOrientation = info.getSensorOrientation();
                boolean isMirrored = mOneCamera.isFrontCamera();
                float zoomRatio = (mZoomManager != null) ? mZoomManager.getCurrentZoomRatio() : 1;
                if (zoomRatio < 1) {
                    zoomRatio = 1;
                }
                Rect sensorCrop = info.getCropRegionForZoom(zoomRatio);
                MeteringRectangle[] aeRegions = isAutoExposureRegionSupported() ?
                        AutoFocusHelper.getAeAfRegions(x, y, sensorCrop,
                                sensorOrientation, isMirrored) : AutoFocusHelper.ZERO_WEIGHT_3A_REGION;
                mOneCamera.setAeRegion(aeRegions, true);
            }
        }

        @Override
        public void setAEAFLocked(boolean isLocked, boolean hasSurface) {
            // The lock is applied while the preview runs, or when the caller reports no surface.
            // The repeating request is re-issued so the new AE lock takes effect on the next
            // frames.
            if (mOneCamera != null &&
                    (mCameraState == CameraState.PREVIEW_STARTED || !hasSurface)) {
                mOneCamera.setAeLock(isLocked);
                mOneCamera.repeatingPreview();
            }
        }

        @Override
        public void cancelAutoFocus() {
            if (mOneCamera != null && mCurrentModule != null) {
                mOneCamera.setAeLock(false);
                // AE is unlocked before AF is cancelled back to the module's default focus mode.
                // The second argument is false only for video modules.
                mOneCamera.cancelAutoFocus(mCurrentModule.getDefaultFocusMode(),
                        !(mCurrentModule instanceof SHVideoModule));
            }
        }

        @Override
        public void startFaceDetection() {
            AppController.this.startFaceDetection();
        }

        @Override
        public void stopFaceDetection() {
            AppController.this.stopFaceDetection();
        }

        @Override
        public Range getAeCompensationRange() {
            if (mOneCamera != null) {
                CameraCharacteristicsInfo info = mOneCamera.getCharacteristics();
                if (info == null) {
                    Log.w(TAG, "Could not obtain camera characteristics");
                    return null;
                }
                return info.getAeCompensationRange();
            }
            return null;
        }

        @Override
        public void setExposureCompensation(int value) {
            if (mOneCamera != null) {
                mOneCamera.setExposureCompensation(String.valueOf(value));
                mOneCamera.repeatingPreview();
            }
        }

        @Override
        public void cameraCapture(boolean checkAfState, Integer prePreviewIso) {
            Log.d(TAG, "cameraCapture, checkAfState = " + checkAfState
                    + ", prePreviewISO = " + prePreviewIso);
            doCapture(checkAfState, prePreviewIso);
        }

        @Override
        public String getFlashMode() {
            return mCurrentModule != null
                    ? mCurrentModule.getFlashMode() : "off";
        }

        @Override
        public boolean isCountingDown() {
            // This is true if an assistant launch still carries a positive delay or the timer
            // setting is above zero. It reports that a countdown would be used, not that one is
            // running now.
            return (mIntentHelper != null && !mIntentHelper.isOnlyOpenCamera()
                    && mIntentHelper.isLaunchFromAssistant()
                    && mIntentHelper.getDelayTimeFromAssistant() > 0)
                    || mSettingsManager.getInt("pref_camera_timer_key") > 0;
        }

        @Override
        public boolean checkAfStateBeforeCapture() {
            return AppController.this.checkAfStateBeforeCapture();
        }

        @Override
        public boolean isAutoFocusRegionSupported() {
            return mOneCamera.getCharacteristics() != null
                    && mOneCamera.getCharacteristics().isAutoFocusRegionSupported();
        }

        @Override
        public boolean isAutoExposureRegionSupported() {
            return mOneCamera.getCharacteristics() != null
                    && mOneCamera.getCharacteristics().isAutoExposureRegionSupported();
        }

        @Override
        public boolean isManualExposureSupport() {
            return mCurrentModule != null && mCurrentModule
                    .checkFeatureSupport("func_manual_exposure");
        }

        @Override
        public boolean enableAeAfSeparate() {
            return getCurrentModule().checkFeatureSupport("control_ae_af_separate");
        }

        @Override
        public void lockFocus() {
            if (mOneCamera != null) {
                mOneCamera.lockFocus();
            }
        }

        @Override
        public void triggerPreCapture() {
            if (mOneCamera != null) {
                mOneCamera.triggerPreCapture();
            }
        }

        @Override
        public void setSwipeEnabled(boolean enabled) {
            AppController.this.setSwipeEnabled(enabled);
        }

        @Override
        public Rect getPreviewTouchArea() {
            if (mCurrentModule != null) {
                return mCurrentModule.getPreviewTouchArea();
            }
            return null;
        }
    };

    /**
     * These are the screen states that gate input. Tap focus, shutter, long press and camera
     * switch require PREVIEW_STARTED. SNAPSHOT_IN_PROGRESS keeps preview frames flowing but blocks
     * taps, and the switching states are set before the blur so that new input is refused.
     */
    public enum CameraState {
        PREVIEW_STOPPED,
        PREVIEW_STARTED,
        FOCUSING,
        SNAPSHOT_IN_PROGRESS,
        CAMERA_SWITCHING,
        CAPTURE_MODE_SWITCHING,
        PICTURE_SIZE_SWITCHING
    }

    /**
     * This receives gestures from the lazily created detector in onTouchEvent. Down, scroll and
     * fling go to FocusManager, while taps and long presses become touch focus.
     */
    private class MyGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (mFocusManager != null) {
                return mFocusManager.onDown(e);
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(TAG, "onSingleTapUp");
            // The module gets the first chance at a tap. A tap is used for focus only when the
            // preview runs and the module did not consume it.
            if (!mPaused && mCameraState == CameraState.PREVIEW_STARTED
                    && (mCurrentModule == null || !mCurrentModule.onSingleTapUp(e))) {
                // Taps below the bottom of the module's preview touch area are ignored, so taps on
                // overlaying controls do not move focus.
                if (e.getY() > mFocusListener.getPreviewTouchArea().bottom) {
                    Log.d(TAG, "onSingleTapUp: y:" + e.getY()
                            + " bottom:" + mFocusListener.getPreviewTouchArea().bottom);
                    return false;
                }
                tryTriggerAutoFocus((int) e.getX(), (int) e.getY(), false);
            } else {
                Log.e(TAG, "onSingleTapUp, mPaused: " + mPaused
                        + ", mCameraState: " + mCameraState);
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only single-pointer scrolls reach the focus manager, so two-finger pinch zoom does
            // not also drag focus or exposure.
            if (e1 != null && e1.getPointerCount() <= 1
                    && e2 != null && e2.getPointerCount() <= 1) {
                if (mFocusManager != null) {
                    return mFocusManager.onScroll(e1, e2, distanceX, distanceY);
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d(TAG, "onLongPress");
            if (!mPaused && mCameraState == CameraState.PREVIEW_STARTED) {
                tryTriggerAutoFocus((int) e.getX(), (int) e.getY(), true);
            } else {
                Log.e(TAG, "onLongPress, mPaused: " + mPaused
                        + ", mCameraState: " + mCameraState);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mFocusManager != null) {
                return mFocusManager.onFling(e2);
            }
            return false;
        }
    }

    /**
     * The constructor only stores the activity, its application context, a new IntentHelper and
     * the shared ImageReaderHelper. Every other helper is built in onCreate.
     */
    public AppController(SHCameraActivity activity) {
        mAppContext = activity.getApplicationContext();
        mActivity = activity;
        mIntentHelper = new IntentHelper(activity);
        mImageReaderHelper = ImageReaderHelper.instance();
    }

    /**
     * The order matters. Default settings are restored before the module manager and UI are built.
     * The camera id is copied before openCamera, and openCamera runs before setCurrentModule so
     * the new module receives a non-null mOneCamera; while mCurrentModule is still null,
     * createCaptureSession does nothing.
     */
    public void onCreate() {
        Log.d(TAG, "onCreate");
        CameraDeviceInfo.initialize(mAppContext);
        mImageProcessManager = ImageProcessManager.getInstance();
        mImageProcessManager.registerImageProcessListener(this);
        mBroadcastManager = new BroadcastManager(mAppContext, this);
        mBroadcastManager.onCreate();
        mOrientationManager = new OrientationManager(mAppContext);
        mSettingsManager = SettingsManager.instance();
        mIntentHelper.onCreate();
        final String cameraMode = mIntentHelper.getModuleName();
        Keys.restoreDefaultSettings(mSettingsManager);
        mModuleManager = new ModuleManager(this);
        mLocationManager = new LocationManager(mAppContext);
        mSoundPlayer = new SoundPlayer(mAppContext);
        mCameraAppUI = new CameraAppUI(mActivity, this, mSettingsManager);
        mCameraAppUI.prepareModuleUI();
        mCameraAppUI.updatePreviewMode(cameraMode);
        mCameraAppUI.setOnShutterButtonListener(this);
        mZoomManager = new ZoomManager(mActivity);
        mFocusManager = new FocusManager(this, mFocusListener);
        mMotionManager = new MotionManager(mAppContext);
        mMotionManager.setMotionListener(mFocusManager);
        mDebugExifHelper = new DebugExifHelper(mActivity);
        setCameraId();
        openCamera();
        setCurrentModule(cameraMode);
        syncZoomFromPrefs();
        setEisChangeStatus(EIS_DEFAULT_STATUS);
    }

    /**
     * This restores the zoom UI to the stored camera id and ratio, using the secure keys for a
     * secure launch, camera "0" as the default and 1.0 when no ratio is stored.
     */
    private void syncZoomFromPrefs() {
        if (mZoomManager == null || mSettingsManager == null || mIntentHelper == null) {
            return;
        }
        final boolean isSecure = mIntentHelper.isSecureCamera();
        final String cameraId = mSettingsManager.getString(
                isSecure ? "pref_secure_camera_id_key" : "pref_camera_id_key",
                "0");
        float ratio = getPrefZoomRatio();
        mZoomManager.syncZoomUIFromCameraIdAndRatio(cameraId, ratio);
    }

    private String getZoomRatioKey() {
        return mIntentHelper.isSecureCamera() ? "pref_secure_camera_zoom_ratio_key"
                : "pref_camera_zoom_ratio_key";
    }

    /**
     * A missing value falls back to "1.0", and an unparsable one returns 1.0f. For example, a
     * stored "0.6" gives 0.6f.
     */
    private float getPrefZoomRatio() {
        String value = mSettingsManager.getString(getZoomRatioKey(), String.valueOf(1.0f));
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 1.0f;
        }
    }

    private void saveZoomRatio(float ratio) {
        if (mSettingsManager == null || mIntentHelper == null) {
            return;
        }
        mSettingsManager.set(getZoomRatioKey(), String.valueOf(ratio));
    }

    public void onNewIntent(Intent intent) {
        Log.e(TAG, "onNewIntent");
        if (mIntentHelper != null) {
            mIntentHelper.onNewIntent(intent);
        }
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    /**
     * Views and the shutter are disabled until afterPreviewStarted re-enables them. The thumbnail
     * lookup runs off the main thread, and a secure session only queries when it has saved URIs.
     * The camera is opened only if onPause closed it, because onCreate has already opened it on
     * first start.
     */
    public void onResume() {
        Log.e(TAG, "onResume");
        mPaused = false;
        mBackPressed = false;
        mLowBatteryCheckPending = true;
        mImageProcessListenerResume = true;
        if (!mIntentHelper.isSecureCamera()) {
            mThumbnailExecutor.execute(mThumbnailRunnable);
        } else if (!mSecureUriList.isEmpty()) {
            mThumbnailExecutor.execute(mSecureThumbnailRunnable);
        }
        enableAllViews(false, false);
        mCameraAppUI.setShutterButtonEnabled(false);
        if (mImageProcessManager != null) {
            mImageProcessManager.onResume();
        }
        setCameraId();
        // setCurrentModule keeps the existing module when the mode name matches and then only
        // refreshes its pause state. The listener is added after this call, so its own settings
        // writes here are not echoed back.
        setCurrentModule(mIntentHelper.getModuleName());
        mSettingsManager.addListener(this);
        if (!mCameraOpened) {
            openCamera();
        }
        if (mMotionManager != null) {
            mMotionManager.activate();
        }
        if (mOrientationManager != null) {
            mOrientationManager.addOnOrientationChangeListener(this);
            mOrientationManager.enable();
        }
        if (mBroadcastManager != null) {
            mBroadcastManager.onResume();
        }
        if (mCameraAppUI != null) {
            mCameraAppUI.resume();
        }
        if (mCurrentModule != null) {
            mCurrentModule.resume();
        }
        if (mZoomManager != null) {
            mZoomManager.onResume();
        }
        updateRecordLocation();
    }

    /**
     * If the user enabled location tagging but location is off or not granted, the setting is
     * rewritten to false. Locations are recorded only when both the setting and the permission
     * allow it.
     */
    public void updateRecordLocation() {
        boolean enabled = PermissionUtils.isLocationEnabled(mActivity)
                && PermissionUtils.isLocationGranted(mActivity);
        boolean recordLocation = mSettingsManager.getBoolean("pref_camera_record_location_key");
        if (recordLocation) {
            mSettingsManager.set("pref_camera_record_location_key", enabled);
        }
        mLocationManager.recordLocation(enabled && recordLocation);
    }

    /**
     * The capture gate is awaited first, then the session is closed before the camera. Pending
     * main-thread work is dropped, so UI updates posted before the pause never run. For a
     * non-backup mode launch, the mode is stored so the next start reopens it.
     */
    public void onPause() {
        Log.e(TAG, "onPause");
        mPaused = true;
        mImageProcessListenerResume = false;
        mWaitingCaptureDone.block(2000);
        hideCameraScreenIcon();
        closeCaptureSession();
        closeCamera();
        if (mLocationManager != null) {
            mLocationManager.recordLocation(false);
        }
        if (mMotionManager != null) {
            mMotionManager.deactivate();
        }
        if (mOrientationManager != null) {
            mOrientationManager.removeOnOrientationChangeListener(this);
            mOrientationManager.disable();
        }
        if (mSettingsManager != null) {
            mSettingsManager.removeListener(this);
        }
        if (mCameraAppUI != null) {
            mCameraAppUI.pause();
            if (mCameraAppUI.isCountingDown()) {
                setZoomBarVisibility(View.GONE);
                enableAllViews(true, true);
                mCameraAppUI.cancelCountDown();
            }
        }
        // Passing null removes every queued runnable and message, including posted
        // onPreviewStarted or afterPreviewStarted work from the session just closed.
        mMainHandler.removeCallbacksAndMessages(null);
        if (mBroadcastManager != null) {
            mBroadcastManager.onPause();
        }
        if (mCurrentModule != null) {
            mCurrentModule.pause();
        }
        if (mImageProcessManager != null) {
            mImageProcessManager.onPause();
        }
        if (mCameraAppUI != null) {
            mCameraAppUI.releaseSurfaceTexture();
        }
        if (mIntentHelper != null) {
            mIntentHelper.onPause();
            if (mIntentHelper.isCaptureIntent()) {
                // For capture intents the task is removed and the process ends here, so
                // restoreDefaultWhenPause below never runs for them.
                mActivity.finishAndRemoveTask();
                System.exit(0);
            } else if (!mIntentHelper.isCameraModeBackup() && mCurrentModule != null) {
                mSettingsManager.set("pref_camera_mode_key", mCurrentModule.getCameraMode());
            }
        }
        Keys.restoreDefaultWhenPause(mSettingsManager);
    }

    public ZoomManager getZoomManager() {
        return mZoomManager;
    }

    public void onStop() {
        Log.d(TAG, "onStop");
        mLocationManager.disconnect();
    }

    /**
     * Any EIS status other than the default resets pref_video_eis_key to true. The helpers are
     * then released and nulled, and the processor listener is unregistered last.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        hideCameraError();
        if (mEisChangeStatus != EIS_DEFAULT_STATUS) {
            SettingsManager.instance().set("pref_video_eis_key", true);
        }
        if (mCameraAppUI != null) {
            mCameraAppUI.destroy();
        }
        if (mModuleManager != null) {
            mModuleManager.destroy();
            mModuleManager = null;
        }
        if (mBroadcastManager != null) {
            mBroadcastManager.onDestroy();
            mBroadcastManager = null;
        }
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
        if (mImageReaderHelper != null) {
            mImageReaderHelper.destroy();
            mImageReaderHelper = null;
        }
        if (mIntentHelper != null) {
            mIntentHelper.onDestroy();
        }
        if (mSecureUriList != null) {
            mSecureUriList.clear();
        }
        if (mDebugExifHelper != null) {
            mDebugExifHelper.destroy();
            mDebugExifHelper = null;
        }
        if (mZoomManager != null) {
            mZoomManager.reset();
            mZoomManager = null;
        }
        mOrientationManager = null;
        if (mImageProcessManager != null) {
            mImageProcessManager.unRegisterImageProcessListener(this);
        }
    }

    /**
     * The volume key function is read on every press. "volume" returns false so the system changes
     * the volume. "zoom" is treated as "shutter" when the module lacks any of the three zoom
     * features.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mKeyVolumeFunc = getSettingsManager().getString("pref_volume_func_key");
        Log.d(TAG, "onKeyDown, keyCode = " + keyCode + ", keyVolumeFunc = " + mKeyVolumeFunc);
        if ("volume".equals(mKeyVolumeFunc)) {
            return false;
        }
        if (mCurrentModule != null && (!mCurrentModule.checkFeatureSupport(
                "func_camera_zoom")
                || !mCurrentModule.checkFeatureSupport("func_camera_zoom_wide")
                || !mCurrentModule.checkFeatureSupport("func_camera_zoom_double"))
                && "zoom".equals(mKeyVolumeFunc)) {
            mKeyVolumeFunc = "shutter";
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_MENU:
                if (event.isLongPress()) {
                    return true;
                }
                return false;
            // With zoom enabled, volume up adds one zoom step and consumes the key. Otherwise it
            // falls through; the volume down test is identical and also fails, so the key reaches
            // the focus case, which starts a burst on long press and consumes the key.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (mCurrentModule != null && mZoomManager != null
                        && mCurrentModule.checkFeatureSupport("func_camera_zoom")
                        && mCurrentModule.checkFeatureSupport("func_camera_zoom_wide")
                        && mCurrentModule.checkFeatureSupport("func_camera_zoom_double")
                        && "zoom".equals(mKeyVolumeFunc)) {
                    mZoomManager.onZoomValueAdd(1);
                    return true;
                }
                // fall through
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (mCurrentModule != null && mZoomManager != null
                        && mCurrentModule.checkFeatureSupport("func_camera_zoom")
                        && mCurrentModule.checkFeatureSupport("func_camera_zoom_wide")
                        && mCurrentModule.checkFeatureSupport("func_camera_zoom_double")
                        && "zoom".equals(mKeyVolumeFunc)) {
                    mZoomManager.onZoomValueAdd(-1);
                    return true;
                }
                // fall through
            case KeyEvent.KEYCODE_FOCUS:
                if (event.isLongPress()) {
                    mCameraKeyLongPressed = true;
                    onShutterButtonLongPressed();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Volume keys act as a shutter only in "shutter" mode. Releasing after a long press ends the
     * burst. A short press fires a click but still returns false.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp, keyVolumeFunc: " + mKeyVolumeFunc);
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if ("shutter".equals(mKeyVolumeFunc)) {
                    if (mCameraKeyLongPressed) {
                        mCameraKeyLongPressed = false;
                        onShutterButtonLongPressedReleased();
                        return true;
                    } else {
                        onShutterButtonClick();
                    }
                }
                return false;
            // Camera, headset, focus, D-pad center and generic game buttons take a picture on
            // release and consume the key.
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_1:
            case KeyEvent.KEYCODE_BUTTON_2:
            case KeyEvent.KEYCODE_BUTTON_3:
            case KeyEvent.KEYCODE_BUTTON_4:
            case KeyEvent.KEYCODE_BUTTON_5:
            case KeyEvent.KEYCODE_BUTTON_6:
            case KeyEvent.KEYCODE_BUTTON_7:
            case KeyEvent.KEYCODE_BUTTON_8:
            case KeyEvent.KEYCODE_BUTTON_9:
            case KeyEvent.KEYCODE_BUTTON_10:
            case KeyEvent.KEYCODE_BUTTON_11:
            case KeyEvent.KEYCODE_BUTTON_12:
            case KeyEvent.KEYCODE_BUTTON_13:
            case KeyEvent.KEYCODE_BUTTON_14:
            case KeyEvent.KEYCODE_BUTTON_15:
            case KeyEvent.KEYCODE_BUTTON_16:
                onShutterButtonClick();
                return true;
            default:
                return false;
        }
    }

    /**
     * The module, then the UI, then the zoom manager may consume back. If none does, mBackPressed
     * is set and false lets the activity handle back, which later makes onCameraClosed restore
     * defaults.
     */
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (mCurrentModule != null && mCurrentModule.onBackPressed()) {
            return true;
        }
        if (mCameraAppUI != null && mCameraAppUI.onBackPressed()) {
            return true;
        }
        if (mZoomManager != null && mZoomManager.onBackPressed()) {
            return true;
        }
        mBackPressed = true;
        return false;
    }

    public Intent getIntent() {
        return mActivity != null ? mActivity.getIntent() : null;
    }

    /**
     * This copies the stored camera id into the settings manager's current id, from the secure or
     * normal key, with "0" as the default.
     */
    private void setCameraId() {
        boolean isSecureCamera = mIntentHelper.isSecureCamera();
        if (isSecureCamera) {
            mSettingsManager.setCameraId(mSettingsManager.getString(
                    "pref_secure_camera_id_key", "0"));
        } else {
            mSettingsManager.setCameraId(mSettingsManager.getString(
                    "pref_camera_id_key", "0"));
        }
    }

    public void setCameraState(CameraState state) {
        Log.d(TAG, "setCameraState, mCameraState: " + mCameraState + "->" + state);
        mCameraState = state;
    }

    public void setEisChangeStatus(int status) {
        Log.d(TAG, "setEisChangeStatus, mEisChangeStatus : "
                + mEisChangeStatus + " -> " + status);
        mEisChangeStatus = status;
    }

    /**
     * The capture gate is opened so onPause cannot wait on a capture from an earlier device.
     * Display orientation and mirroring are set before the session is created.
     */
    @Override
    public void onCameraOpened(String cameraId) {
        CameraPerformance.setOnCameraOpenedTime(System.currentTimeMillis());
        mWaitingCaptureDone.open();
        handleCameraOpened();
        createCaptureSession();
    }

    /**
     * The preview GL is released for every close. Back-key defaults are restored for this camera
     * id only when the close followed an unconsumed back press.
     */
    @Override
    public void onCameraClosed(String cameraId) {
        Log.d(TAG, "onCameraClosed, cameraId: " + cameraId);
        mCameraAppUI.releasePreviewGL();
        if (mBackPressed) {
            Keys.restoreDefaultWhenBack(mSettingsManager, cameraId);
        }
    }

    @Override
    public void onError(String cameraId, int error) {
        Log.e(TAG, "onError, cameraId: " + cameraId + ", error: " + error);
        showCameraError();
    }

    @Override
    public void onFailure() {
        Log.e(TAG, "onFailure");
        showCameraError();
    }

    private void hideCameraError() {
        if (mCameraErrorDialog != null) {
            if (mCameraErrorDialog.isShowing()) {
                mCameraErrorDialog.dismiss();
            }
            mCameraErrorDialog = null;
        }
    }

    /**
     * Nothing is shown once the activity is finishing or destroyed. Any older dialog is dismissed
     * first so only one exists. The dialog cannot be cancelled, and its button finishes the
     * activity.
     */
    private void showCameraError() {
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }
        final Resources res = mActivity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(res.getString(R.string.camera_error_title))
                .setMessage(res.getString(R.string.error_cannot_connect_camera))
                .setPositiveButton(res.getString(R.string.dialog_dismiss),
                        (dialog, which) -> mActivity.finish())
                .setCancelable(false);
        hideCameraError();
        mCameraErrorDialog = builder.create();
        mCameraErrorDialog.setCancelable(false);
        mCameraErrorDialog.setCanceledOnTouchOutside(false);
        mCameraErrorDialog.show();
    }

    /**
     * The repeating preview starts as soon as the session is configured. The first result then
     * triggers the preview-start sequence.
     */
    @Override
    public void onConfigured() {
        CameraPerformance.setOnSessionConfiguredTime(System.currentTimeMillis());
        mOneCamera.repeatingPreview();
    }

    @Override
    public void onConfigureFailed() {
        if (mImageReaderHelper != null) {
            mImageReaderHelper.releaseImageReader();
        }
    }

    /**
     * This uses the shared OneCamera instance and registers this object for state callbacks before
     * opening the id stored under the secure or normal key. mCameraOpened becomes true even if no
     * instance exists.
     */
    public void openCamera() {
        final OneCamera oneCamera = OneCameraImpl.instance();
        mOneCamera = oneCamera;
        if (oneCamera != null) {
            oneCamera.setCameraStateCallback(this);
            boolean isSecureCamera = mIntentHelper.isSecureCamera();
            String cameraId = mSettingsManager.getString(
                    isSecureCamera ? "pref_secure_camera_id_key" :
                            "pref_camera_id_key",
                    "0");
            mOneCamera.openCamera(cameraId);
        }
        mCameraOpened = true;
    }

    /**
     * Everything runs on the main thread. The UI is re-enabled, and an assistant launch with a
     * positive delay fires the shutter automatically; tryCapture turns that into a countdown. The
     * blur is hidden last, after the preview has rendered.
     */
    private void afterPreviewStarted() {
        mMainHandler.postRunnable(() -> {
            mCameraAppUI.changePreviewUI();
            updateFlashAccordingBattery();
            enableAllViews(true, true);
            mCameraAppUI.setShutterButtonEnabled(true);
            updateGridLinesState(true);
            if (mIntentHelper.isLaunchFromAssistant() && !mIntentHelper.isOnlyOpenCamera()
                    && mIntentHelper.getDelayTimeFromAssistant() > 0) {
                onShutterButtonClick();
            }
            // hide blur after preview rendered
            mCameraAppUI.hideBlurImage();
            CameraPerformance.setOnHideBlurImage(System.currentTimeMillis());
            CameraPerformance.showStartUpTimes();
        });
    }

    /**
     * The once-per-session latches are reset here. The module builds the reader surfaces with both
     * image callbacks, and the UI's preview surface is added. mPaused is checked again after
     * building, so a pause that happens meanwhile yields null and no session.
     */
    @Override
    public SessionCreatorInfo buildSessionCreatorInfo() {
        mFirstCaptureArrived.set(false);
        mReadyToHideBlur.set(false);
        if (!mPaused && mCurrentModule != null) {
            Log.d(TAG, "buildSessionCreatorInfo E, mCurrentModule = " + mCurrentModule);
            final SessionCreatorInfo info = mCurrentModule
                    .createSessionCreatorInfo(mPreviewImageAvailable, mCaptureImageAvailable);
            Log.d(TAG, "buildSessionCreatorInfo, previewSurface = "
                    + mCameraAppUI.getPreviewSurface());
            info.addPreviewSurface(mCameraAppUI.getPreviewSurface());
            Log.d(TAG, "buildSessionCreatorInfo X");
            return mPaused ? null : info;
        }
        Log.d(TAG, "buildSessionCreatorInfo, mPaused = " + mPaused
                + ", mCurrentModule = " + mCurrentModule);
        return null;
    }

    /**
     * The preview callback is installed before the session is created, so the first result of the
     * new session is not missed. With no module, nothing is created.
     */
    public void createCaptureSession() {
        if (mCurrentModule != null) {
            mOneCamera.setPreviewCallback(mPreviewCallback);
            mOneCamera.createCaptureSession();
        }
    }

    /**
     * The state drops to PREVIEW_STOPPED first, so frames still arriving from the closing session
     * are ignored. The touch focus reset is posted to the main thread.
     */
    public void closeCaptureSession() {
        setCameraState(CameraState.PREVIEW_STOPPED);
        mMainHandler.postRunnable(() -> {
            if (mFocusManager != null) {
                mFocusManager.resetTouchFocus();
            }
        });
        if (mOneCamera != null) {
            mOneCamera.closeCaptureSession();
        }
    }

    public void closeCamera() {
        setCameraState(CameraState.PREVIEW_STOPPED);
        if (mOneCamera != null) {
            mOneCamera.closeCamera();
        }
        mCameraOpened = false;
    }


    /**
     * This runs before the repeating preview. It stamps the EXIF time zone, chooses face detection
     * by module feature, uses center-weighted metering, re-applies the current zoom and turns
     * screen flash off. It then sizes the preview and crop for the module and starts a storage
     * check with the guard cleared.
     */
    @Override
    public void beforeStartPreview() {
        if (mOneCamera != null) {
            mOneCamera.setTimeZoneOffset(ExifUtil.getTimeZone(System.currentTimeMillis()));
            if (mCurrentModule != null && mCurrentModule
                    .checkFeatureSupport("func_face_detection")) {
                mOneCamera.startFaceDetection();
            } else {
                mOneCamera.stopFaceDetection();
            }
            mOneCamera.setExposureMeteringMode(CameraMetaKey.EXPOSURE_METERING_CENTER_WEIGHTED);
        }
        if (mZoomManager != null) {
            setupZoom();
            setZoomConfig();
            // The zoom manager's current ratio is applied even though the preview is not yet
            // started. applyZoomValue then only sets the request values, and the first repeating
            // request carries them.
            applyZoomValue(mZoomManager.getCurrentZoomRatio());
        }
        onSelfieScreenFlashChanged(false);
        mCurrentModule.beforeStartPreview();
        Size previewSize = mCurrentModule.getPreviewSize();
        mCameraAppUI.setPreviewSize(previewSize);
        CameraCharacteristicsInfo info = mOneCamera.getCharacteristics();
        if (info == null) {
            Log.w(TAG, "Could not obtain camera characteristics");
        } else {
            Rect cropRect = info.getSensorCropRegionBySize(previewSize);
            mCameraAppUI.setCropRegion(cropRect);
        }
        mMainHandler.postRunnable(() -> {
            if (mCameraAppUI != null) {
                updateCameraSwitchButton();
                mCameraAppUI.updateCameraSettingMenu();
            }
        });
        updateStorageState();
        mCheckingStorage = false;
        checkStorageState();
        mCameraAppUI.updateZoomUIHeight(mCurrentModule.getCameraMode());
    }

    /**
     * All of this runs on the main thread. Zoom controls are configured from the module's zoom,
     * wide and double flags. PREVIEW_STARTED is set last, so taps, the shutter and the hide-blur
     * check stay blocked until the UI is ready.
     */
    private void onPreviewStarted() {
        mMainHandler.postRunnable(() -> {
            if (mCameraAppUI != null) {
                mCameraAppUI.onPreviewStarted();
                boolean isSecure = mIntentHelper.isSecureCamera();
                String cameraId = mSettingsManager.getString(
                        isSecure ? "pref_secure_camera_id_key"
                                : "pref_camera_id_key",
                        "0");
                mCameraAppUI.setCameraId(cameraId);
                if (mCurrentModule != null) {
                    if (mCurrentModule.checkFeatureSupport("func_face_detection")) {
                        startFaceDetection();
                    }
                    mCurrentModule.onPreviewStarted();
                    if (mZoomManager != null) {
                        boolean supportZoom = mCurrentModule
                                .checkFeatureSupport("func_camera_zoom");
                        boolean supportWide = mCurrentModule
                                .checkFeatureSupport("func_camera_zoom_wide");
                        boolean supportDouble = mCurrentModule
                                .checkFeatureSupport("func_camera_zoom_double");
                        mZoomManager.setZoomBtnView(supportWide, supportZoom, supportDouble);
                        setZoomBarVisibility(supportZoom ? View.VISIBLE : View.GONE);
                        mZoomManager.setShowSeekZoomBar(supportWide && supportDouble);
                        mZoomManager.setScaleGesture(supportWide && supportDouble);
                        // With both zoom and wide support, the selected zoom button follows the
                        // open camera. Otherwise the default button is chosen and the bar is reset
                        // to 1x.
                        if (supportZoom && supportWide) {
                            mZoomManager.changeZoomBtnSelectedCurrentCamera();
                        } else {
                            mZoomManager.changeZoomBtnSelectedDefault();
                            mZoomManager.onZoomBarChange(1f);
                        }
                        mZoomManager.updateZoomBtnBodyUI();
                    }
                }
                if (mFocusManager != null) {
                    mFocusManager.onPreviewStarted();
                }
                setCameraState(CameraState.PREVIEW_STARTED);
            }
        });
    }

    public boolean isPreviewStarted() {
        return mCameraState == CameraState.PREVIEW_STARTED;
    }

    /**
     * AE is released indirectly through the focus manager's cancelAutoFocus, which calls back into
     * FocusListener.cancelAutoFocus and clears the AE lock.
     */
    private void resetAeForFlash() {
        mMainHandler.postRunnable(() -> {
            if (mFocusManager != null) {
                mFocusManager.cancelAutoFocus();
            }
        });
    }

    private void resetTuningParam() {
        if (mOneCamera != null) {
            mOneCamera.setTuningAlgoMode(0);
            mOneCamera.setTuningOperationMode(mCurrentModule.getTuningOperationMode());
        }
    }

    /**
     * Video modules take a video snapshot and skip the rest. Otherwise AE may be locked, an
     * optional quick preview-based image is requested, and the real capture is submitted. The
     * image processor is told how many frames to expect, and the capture gate is closed until the
     * last frame is done.
     */
    public void captureBurst(CaptureParameters captureParameters) {
        if (mOneCamera != null) {
            if (mCurrentModule instanceof SHVideoModule) {
                if (mCaptureProfile != null) {
                    mCaptureProfile.mark("Video Snapshot");
                }
                mOneCamera.videoSnapshot(captureParameters, mPictureCallback);
                return;
            }
            // Because && binds tighter than ||, every non-HDR capture locks AE. An HDR capture
            // locks only when its EV list is non-empty and CameraUtil.isZeroEv accepts it, so an
            // HDR capture with a null or empty list leaves AE unlocked.
            if (!captureParameters.isHdrCapture
                    || captureParameters.captureEvs != null
                    && captureParameters.captureEvs.length > 0
                    && CameraUtil.isZeroEv(captureParameters.captureEvs)) {
                setAeLock(true);
            }
            // With quick thumbnails, a non-burst capture first reserves a temporary media URI. A
            // preview bitmap is then JPEG-encoded at quality 85 and saved as a temporary image
            // through onImageShotDone, ahead of the full capture.
            if (mCurrentModule.checkFeatureSupport("func_quick_thumbnails")) {
                if (!captureParameters.mBurstCapture) {
                    captureParameters.title = CameraUtil.instance().createName(captureParameters.dateTaken);
                    MediaSaver.MediaInfo media = MediaSaver.MediaInfo.converter(captureParameters, 1, 1);
                    media.temporaryImage = true;
                    Uri uri = Storage.makeUri(media);
                    // A null URI only shows a toast. The capture still proceeds with
                    // captureParameters.uri set to null.
                    if (uri == null) {
                        Toast.makeText(mActivity, R.string.storage_not_accessible, Toast.LENGTH_SHORT).show();
                    }
                    captureParameters.uri = uri;
                }
                PreviewCaptureRequest captureRequest = new PreviewCaptureRequest(PreviewCaptureRequest.TYPE_PREVIEW,
                        4, tempBitmap -> {
                    // If no preview bitmap arrives, the reserved URI is dropped from the
                    // parameters, so the full-resolution save does not reuse it.
                    if (tempBitmap == null) {
                        captureParameters.uri = null;
                        return;
                    }
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    tempBitmap.compress(Bitmap.CompressFormat.JPEG,
                            85, outputStream);
                    CameraPerformance.setOnBitmapReceivedTime(System.currentTimeMillis());
                    CapturedImage capturedImage = new CapturedImage();
                    capturedImage.mCapParameters = captureParameters;
                    if (!captureParameters.mBurstCapture) {
                        onImageShotDone(outputStream.toByteArray(), tempBitmap.getWidth(),
                                tempBitmap.getHeight(), capturedImage, true);
                    }
                });
                if (mOneCamera.isFrontCamera()) {
                    captureRequest.setMirror(captureParameters.mirror);
                }
                captureRequest.setOrientation(mOrientationManager.getOrientation());
                CameraPerformance.setRequestQuickImgTime(System.currentTimeMillis());
                mCameraAppUI.obtainPreviewBitmap(captureRequest);
                if (!mPaused && mCurrentModule != null && mCurrentModule.isCaptureMode()
                        && captureParameters.captureIndex == 0 && !captureParameters.mBurstCapture) {
                    playSound(SoundPlayer.SOUND_SHUTTER);
                }
            }
            if (mCaptureProfile != null) {
                mCaptureProfile.mark("Photo Capture");
            }
            mOneCamera.captureBurst(captureParameters, mPictureCallback);
            if (mImageProcessManager != null) {
                mImageProcessManager.onStartCapture(captureParameters.captureNum);
            }
            // The gate is closed only after the capture is submitted. onImageCaptureDone reopens
            // it when the frame with index captureNum - 1 is done.
            mWaitingCaptureDone.close();
        }
    }

    private void setAeLock(boolean lock) {
        if (mOneCamera != null) {
            mOneCamera.setAeLock(lock);
            mOneCamera.repeatingPreview();
        }
    }

    /**
     * All sounds, including the countdown ticks, are silenced when the shutter sound setting is
     * off.
     */
    public void playSound(int id) {
        if (mSoundPlayer != null && mSettingsManager.getBoolean("pref_camera_shutter_sound_key")) {
            mSoundPlayer.playSound(id);
        }
    }

    /**
     * Both the crop region and the zoom ratio are written to the request. The repeating request is
     * re-issued only while the preview runs; otherwise the next preview start picks the values up.
     */
    private void applyZoomValue(float ratio) {
        if (mOneCamera != null) {
            CameraCharacteristicsInfo info = mOneCamera.getCharacteristics();
            if (info == null) {
                Log.w(TAG, "Could not obtain camera characteristics");
                return;
            }
            Rect rect = info.getCropRegionForZoom(ratio);
            mOneCamera.setCropRegion(rect);
            mOneCamera.setZoomRatio(ratio);
            if (mCameraState == CameraState.PREVIEW_STARTED) {
                mOneCamera.repeatingPreview();
            }
        }
    }

    public void updateCameraSwitchButton() {
        if (mCameraAppUI != null) {
            boolean supportSwitch =
                    mCurrentModule.checkFeatureSupport("func_front_camera");
            mCameraAppUI.setCameraSwitchButtonVisibility(
                    supportSwitch ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A missing zoom range gives min and max of 1, which leaves zoom fixed at 1x for that camera.
     */
    private void setupZoom() {
        if (mZoomManager != null) {
            CameraCharacteristicsInfo info = mOneCamera.getCharacteristics();
            if (info == null) {
                Log.w(TAG, "Could not obtain camera characteristics");
                return;
            }
            Range<Float> zoom = info.getZoomRatioRange();
            float min = zoom != null ? zoom.getLower() : 1f;
            float max = zoom != null ? zoom.getUpper() : 1f;
            mZoomManager.setupZoom(min, max, mOneCamera.getCameraId(), mZoomChangedListener);
        }
    }

    private void setZoomConfig() {
        if (mCurrentModule != null) {
            boolean supportZoom = mCurrentModule
                    .checkFeatureSupport("func_camera_zoom");
            boolean supportWide = mCurrentModule
                    .checkFeatureSupport("func_camera_zoom_wide");
            boolean supportDouble = mCurrentModule
                    .checkFeatureSupport("func_camera_zoom_double");
            boolean supportScaleGesture = mCurrentModule
                    .checkFeatureSupport("func_camera_zoom_scale_gesture");
            mZoomManager.setZoomConfig(mCurrentModule.getCameraMode(), supportZoom,
                    supportWide, supportDouble, supportScaleGesture);
        }
    }

    /**
     * The preview orientation comes from the current display rotation and the device
     * characteristics, and front cameras are mirrored. Nothing changes when the camera or its
     * characteristics are unavailable.
     */
    private void handleCameraOpened() {
        int displayRotation = CameraUtil.getDisplayRotation();
        if (mOneCamera != null) {
            CameraCharacteristicsInfo info = mOneCamera.getCharacteristics();
            if (info != null) {
                int orientation = info.getDisplayOrientation(displayRotation);
                boolean isMirrored = mOneCamera.isFrontCamera();
                if (mCameraAppUI != null) {
                    mCameraAppUI.setDisplayOrientation(orientation);
                    mCameraAppUI.setMirror(isMirrored);
                }
            } else {
                Log.e(TAG, "handleCameraOpened, info is null ");
            }
        } else {
            Log.e(TAG, "handleCameraOpened, mOneCamera is null");
        }
    }

    private void startFaceDetection() {
        mMainHandler.postRunnable(() -> {
            if (mCameraAppUI != null) {
                mCameraAppUI.startFaceDetection();
            }
        });
    }

    private void stopFaceDetection() {
        mMainHandler.postRunnable(() -> {
            if (mCameraAppUI != null) {
                mCameraAppUI.stopFaceDetection();
            }
        });
    }

    /**
     * The change is posted to the main thread. The zoom manager follows it only when the module
     * supports zoom, so zoom stays disabled in modes without it.
     */
    public void enableAllViews(boolean enable, boolean alpha) {
        mMainHandler.postRunnable(() -> {
            if (mCameraAppUI != null) {
                mCameraAppUI.enableAllViews(enable, alpha);
            }
            if (mZoomManager != null && mCurrentModule != null
                    && mCurrentModule.checkFeatureSupport("func_camera_zoom")) {
                mZoomManager.setEnable(enable);
            }
        });
    }

    public void resetZoomManager() {
        mMainHandler.postRunnable(() -> {
            if (mZoomManager != null) {
                Log.d(TAG, "resetZoomManager");
                mZoomManager.reset();
            }
        });
    }

    /**
     * ZoomManager receives true only for View.GONE. Both VISIBLE and INVISIBLE pass false.
     */
    public void setZoomBarVisibility( int visibility) {
        if (mZoomManager != null) {
            mZoomManager.setZoomBarVisibility(visibility == View.GONE);
        }
    }

    public void enableCameraSetting(String key, boolean enable, boolean animate) {
        if (mCameraAppUI != null) {
            mCameraAppUI.enableCameraSetting(key, enable, animate);
        }
    }

    /**
     * Every change goes first to the module, the UI and the intent helper. Then a few keys trigger
     * work here: opening settings, switching camera, changing mode, rebuilding the session for
     * size or frame-rate changes, or reopening the camera for EIS and high pixel modes.
     */
    @Override
    public void onSettingChanged(SettingsManager settingsManager, String key) {
        Log.d(TAG, "onSettingChanged, key = " + key + ", value = " + settingsManager.getString(key));
        if (mCurrentModule != null) {
            mCurrentModule.onSettingChanged(settingsManager, key);
        }
        if (mCameraAppUI != null) {
            mCameraAppUI.onSettingChanged(settingsManager, key);
        }
        if (mIntentHelper != null) {
            mIntentHelper.onSettingChanged(settingsManager, key);
        }
        if ("pref_camera_setting_key".equals(key)) {
            // The settings screen receives the open camera id and module capability flags. The
            // volume-key option is offered only when all three zoom features are supported.
            Intent intent = new Intent(mAppContext, SHCameraSettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("pref_camera_id_key", mOneCamera.getCameraId());
            bundle.putBoolean("pref_category_photo", mCurrentModule.checkFeatureSupport("pref_category_photo"));
            bundle.putBoolean("pref_category_video", mCurrentModule.checkFeatureSupport("pref_category_video"));
            bundle.putBoolean("pref_volume_func_key", mCurrentModule.checkFeatureSupport(
                    "func_camera_zoom") && mCurrentModule.checkFeatureSupport(
                    "func_camera_zoom_wide") && mCurrentModule.checkFeatureSupport(
                            "func_camera_zoom_double"));
            bundle.putBoolean("pref_video_eis_key", mCurrentModule.checkFeatureSupport(
                    "pref_video_eis_key"));
            bundle.putBoolean("pref_camera_timer_key", mCurrentModule.checkFeatureSupport(
                    "pref_camera_timer_key"));
            intent.putExtra("setting_intent_data", bundle);
            mActivity.startActivity(intent);
        } else if ("pref_camera_id_key".equals(key) || "pref_secure_camera_id_key".equals(key)) {
            // The new value becomes the current camera id before switchCamera runs. Both the
            // switch button and zoom-driven camera changes arrive through this branch.
            settingsManager.setCameraId(settingsManager.getString(key));
            switchCamera();
        } else if ("pref_camera_wide_angle_key".equals(key)) {
            if (mCurrentModule != null && mCurrentModule.checkFeatureSupport("func_wide_camera")) {
                switchCamera();
            }
        } else if ("pref_camera_mode_key".equals(key)) {
            cameraModeChanged();
        } else if ("pref_camera_ratio_key".equals(key)) {
            pictureSizeChanged();
        } else if ("pref_video_size_key".equals(key)) {
            videoSizeChanged();
        } else if ("pref_camera_hfr_key".equals(key)) {
            videoHfrChanged();
        } else if ("pref_video_eis_key".equals(key)) {
            // EIS changes are acted on only in the "videomodule" mode and while not paused.
            // Otherwise the new value waits for the next session.
            if (!mPaused && mCurrentModule != null
                    && "videomodule".equals(mCurrentModule.getCameraMode())) {
                videoEISChanged();
            }
        } else if ("pref_camera_pro_high_pixel_key".equals(key)
                || "pref_camera_high_pixel_key".equals(key)) {
            highPixelChanged();
        }
    }

    /**
     * This does nothing unless the preview is running, so id writes made during a mode switch do
     * not start a second switch. The teardown runs in the blur callback, and the reopened camera
     * builds its own session in onCameraOpened.
     */
    private void switchCamera() {
        if (!mPaused && isPreviewStarted()) {
            setCameraState(CameraState.CAMERA_SWITCHING);
            mCameraAppUI.showBlurImage(value -> {
                CameraPerformance.setCameraSwitchTime(System.currentTimeMillis());
                enableAllViews(false, false);
                updateGridLinesState(false);
                hideCameraScreenIcon();
                stopFaceDetection();
                closeCaptureSession();
                openCamera();
            });
        }
    }

    /**
     * There is no state precondition here. The work is posted from the blur callback. The new
     * module is installed before the camera reopens, so its session is the one built. Camera id
     * writes from setCurrentModule or resetMainCameraId reach switchCamera, but it returns because
     * the state is CAPTURE_MODE_SWITCHING.
     */
    private void cameraModeChanged() {
        setCameraState(CameraState.CAPTURE_MODE_SWITCHING);
        mCameraAppUI.showBlurImage(value -> mMainHandler.post(() -> {
            CameraPerformance.setModuleChangeTime(System.currentTimeMillis());
            Log.d(TAG, "cameraModeChanged E");
            enableAllViews(false, false);
            updateGridLinesState(false);
            hideCameraScreenIcon();
            stopFaceDetection();
            setCurrentModule(mIntentHelper.getModuleName());
            resetMainCameraId();
            resetZoomManager();
            zoomStateChange();
            closeCaptureSession();
            openCamera();
            Log.d(TAG, "cameraModeChanged X");
        }));
    }

    /**
     * Zoom settings are rebuilt for the new mode. Unlike onPreviewStarted, the zoom button view
     * always gets true for its zoom flag, while enablement and bar visibility still follow the
     * module's zoom support.
     */
    private void zoomStateChange() {
        if (mZoomManager != null && mCurrentModule != null) {
            boolean supportZoom = mCurrentModule
                    .checkFeatureSupport("func_camera_zoom");
            boolean supportWide = mCurrentModule
                    .checkFeatureSupport("func_camera_zoom_wide");
            boolean supportDouble = mCurrentModule
                    .checkFeatureSupport("func_camera_zoom_double");
            boolean supportScaleGesture = mCurrentModule
                    .checkFeatureSupport("func_camera_zoom_scale_gesture");
            Log.d(TAG, "zoomStateChange, supportZoom: " + supportZoom
                    + ", supportWide: " + supportWide + ", supportDouble: " + supportDouble);
            mZoomManager.setZoomConfig(mCurrentModule.getCameraMode(), supportZoom,
                    supportWide, supportDouble, supportScaleGesture);
            mZoomManager.setZoomBtnView(supportWide, true, supportDouble);
            mZoomManager.setEnable(supportZoom);
            mZoomManager.updateZoomBtnBodyUI();
            mZoomManager.changeZoomBtnSelectedDefault();
            mZoomManager.setShowSeekZoomBar(supportWide && supportDouble);
            mZoomManager.setScaleGesture(supportWide && supportDouble);
            setZoomBarVisibility(supportZoom ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When the open camera is "2", the stored id is reset to "0" so the next open uses camera "0".
     * Any other id is left alone.
     */
    private void resetMainCameraId() {
        if (mOneCamera != null && mSettingsManager != null) {
            String currentCameraId = mOneCamera.getCameraId();
            if ("2".equals(currentCameraId)) {
                final String settingKey = mIntentHelper.isSecureCamera() ? "pref_secure_camera_id_key"
                        : "pref_camera_id_key";
                mSettingsManager.set(settingKey, "0");
            }
        }
    }

    /**
     * Only the session is rebuilt; the device stays open. The state moves to
     * PICTURE_SIZE_SWITCHING, and closeCaptureSession then sets PREVIEW_STOPPED until the new
     * preview starts.
     */
    private void pictureSizeChanged() {
        setCameraState(CameraState.PICTURE_SIZE_SWITCHING);
        mCameraAppUI.showBlurImage(value -> {
            enableAllViews(false, false);
            updateGridLinesState(false);
            hideCameraScreenIcon();
            resetZoomManager();
            setZoomBarVisibility(View.GONE);
            stopFaceDetection();
            closeCaptureSession();
            createCaptureSession();
        });
    }

    /**
     * The session is rebuilt for the new video size without closing the camera. This method sets
     * no switching state of its own, so the stop in closeCaptureSession is what blocks input.
     */
    private void videoSizeChanged() {
        mCameraAppUI.showBlurImage(value -> {
            enableAllViews(false, false);
            updateGridLinesState(false);
            hideCameraScreenIcon();
            resetZoomManager();
            setZoomBarVisibility(View.GONE);
            stopFaceDetection();
            closeCaptureSession();
            createCaptureSession();
        });
    }

    /**
     * This matches videoSizeChanged, except the zoom bar visibility is not touched, and it runs
     * whether or not the preview is started.
     */
    private void videoHfrChanged() {
        mCameraAppUI.showBlurImage(value -> {
            enableAllViews(false, false);
            updateGridLinesState(false);
            hideCameraScreenIcon();
            resetZoomManager();
            stopFaceDetection();
            closeCaptureSession();
            createCaptureSession();
        });
    }

    /**
     * An EIS change reopens the camera rather than just rebuilding the session, and only while the
     * preview is running and the screen is not paused.
     */
    private void videoEISChanged() {
        if (!mPaused && isPreviewStarted()) {
            mCameraAppUI.showBlurImage(value -> {
                enableAllViews(false, false);
                updateGridLinesState(false);
                hideCameraScreenIcon();
                stopFaceDetection();
                closeCaptureSession();
                openCamera();
            });
        }
    }

    /**
     * The zoom manager is reset and camera "2" falls back to "0" before the camera reopens, so the
     * new pixel mode starts at the default camera and zoom.
     */
    private void highPixelChanged() {
        if (!mPaused && isPreviewStarted()) {
            mCameraAppUI.showBlurImage(value -> {
                enableAllViews(false, false);
                updateGridLinesState(false);
                hideCameraScreenIcon();
                resetZoomManager();
                resetMainCameraId();
                stopFaceDetection();
                closeCaptureSession();
                openCamera();
            });
        }
    }

    public void setShutterBottomState(int state) {
        mCameraAppUI.setShutterBottomState(state);
    }

    /**
     * Clicks are ignored unless the preview runs. A new profile starts for each accepted click.
     * Video modules and "panorama" handle the click themselves, and every other mode goes through
     * the countdown check before capturing.
     */
    @Override
    public void onShutterButtonClick() {
        CameraPerformance.setOnShutterButtonClickedTime(System.currentTimeMillis());
        Log.d(TAG, "onShutterButtonClick");
        if (!isPreviewStarted()) {
            Log.e(TAG, "onShutterButtonClick, mCameraState = " + mCameraState);
            return;
        }
        mCaptureProfile = Profilers.instance().guard("takePicture - START");
        if (mCurrentModule != null && !mCurrentModule.isCaptureMode()) {
            mCurrentModule.onVideoShutterButtonClick();
            return;
        } else if (mCurrentModule != null
                && "panorama".equals(mCurrentModule.getCameraMode())) {
            mCurrentModule.onShutterButtonClick();
            return;
        }
        tryCapture(checkAfStateBeforeCapture());
    }

    /**
     * A click during a running countdown cancels it, restores the UI and returns true. Otherwise
     * the assistant delay is used and consumed once, or else the timer setting is used. A positive
     * delay starts the countdown and returns true, and onCountDownFinished captures later.
     */
    private boolean isCountingDown() {
        if (mCameraAppUI.isCountingDown()) {
            if (mCameraAppUI != null) {
                setZoomBarEnableVisible(mCurrentModule
                        .checkFeatureSupport("func_camera_zoom"));
                enableAllViews(true, true);
                mCameraAppUI.cancelCountDown();
            }
            return true;
        }
        final boolean isOnlyOpenCamera = mIntentHelper.isOnlyOpenCamera();
        int delay;
        if (!isOnlyOpenCamera && mIntentHelper.isLaunchFromAssistant()
                && mIntentHelper.getDelayTimeFromAssistant() > 0) {
            delay = mIntentHelper.getDelayTimeFromAssistant();
            mIntentHelper.resetAssistantStatus();
        } else {
            delay = mSettingsManager.getInt("pref_camera_timer_key");
        }
        if (mCameraAppUI != null && delay > 0) {
            setZoomBarEnableVisible(false);
            enableAllViews(false, false);
            mCameraAppUI.startCountDown(delay);
            return true;
        }
        return false;
    }

    private void tryCapture(boolean needTriggerAf) {
        if (isCountingDown()) {
            return;
        }
        doCapture(needTriggerAf, null);
    }

    /**
     * Captures are rejected while paused or stopped, or when the module is not ready.
     * SNAPSHOT_IN_PROGRESS is not rejected, so FocusListener.cameraCapture can re-enter after
     * focusAndCapture. A module that declines the shutter puts the state back to PREVIEW_STARTED.
     */
    private void doCapture(boolean needTriggerAf, Integer prePreviewIso) {
        if (mPaused || mCameraState == CameraState.PREVIEW_STOPPED) {
            Log.e(TAG, "doCapture, mPaused = " + mPaused + ", mCameraState = "
                    + mCameraState);
            return;
        }
        if (mCurrentModule == null || !mCurrentModule.checkReadyToCapture()) {
            Log.e(TAG, "doCapture, checkReadyToCapture = "
                    + (mCurrentModule != null ? mCurrentModule.checkReadyToCapture() : null));
            return;
        }
        // On this path the capture is deferred. The focus manager focuses on the main handler,
        // then calls FocusListener.cameraCapture, which calls doCapture again with the flag and
        // ISO it supplies.
        if (needTriggerAf && mFocusManager != null) {
            setCameraState(CameraState.SNAPSHOT_IN_PROGRESS);
            if (mCaptureProfile != null) {
                mCaptureProfile.mark("focusAndCapture");
            }
            mFocusManager.focusAndCapture(mMainHandler);
            enableAllViews(false, false);
            return;
        }
        if (mCaptureProfile != null) {
            mCaptureProfile.mark("CaptureModule-TAKE PICTURE");
        }
        if (mCurrentModule != null) {
            mCurrentModule.setPrePreviewIso(prePreviewIso);
            if (mCurrentModule.onShutterButtonClick()) {
                setCameraState(CameraState.SNAPSHOT_IN_PROGRESS);
                enableAllViews(false, false);
            } else {
                enableAllViews(true, true);
                setCameraState(CameraState.PREVIEW_STARTED);
            }
        }
    }

    public boolean checkRemainingCount(int count) {
        return mImageProcessManager != null
                && mImageProcessManager.checkRemainingCount(count);
    }

    /**
     * Burst starts only while the preview runs and the module supports "func_burst_shot". The
     * profile is stopped if the module is not ready.
     */
    @Override
    public void onShutterButtonLongPressed() {
        Log.d(TAG, "onShutterButtonLongPressed");
        if (mPaused || mCameraState != CameraState.PREVIEW_STARTED
                || mCurrentModule == null
                || !mCurrentModule.checkFeatureSupport("func_burst_shot")) {
            Log.e(TAG, "doCapture, mPaused = " + mPaused + ", mCameraState = "
                    + mCameraState);
            return;
        }
        mCaptureProfile = Profilers.instance().guard("takePicture BURST - START");
        if (mCurrentModule == null || !mCurrentModule.checkReadyToCapture()) {
            Log.e(TAG, "onShutterButtonLongPressed, checkReadyToCapture = "
                    + (mCurrentModule != null ? mCurrentModule.checkReadyToCapture() : null));
            mCaptureProfile.stop("checkReadyToCapture = false");
            return;
        }

        if (mCurrentModule != null) {
            mCurrentModule.onShutterButtonLongPressed();
        }
    }

    @Override
    public void onShutterButtonLongPressedReleased() {
        Log.d(TAG, "onShutterButtonLongPressedReleased");
        if (mCurrentModule != null
                && mCurrentModule.checkFeatureSupport("func_burst_shot")) {
            mCurrentModule.onShutterButtonLongPressedReleased();
        }
    }

    public void setSwitcherEnabled(boolean enable, boolean includeSwitcher) {
        if (mCameraAppUI != null) {
            mCameraAppUI.setSwitcherEnabled(enable, includeSwitcher);
        }
    }

    /**
     * The zoom UI height is refreshed for the current mode each time, so this assumes a module is
     * already set.
     */
    public void setSwipeEnabled(boolean enable) {
        if (mCameraAppUI != null) {
            mCameraAppUI.setSwipeEnabled(enable);
            mCameraAppUI.updateZoomUIHeight(mCurrentModule.getCameraMode());
        }
    }

    /**
     * Any media mount, eject or scanner action re-checks storage. A battery change stores the
     * level and may force the flash off once per resume.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive, action: " + action);
        if (action == null || action.isEmpty()) {
            Log.d(TAG, "onReceive, action is null");
            return;
        }
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)
                || Intent.ACTION_MEDIA_CHECKING.equals(action)
                || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)
                || Intent.ACTION_MEDIA_SHARED.equals(action)
                || Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)
                || Intent.ACTION_MEDIA_EJECT.equals(action)) {
            checkStorageState();
        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            updateFlashAccordingBattery();
        }
    }

    private int getSystemBatteryLevel() {
        BatteryManager batteryManager = AndroidServices.instance().provideBatteryManager();
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * A level of 0 or below, such as the -1 default for a missing extra, falls back to the system
     * capacity property.
     */
    public int getBatteryLevel() {
        return mBatteryLevel <= 0 ? getSystemBatteryLevel() : mBatteryLevel;
    }

    /**
     * The threshold is inclusive: 15 counts as low, 16 does not.
     */
    public boolean isLowBatteryLevel() {
        return getBatteryLevel() <= 15;
    }

    public boolean isFlashEnable() {
        return mCurrentModule != null && mCurrentModule.isFlashEnable();
    }

    public void updateFlashAccordingBattery() {
        if (mLowBatteryCheckPending && isLowBatteryLevel()) {
            showScreenTopHint(R.string.low_battery_disable_flash);
            mSettingsManager.set("pref_camera_flash_key", "off");
            mSettingsManager.set("pref_camera_video_flash_key", "off");
            mLowBatteryCheckPending = false;
        }
    }

    /**
     * Only the frame whose index equals captureNum - 1 finishes a capture; with captureNum 3, that
     * is index 2. It reopens the capture gate and restores the preview, unless the module shows
     * save progress, in which case onMediaSaved restores it.
     */
    @Override
    public void onImageCaptureDone(CapturedImage capturedImage) {
        if (mCaptureProfile != null) {
            mCaptureProfile.mark("onImageCaptureDone");
        }
        if (mCurrentModule != null) {
            mCurrentModule.onImageCaptureDone(capturedImage);
        }
        CaptureParameters parameters = capturedImage.mCapParameters;
        if (parameters.captureIndex == parameters.captureNum - 1) {
            mWaitingCaptureDone.open();
            if (mCurrentModule == null || !mCurrentModule.isNeedSaveProgress()) {
                enableAllViews(true, true);
                setCameraState(CameraState.PREVIEW_STARTED);
            }
        }
    }

    @Override
    public void onImageProcessDone(byte[] bytes, int width, int height,
                                   CapturedImage capturedImage) {
        onImageShotDone(bytes, width, height, capturedImage, false);
    }

    /**
     * This saves both the full processed image and the quick temporary image. Capture intents show
     * a review instead of saving. Burst frames get a null URI so each gets its own entry. For a
     * burst, or a temporary image that wants a thumbnail, the thumbnail is built in the background
     * from the JPEG bytes.
     */
    public void onImageShotDone(byte[] bytes, int width, int height,
                                CapturedImage capturedImage, boolean temporaryImage) {
        if (bytes == null) {
            Log.e(TAG, "onImageProcessDone, bytes = " + bytes);
            return;
        }
        if (mIntentHelper != null && mIntentHelper.isCaptureIntent()) {
            showCaptureResult(bytes);
            return;
        }
        if (mCaptureProfile != null) {
            mCaptureProfile.mark("onImageProcessDone");
        }
        CapturedImage.MetaItem metaItem = capturedImage.mMetaItem;
        CaptureParameters captureParameters = capturedImage.mCapParameters;
        MediaSaver.MediaInfo mediaInfo = MediaSaver.MediaInfo.converter(captureParameters, width, height);
        mediaInfo.resolver = SHCameraApp.getAppContext().getContentResolver();
        if (metaItem != null) {
            mediaInfo.captureResult = metaItem.mTotalCaptureResult;
        }
        mediaInfo.data = bytes;
        mediaInfo.dateTaken = captureParameters.dateTaken;
        mediaInfo.title = !TextUtils.isEmpty(captureParameters.title)
                ? captureParameters.title : CameraUtil.instance().createJpegName(
                captureParameters.dateTaken, captureParameters.mBurstCapture);
        mediaInfo.folderName = captureParameters.folderName;
        mediaInfo.width = width;
        mediaInfo.height = height;
        mediaInfo.orientation = captureParameters.orientation;
        mediaInfo.listener = captureParameters.listener;
        mediaInfo.location = captureParameters.mLocation;
        mediaInfo.mBurstCapture = captureParameters.mBurstCapture;
        mediaInfo.uuid = captureParameters.uuid;
        mediaInfo.mUpdateThumbnail = mCurrentModule == null
                || mCurrentModule.checkNeedUpdateThumbnail(capturedImage);
        mediaInfo.temporaryImage = temporaryImage;
        mediaInfo.uri = captureParameters.mBurstCapture ? null : captureParameters.uri;
        // Tracing the cases: a burst keeps mUpdateThumbnail true. A temporary non-burst image that
        // wanted a thumbnail gets it set to false, so onMediaSaved links it through
        // ThumbnailHolder instead of rebuilding it from the URI. A full image keeps the module's
        // choice.
        if (mediaInfo.mBurstCapture || (mediaInfo.mUpdateThumbnail && mediaInfo.temporaryImage)) {
            mediaInfo.mUpdateThumbnail = mediaInfo.mBurstCapture;
            CameraBGExecutor.instance().postTask(() -> {
                ThumbnailHolder.instance().onThumbBitmapDone(captureParameters.dateTaken,
                        bytes, thumbnail -> mMainHandler.postRunnable(() ->
                                updateThumbnailView(thumbnail, true)));
            });
        }
        Log.d(TAG, "onImageShotDone, mediaInfo = " + mediaInfo);
        MediaSaver.instance().addImage(mediaInfo);
    }

    /**
     * Only the views are re-enabled. mCameraState is left as it was.
     */
    @Override
    public void onImageProcessFailed(CapturedImage capturedImage) {
        enableAllViews(true, true);
        Log.d(TAG, "onImageProcessFailed, capturedImage = " + capturedImage);
    }

    /**
     * Saves are ignored while paused or during an active video recording. A secure save is
     * recorded newest first. Progress-showing modules get the URI and the preview is restored. The
     * thumbnail is rebuilt from the URI or linked in ThumbnailHolder, and storage is checked
     * again.
     */
    @Override
    public void onMediaSaved(MediaSaver.MediaInfo mediaInfo, Uri uri) {
        Log.d(TAG, "onMediaSaved, uri = " + uri);
        if (mPaused || mActivity == null) {
            return;
        }
        if (mCaptureProfile != null) {
            mCaptureProfile.mark("onMediaSaved, uri = " + uri);
        }
        if (mCurrentModule != null && mCurrentModule instanceof SHVideoModule) {
            SHVideoModule videoModule = (SHVideoModule) mCurrentModule;
            if (videoModule.isVideoRecordStarted()) {
                return;
            }
        }
        boolean isSecure = mIntentHelper.isSecureCamera();
        if (isSecure && !mSecureUriList.contains(uri)) {
            mSecureUriList.add(0, uri);
        }
        if (mCurrentModule != null && mCurrentModule.isNeedSaveProgress()) {
            mCurrentModule.onMediaSaved(uri);
            enableAllViews(true, true);
            setCameraState(CameraState.PREVIEW_STARTED);
        }
        // A null mediaInfo is treated as wanting an animated thumbnail update.
        if (mediaInfo == null || mediaInfo.mUpdateThumbnail) {
            Thumbnail thumbnail = Thumbnail.createThumbnail(mActivity.getContentResolver(), uri);
            updateThumbnailView(thumbnail,
                    mediaInfo == null || mediaInfo.temporaryImage);
        }
        if (mediaInfo != null && !mediaInfo.mBurstCapture && !mediaInfo.mUpdateThumbnail) {
            ThumbnailHolder.instance().onMediaSaved(mediaInfo.dateTaken, uri);
        }
        if (mCaptureProfile != null) {
            mCaptureProfile.stop("onMediaSaved");
        }
        checkStorageState();
    }

    /**
     * This always posts, even from the main thread, so thumbnail updates keep their order relative
     * to other queued UI work.
     */
    public void updateThumbnailView(Thumbnail thumbnail, boolean animate) {
        mMainHandler.postRunnable(() -> {
            if (mCameraAppUI != null) {
                mCameraAppUI.updateThumbnailView(thumbnail, animate);
            }
        });
    }

    /**
     * The list is ordered newest first, so the first URI whose media still exists becomes the
     * thumbnail. URIs with no media are removed during the loop, which is allowed because the
     * copy-on-write iterator reads a snapshot.
     */
    private Thumbnail checkSecureUris(CopyOnWriteArrayList<Uri> secureUriList) {
        Thumbnail thumbnail = null;
        if (secureUriList != null && secureUriList.size() > 0) {
            for (Uri uri : secureUriList) {
                Thumbnail.Media media = Thumbnail.queryMedia(mActivity.getContentResolver(), uri);
                if (media == null) {
                    secureUriList.remove(uri);
                } else if (thumbnail == null) {
                    thumbnail = Thumbnail.createThumbnail(mActivity.getContentResolver(), media);
                }
            }
        }
        return thumbnail;
    }

    /**
     * Missing or invalid URIs do nothing. When the specific package checked by name is installed,
     * the review action is sent to it with camera album and secure flags, plus the secure
     * session's ids in list order. Otherwise a plain ACTION_VIEW is used. A launch failure shows a
     * toast.
     */
    @Override
    public void onThumbnailButtonClick(Thumbnail thumbnail) {
        Log.d(TAG, "onThumbnailButtonClick, thumbnail = " + thumbnail
                + ", secureCamera = " + mIntentHelper.isSecureCamera()
                + ", mSecureUriList = " + mSecureUriList);
        if (thumbnail == null) {
            return;
        }
        Uri uri = thumbnail.getUri();
        if (uri == null || !CameraUtil.isUriValid(uri, mActivity.getContentResolver())) {
            Log.d(TAG, "onThumbnailButtonClick, uri is null or invalid.");
            return;
        }
        Intent intent = new Intent();
        intent.setData(uri);
        if (CameraUtil.checkPackageExist(mAppContext, "com.google.android.apps.photos")) {
            intent.setAction("com.android.camera.action.REVIEW");
            intent.setPackage("com.google.android.apps.photos");
            intent.putExtra("camera_album", true);
            boolean secureCamera = mIntentHelper.isSecureCamera();
            intent.putExtra("secure_camera", secureCamera);
            if (secureCamera && !mSecureUriList.isEmpty()) {
                intent.putExtra("com.google.android.apps.photos.api.secure_mode", true);
                long[] ids = new long[mSecureUriList.size()];
                for (int i = 0; i < mSecureUriList.size(); i++) {
                    ids[i] = ContentUris.parseId(mSecureUriList.get(i));
                }
                intent.putExtra("com.google.android.apps.photos.api.secure_mode_ids", ids);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
        } else {
            intent.setAction(Intent.ACTION_VIEW);
        }
        try {
            mActivity.startActivity(intent);
        } catch (Exception ex) {
            Log.e(TAG, "Could not start preview activity", ex);
            Toast.makeText(mActivity, R.string.toast_can_not_preview, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This toggles between ids: a front camera goes to "0", and any other camera, including "2",
     * goes to "1". The settings write triggers onSettingChanged, which performs the switch.
     */
    @Override
    public void onCameraSwitchButtonClick() {
        if (!isPreviewStarted()) {
            Log.e(TAG, "onCameraSwitchButtonClick, not preview started so return");
            return;
        }
        final String settingKey = mIntentHelper.isSecureCamera() ? "pref_secure_camera_id_key"
                : "pref_camera_id_key";
        if (mOneCamera != null && mOneCamera.isFrontCamera()) {
            mSettingsManager.set(settingKey, "0");
            mSettingsManager.setCameraId("0");
        } else {
            mSettingsManager.set(settingKey, "1");
            mSettingsManager.setCameraId("1");
        }
    }

    @Override
    public void onCameraVideoCaptureClick() {
        if (mCurrentModule != null && mCurrentModule instanceof SHVideoModule) {
            ((SHVideoModule) mCurrentModule).onCameraVideoCaptureClick();
        }
    }

    @Override
    public void onCameraVideoPauseClick() {
        if (mCurrentModule != null && mCurrentModule instanceof SHVideoModule) {
            ((SHVideoModule) mCurrentModule).onCameraVideoPauseClick();
        }
    }

    /**
     * The new orientation is fanned out to the UI, the module, zoom and focus, so rotated controls
     * and focus coordinates stay consistent.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        if (mCameraAppUI != null) {
            mCameraAppUI.onOrientationChanged(orientation);
        }
        if (mCurrentModule != null) {
            mCurrentModule.onOrientationChanged(orientation);
        }
        if (mZoomManager != null) {
            mZoomManager.setOrientation(orientation);
        }
        if (mFocusManager != null) {
            mFocusManager.setOrientation(orientation);
        }
    }

    public SHBaseModule getCurrentModule() {
        return mCurrentModule;
    }

    /**
     * Reselecting the same mode only refreshes the pause state. A new mode uninitializes the old
     * module, then the new one gets the camera, init, pause state and orientation, and the UI
     * switches to its mode. A stored front camera id becomes "0" if the mode lacks front camera
     * support.
     */
    private void setCurrentModule(String mode) {
        Log.d(TAG, "setCurrentModule E, modeName = " + mode
                + ", mCurrentModule = " + mCurrentModule + ", mPaused = " + mPaused);
        CameraPerformance.setModuleChange(mode);
        if (mCurrentModule != null && mode.equals(mCurrentModule.getCameraMode())) {
            mCurrentModule.setPauseState(mPaused);
            return;
        }
        if (mCurrentModule != null) {
            mCurrentModule.unInitModule();
        }
        mCurrentModule = mModuleManager.getModuleByName(mode);
        mCurrentModule.setOneCamera(mOneCamera);
        mCurrentModule.initModule();
        mCurrentModule.setPauseState(mPaused);
        mCurrentModule.onOrientationChanged(mOrientationManager.getOrientation());
        mCameraAppUI.updatePreviewMode(mCurrentModule.getCameraMode());
        boolean secure = mIntentHelper.isSecureCamera();
        String cameraIdKey = secure ? "pref_secure_camera_id_key" : "pref_camera_id_key";
        String cameraId = mSettingsManager.getString(cameraIdKey, "0");
        // Fall back to the main camera when this mode has no front camera support
        if (CameraDeviceInfo.isFrontCamera(cameraId) &&
                !mCurrentModule.checkFeatureSupport("func_front_camera")) {
            mSettingsManager.set(cameraIdKey, "0");
        }
        Log.d(TAG, "setCurrentModule X, modeName = " + mode
                + ", mCurrentModule = " + mCurrentModule + ", mPaused = " + mPaused);
    }

    public List<String> getSupportSettingKeys() {
        return mCurrentModule != null ? mCurrentModule.getSupportSettingKeys() : null;
    }

    public float getCurZoomRatio() {
        return (mZoomManager != null) ? mZoomManager.getCurrentZoomRatio() : 1;
    }

    /**
     * Counting down from 3, the ticks at 3 and 2 play the increment sound and 1 plays the
     * final-second sound. Other values are silent.
     */
    @Override
    public void onRemainingSecondsChanged(int remainSeconds) {
        switch (remainSeconds) {
            case 2:
            case 3:
                playSound(SoundPlayer.SOUND_TIMER_INCREMENT);
                break;
            case 1:
                playSound(SoundPlayer.SOUND_TIMER_FINAL_SECOND);
                break;
            default:
                break;
        }
    }

    /**
     * The controls are restored and the shutter returns to photo state. Then doCapture is called
     * directly, skipping tryCapture, so the finished countdown cannot start another one.
     */
    @Override
    public void onCountDownFinished() {
        if (mCameraAppUI != null) {
            if (mCurrentModule != null && mZoomManager != null) {
                setZoomBarEnableVisible(mCurrentModule
                        .checkFeatureSupport("func_camera_zoom"));
            }
            enableAllViews(true, true);
        }
        setShutterBottomState(ShutterButton.STATE_PHOTO);
        doCapture(checkAfStateBeforeCapture(), null);
    }

    public void setZoomBarEnableVisible(boolean enable) {
        if (mZoomManager != null) {
            mZoomManager.setZoomBarVisibility(!enable);
            mZoomManager.setEnable(enable);
        }
    }

    public boolean checkAfStateBeforeCapture() {
        return mCurrentModule != null && mCurrentModule.checkAfStateBeforeCapture();
    }

    public long getStorageSpaceBytes() {
        return mStorageSpaceBytes;
    }

    /**
     * The SD card preference is turned off when the card is no longer available.
     */
    public void updateStorageState() {
        if (mSettingsManager.getBoolean("pref_storage_location_key")
                && !Storage.isSDCardAvailable()) {
            mSettingsManager.set("pref_storage_location_key", false);
        }
    }

    /**
     * The guard keeps one check in flight at a time. The callback stores the free space, or -1 for
     * null. If Storage switches the save path, the space is re-read and the preference is updated.
     * The hint is posted to the main thread and the guard is cleared.
     */
    public void checkStorageState() {
        if (mCheckingStorage) {
            return;
        }
        mCheckingStorage = true;
        Storage.setSaveSDCard(mSettingsManager.getBoolean("pref_storage_location_key"));
        Storage.checkStorageState(value -> {
            mStorageSpaceBytes = value != null ? value : -1;
            Log.d(TAG, "checkStorageState, isSaveSDCard：" + Storage
                    .isSaveSDCard() + ", mStorageSpaceBytes: " + mStorageSpaceBytes);
            if (Storage.switchSavePath()) {
                mStorageSpaceBytes = Storage.getAvailableSpace();
                mSettingsManager.set("pref_storage_location_key", Storage.isSaveSDCard());
                Storage.setSaveSDCard(true);
            }
            mMainHandler.postRunnable(() -> updateStorageHint(mStorageSpaceBytes));
            mCheckingStorage = false;
        });
    }

    /**
     * While paused, nothing is shown. A positive message id from CameraUtil shows the bottom hint
     * without a warning, and anything else hides it.
     */
    protected void updateStorageHint(long storageSpace) {
        if (mPaused) {
            return;
        }
        int messageId = CameraUtil.getStorageStateMessage(storageSpace);
        if (messageId > 0) {
            showScreenBottomHint(messageId, false);
        } else {
            hideScreenBottomHint();
        }
    }

    /**
     * In landscape, 90 or 270, swipe is disabled while focus has succeeded. Every event reaches
     * the zoom manager. The gesture detector is created on first use and is never fed
     * ACTION_POINTER_DOWN, because the && short-circuits before it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (mOrientationManager.getOrientation() == 90
                || mOrientationManager.getOrientation() == 270) {
            setSwipeEnabled(!mFocusManager.isSucceeded());
        } else {
            setSwipeEnabled(true);
        }
        boolean pointerEventStart = event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN;
        if (mZoomManager != null) {
            mZoomManager.onTouchEvent(event);
        }
        if (mGestureDetector == null) {
            mGestureListener = new MyGestureListener();
            mGestureDetector = new GestureDetector(mActivity, mGestureListener);
        }
        return !pointerEventStart && mGestureDetector.onTouchEvent(event);
    }

    /**
     * Touch focus needs the module's "func_touch_focus" feature. The long-press flag is set after
     * the tap is handed over.
     */
    private void tryTriggerAutoFocus(int x, int y, boolean isLongPress) {
        if (mFocusManager != null && mCurrentModule != null
                && mCurrentModule.checkFeatureSupport("func_touch_focus")) {
            mFocusManager.onSingleTapUp(x, y);
            mFocusManager.setLongPress(isLongPress);
        }
    }

    public boolean isShutterEnabled() {
        return mCameraAppUI.isShutterButtonEnabled();
    }

    public void startFlashAnimation(final boolean shortFlash) {
        if (mCameraAppUI != null) {
            mMainHandler.postRunnable(() -> {
                mCameraAppUI.startFlashAnimation(shortFlash);
            });
        }
    }

    public void updateGridLinesState(final boolean isVisible) {
        if (mCameraAppUI != null) {
            mMainHandler.postRunnable(() -> {
                mCameraAppUI.updateGridLinesState(
                        isVisible ? View.VISIBLE : View.GONE);
            });
        }
    }

    public void enableKeepScreenOn(boolean enabled) {
        mActivity.enableKeepScreenOn(enabled);
    }

    public LocationManager getLocationManager() {
        return mLocationManager;
    }

    public SettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    public ModuleManager getModuleManager() {
        return mModuleManager;
    }

    public MediaSaver.OnMediaSavedListener getMediaSavedListener() {
        return this;
    }

    public SoundPlayer getSoundPlayer() {
        return mSoundPlayer;
    }

    public SHCameraActivity getActivity() {
        return mActivity;
    }

    public IntentHelper getIntentHelper() {
        return mIntentHelper;
    }

    public ViewGroup getAppRootView() {
        return mCameraAppUI != null ? mCameraAppUI.getAppRootView() : null;
    }

    public void setCameraSettingVisibility(int visibility) {
        if (mCameraAppUI != null) {
            mCameraAppUI.setCameraSettingVisibility(visibility);
        }
    }

    public void setThumbnailVisibility(int visibility) {
        if (mCameraAppUI != null) {
            mCameraAppUI.setThumbnailButtonVisibility(visibility);
        }
    }

    public void setModeSwitcherVisibility(int visibility) {
        if (mCameraAppUI != null) {
            mCameraAppUI.setModeSwitcherVisibility(visibility);
        }
    }

    public void setCameraSwitchButtonVisibility(int visibility) {
        if (mCameraAppUI != null) {
            mCameraAppUI.setCameraSwitchButtonVisibility(visibility);
        }
    }

    /**
     * Recording hides camera switching and face boxes and keeps the screen on. For video modules
     * other than slow motion, zoom locks into video mode when double zoom exists, and otherwise
     * the zoom bar is hidden.
     */
    public void startVideoRecording(boolean isCaptureVisible, boolean isRecordingVisible,
                                    List<String> visibleKeys) {
        if (mCameraAppUI != null) {
            mCameraAppUI.startVideoRecording(isCaptureVisible, isRecordingVisible, visibleKeys);
            mCameraAppUI.setCameraSwitchButtonVisibility(View.GONE);
            mCameraAppUI.stopFaceDetection();
        }
        if (mCurrentModule != null) {
            boolean supportsZoom = mCurrentModule
                    .checkFeatureSupport("func_camera_zoom");
            if (!(mCurrentModule instanceof SHSlowMotionModule) && mCurrentModule instanceof SHVideoModule
                    && mZoomManager != null && supportsZoom) {
                if (mCurrentModule.checkFeatureSupport("func_camera_zoom_double")) {
                    mZoomManager.lockVideoMode();
                } else {
                    mZoomManager.setZoomBarVisibility(true);
                }
            }
        }
        enableKeepScreenOn(true);
    }

    /**
     * This undoes startVideoRecording. The switch button returns only for modules with front
     * camera support. AE is then released through the focus manager.
     */
    public void stopVideoRecording() {
        if (mCameraAppUI != null) {
            mCameraAppUI.stopVideoRecording();
        }
        if (mCurrentModule != null && mCurrentModule
                .checkFeatureSupport("func_front_camera")) {
            mCameraAppUI.setCameraSwitchButtonVisibility(View.VISIBLE);
        }
        if (mCurrentModule != null) {
            boolean supportZoom = mCurrentModule
                    .checkFeatureSupport("func_camera_zoom");
            if (!(mCurrentModule instanceof SHSlowMotionModule) && mCurrentModule instanceof SHVideoModule
                    && mZoomManager != null && supportZoom) {
                if (mCurrentModule.checkFeatureSupport("func_camera_zoom_double")) {
                    mZoomManager.unlockVideoMode();
                } else {
                    mZoomManager.setZoomBarVisibility(false);
                }
            }
        }
        enableKeepScreenOn(false);
        resetAeForFlash();
    }

    public void updateVideoRecordingTime(final String text, final boolean infoStyle,
                                         final boolean isIndicatorShow, final boolean isPaused) {
        if (mCameraAppUI != null) {
            mCameraAppUI.updateVideoRecordingTime(text, infoStyle, isIndicatorShow, isPaused);
        }
    }

    public void updateVideoRecordingState(boolean isRecordingState) {
        mCameraAppUI.updateVideoRecordingState(isRecordingState);
    }

    public void showBurstShotNum(int burstShotNum) {
        if (mCameraAppUI != null) {
            mCameraAppUI.showBurstShotNum(burstShotNum);
        }
    }

    public void hideBurstShotNum() {
        if (mCameraAppUI != null) {
            mCameraAppUI.hideBurstShotNum();
        }
    }

    public void startShutterAnim(int type, long duration, boolean hold) {
        mCameraAppUI.startShutterAnim(type, duration, hold);
    }

    public void pauseShutterAnim() {
        if (mCameraAppUI != null) {
            mCameraAppUI.pauseShutterAnim();
        }
    }

    public void resumeShutterAnim() {
        if (mCameraAppUI != null) {
            mCameraAppUI.resumeShutterAnim();
        }
    }

    public void stopShutterAnim() {
        if (mCameraAppUI != null) {
            mCameraAppUI.stopShutterAnim();
        }
    }

    public void showCameraScreenIcon(int drawableId) {
        if (mCameraAppUI != null) {
            mCameraAppUI.showCameraScreenIcon(drawableId);
        }
    }

    public void hideCameraScreenIcon() {
        if (mCameraAppUI != null) {
            mCameraAppUI.hideCameraScreenIcon();
        }
    }

    public void showScreenTopHint(int messageId) {
        if (mCameraAppUI != null) {
            mCameraAppUI.showScreenTopHint(messageId);
        }
    }

    public void showScreenBottomHint(int messageId) {
        if (mCameraAppUI != null) {
            mCameraAppUI.showScreenBottomHint(messageId);
        }
    }

    public void showScreenBottomHint(int messageId, boolean showWarn) {
        if (mCameraAppUI != null) {
            mCameraAppUI.showScreenBottomHint(messageId, showWarn);
        }
    }

    public void showScreenBottomHint(String message, boolean showWarn) {
        if (mCameraAppUI != null) {
            mCameraAppUI.showScreenBottomHint(message, showWarn);
        }
    }

    public void hideScreenBottomHint() {
        if (mCameraAppUI != null) {
            mCameraAppUI.hideScreenBottomHint();
        }
    }

    /**
     * The JPEG is downsampled and rotated by its EXIF orientation on the background executor, so
     * decoding stays off the main thread. Only the display call is posted back.
     */
    public void showCaptureResult(byte[] jpegData) {
        if (mCameraAppUI != null) {
            CameraBGExecutor.instance().postTask(() -> {
                Bitmap bitmap = CameraUtil.downSample(jpegData);
                int orientation = ExifUtil.getOrientation(jpegData);
                if (orientation != 0) {
                    Matrix m = new Matrix();
                    m.preRotate(orientation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), m, false);
                }
                final Bitmap finalBitmap = bitmap;
                mMainHandler.postRunnable(() -> mCameraAppUI.showCaptureResult(finalBitmap, jpegData));
            });
        }
    }

    public void showVideoResult(Bitmap bitmap, Uri uri, String mimeType) {
        if (mCameraAppUI != null) {
            mCameraAppUI.showVideoResult(bitmap, uri, mimeType);
        }
    }

    /**
     * With an output URI from the caller, the JPEG bytes are written there and RESULT_OK is set;
     * an IOException leaves the result unset. Without one, a reduced bitmap rotated by EXIF
     * orientation is returned inline. The activity finishes in both cases.
     */
    @Override
    public void onCameraDoneButtonClick(byte[] data) {
        if (data != null) {
            final Uri outputUri = mIntentHelper.getOutputUri();
            if (outputUri != null) {
                ContentResolver resolver = mActivity.getContentResolver();
                try (OutputStream outputStream = resolver.openOutputStream(outputUri)) {
                    outputStream.write(data);
                    outputStream.flush();
                    mActivity.setResult(Activity.RESULT_OK);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                int orientation = ExifUtil.getOrientation(data);
                Bitmap bitmap = CameraUtil.makeBitmap(
                        data, 51200);
                bitmap = CameraUtil.rotate(bitmap, orientation);
                Log.d(TAG, "inlined bitmap into capture intent result");
                Intent intent = new Intent("inline-data")
                        .putExtra("data", bitmap);
                mActivity.setResult(Activity.RESULT_OK, intent);
            }
            mActivity.finish();
        } else {
            // No data means a video result, so the caller gets the video's URI.
            doReturnToCaller(true);
        }
    }

    /**
     * The review is hidden and the caller's output URI is deleted. A SecurityException is logged
     * at debug level, and any other failure is logged as an error.
     */
    @Override
    public void onCameraRetakeButtonClick() {
        mCameraAppUI.hideReviewImage();
        ContentResolver contentResolver = mActivity.getContentResolver();
        try {
            contentResolver.delete(mIntentHelper.getOutputUri(), null, null);
        } catch (SecurityException ex) {
            Log.d(TAG, "onCameraRetakeButtonClick: failure to delete image", ex);
        } catch (Exception ex) {
            Log.e(TAG, "onCameraRetakeButtonClick: failure to delete image", ex);
        }
    }

    @Override
    public void onVideoPlayButtonClick(Uri videoUri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            intent.setDataAndType(videoUri, mimeType);
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "Couldn't view video " + videoUri, ex);
        }
    }

    /**
     * Nothing happens if the activity is already finishing. A valid result returns the output URI
     * with read permission; otherwise RESULT_CANCELED is returned with an empty intent.
     */
    public void doReturnToCaller(boolean valid) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        Intent resultIntent = new Intent();
        if (valid) {
            resultIntent.setData(mIntentHelper.getOutputUri());
            resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mActivity.setResult(Activity.RESULT_OK, resultIntent);
        } else {
            mActivity.setResult(Activity.RESULT_CANCELED, resultIntent);
        }
        mActivity.finish();
    }

    public boolean isFrontCamera() {
        return mOneCamera != null && mOneCamera.isFrontCamera();
    }

    public void setBokehEngine(BokehPreviewEngine engine) {
        mBokehEngine = engine;
    }

    public BokehPreviewEngine getBokehEngine() {
        return mBokehEngine;
    }

    /**
     * All three screen-flash views are updated together on the main thread.
     */
    public void onSelfieScreenFlashChanged(boolean screenFlash) {
        Log.d(TAG, "onSelfieScreenFlashChanged, on: " + screenFlash);
        if (mCameraAppUI != null) {
            mMainHandler.postRunnable(() -> {
                mCameraAppUI.onSelfieScreenFlashChanged(screenFlash);
                mCameraAppUI.onTopSelfieScreenFlash(screenFlash);
                mCameraAppUI.onBottomSelfieScreenFlash(screenFlash);
            });
        }
    }

    /**
     * This returns null when there is no UI, no camera, or the camera is not front-facing, so
     * callers can tell "not applicable" apart from false.
     */
    public Boolean isFillLightOn() {
        if (mCameraAppUI != null && mOneCamera != null && mOneCamera.isFrontCamera()) {
            return mCameraAppUI.isFillLightOn();
        }
        return null;
    }
}
