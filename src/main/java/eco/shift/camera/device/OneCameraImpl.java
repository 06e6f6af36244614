/*
 * Drives one camera2 device through open, session setup, repeating preview, still and video
 * capture, and close, for a single process-wide instance. Public calls post work to a control
 * thread, where ControlHandler runs open, close and session steps one at a time. Those steps block
 * on condition variables until the device and session callbacks, which run on a separate camera
 * thread, report back. Settings from the many setters go into a cache keyed by the capture key's
 * name and are copied onto each request builder when it is prepared, so they last until the cache
 * is cleared on open and on session close. A single state field records the device and session
 * phase and gates each step.
 */
package eco.shift.camera.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.location.Location;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;

import eco.shift.camera.app.SHCameraApp;
import eco.shift.camera.debug.Log;
import eco.shift.camera.imageprocessor.CaptureParameters;
import eco.shift.camera.util.AutoFocusHelper;
import eco.shift.camera.util.CameraPerformance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class for capturing pictures through the currently opened
 * {@link android.hardware.camera2.CameraCaptureSession}.
 *
 */
public class OneCameraImpl implements OneCamera {

    /**
     * Message codes handled by ControlHandler on the control thread; open, close and session work
     * arrives through these so each step runs alone, in the order it was queued.
     */
    private static final int MSG_OPEN_CAMERA = 1;
    private static final int MSG_CLOSE_CAMERA = 2;
    private static final int MSG_CREATE_CAPTURE_SESSION = 3;
    private static final int MSG_CLOSE_CAPTURE_SESSION = 4;
    private static final int MSG_ON_CAMERA_OPENED = 5;
    private static final int MSG_ON_SESSION_CONFIGURED = 6;

    /**
     * Volatile so that the double-checked creation in instance() publishes a fully built object to
     * other threads.
     */
    private static volatile OneCameraImpl mInstance;

    /**
     * Set in the session's onConfigured and dropped on session close or configure failure; every
     * send path reads it.
     */
    private CameraCaptureSession mCameraCaptureSession;
    private CameraDevice mCameraDevice;
    /**
     * Looked up for the camera id on each open; until the first open it is null and isFrontCamera
     * reports false.
     */
    private CameraCharacteristicsInfo mCameraCharacteristicsInfo;
    /**
     * Supplied by the state callback each time a session is created and gives its surfaces,
     * templates, HFR flag and fps range; it outlives the session and is reused when no callback is
     * set.
     */
    private SessionCreatorInfo mSessionCreatorInfo;

    /**
     * Fetched on the first open and reused for later opens.
     */
    private CameraManager mCameraManager = null;

    private PreviewCallback mPreviewCallback;
    /**
     * Builder for the repeating preview, rebuilt whenever a session is created; video recording
     * adds the video surface to it and later removes it.
     */
    private CaptureRequest.Builder mPreviewBuilder;

    /**
     * Device phases and session phases share one field; each step checks it before acting, so a
     * call made in the wrong phase is skipped rather than failing.
     */
    public enum State {
        CAMERA_OPENING,
        CAMERA_OPENED,
        CAMERA_CLOSING,
        CAMERA_CLOSED,

        SESSION_CONFIGURING,
        SESSION_CONFIGURED,
        SESSION_CONFIGURE_FAILED,
        SESSION_CLOSING,
        SESSION_CLOSED
    }
    /**
     * Starts closed; it is changed by the control thread's steps and by the camera-thread
     * callbacks.
     */
    private State mCameraState = State.CAMERA_CLOSED;
    /**
     * Reset when a session is created and flipped by the first completed preview result, so
     * onFirstCaptureResultArrived is reported once per session.
     */
    private AtomicBoolean mFirstCaptureCompleted = new AtomicBoolean(false);

    private CameraStateCallback mCameraStateCallback;

    private static final String TAG = "OneCameraImpl";
    /**
     * Returned by getCameraId when no device is usable, and refused by openCamera as an id.
     */
    private static final String CAMERA_INVALID_ID = "-1";

    private static final boolean DEBUG = false;

    /**
     * The executor and this handler deliver camera2 device, session and preview result callbacks
     * on the camera thread, apart from the control thread, which blocks while it waits for them.
     */
    private final Executor mCameraExecutor;
    private final CustomHandler mCameraHandler;
    private final CustomHandler mControlHandler;
    /**
     * Still capture and video snapshot results are delivered on this third thread.
     */
    private final Handler mCaptureHandler;

    /**
     * The last flash, ISO and exposure strings are kept so changing ISO or exposure alone can
     * recompute the combined exposure settings and restore the flash's AE mode.
     */
    private String mFlashMode = "off";
    private String mIsoVal = "auto";
    private String mExposureTime = "auto";
    /**
     * While set and the preview template is TEMPLATE_RECORD, builders prepared by
     * attachPreviewTarget also target the video surface.
     */
    private boolean mVideoRecording = false;
    /**
     * Guards mCacheSettings, which is written from caller threads and read on the control thread.
     */
    private final Object mLock = new Object();

    /**
     * Settings keyed by the capture key's name; applyCacheSetting copies every entry onto a
     * builder just before it is built, so a setter only stores a value and, where it must act at
     * once, asks for the preview to be reissued.
     */
    private HashMap<String, BuilderSetting> mCacheSettings = new HashMap<>();
    /**
     * Closed before an open or close is requested and opened by the device callbacks, so the
     * control thread can block until the camera reaches the new state.
     */
    private ConditionVariable mCameraDeviceVariable = new ConditionVariable();
    /**
     * Closed before a session is created and opened by the session state callback, so
     * doCreateCaptureSession returns only after configuration has succeeded or failed.
     */
    private ConditionVariable mCaptureSessionVariable = new ConditionVariable();

    /**
     * Pairs a typed capture key with its value so entries of mixed types can share one map and be
     * reapplied to a builder.
     */
    private static class BuilderSetting<T> {
        public CaptureRequest.Key<T> key;
        public T value;

        public BuilderSetting(CaptureRequest.Key<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Turns the value into log text; primitive arrays go through Arrays.toString, so an int[]
         * {1, 2} prints as [1, 2] rather than an array identity.
         */
        private String getValue() {
            String text = null;
            if (value instanceof int[]) {
                text = Arrays.toString((int[]) value);
            } else if (value instanceof float[]) {
                text = Arrays.toString((float[]) value);
            } else if (value instanceof double[]) {
                text = Arrays.toString((double[]) value);
            } else {
                text = String.valueOf(value);
            }
            return text;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append("{key=").append(key).append(", ")
                  .append("value=").append(getValue())
                  .append("}");
            return result.toString();
        }
    }

    /**
     * Stores the value under the key's name for applyCacheSetting; it reaches a request only when
     * a builder is next prepared, which is why setters that must act at once follow this with
     * repeatingPreview.
     */
    @SuppressWarnings("rawtypes")
    public <T> void setCacheSetting(CaptureRequest.Key<T> key, T value) {
        synchronized (mLock) {
            if (mCacheSettings != null && !mCacheSettings.containsKey(key)) {
                mCacheSettings.put(key.getName(), new BuilderSetting(key, value));
            }
        }
    }

    public <T> void removeCacheSetting(CaptureRequest.Key<T> key) {
        synchronized (mLock) {
            if (mCacheSettings != null && mCacheSettings.containsKey(key.getName())) {
                mCacheSettings.remove(key.getName());
            }
        }
    }

    /**
     * Copies each cached setting onto the builder; a key the builder rejects is logged and skipped
     * so the other settings still apply. Callers set per-request values after this call so that
     * those win over the cache.
     */
    @SuppressWarnings("rawtypes")
    private void applyCacheSetting(CaptureRequest.Builder builder) {
        synchronized (mLock) {
            for (BuilderSetting cache : mCacheSettings.values()) {
                try {
                    builder.set(cache.key, cache.value);
                } catch (Exception e) {
                    Log.d(TAG, "applyCacheSetting, error. cache: " + cache + ", e: ", e);
                }
            }
        }
    }

    /**
     * Puts the session's target fps range on the builder; with a null range the template's value
     * stays.
     */
    private void applyAEFpsRange(CaptureRequest.Builder builder) {
        if (mSessionCreatorInfo == null) {
            Log.e(TAG, "applyAEFpsRange, mSessionCreatorInfo is null");
        } else {
            Range<Integer> range = mSessionCreatorInfo.getFpsRange();
            if (range != null) {
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
            }
        }
    }

    /**
     * Called on open, on session close and when a session has no outputs, dropping settings stored
     * before then; a setter called earlier must be called again to affect the next session.
     */
    public void clearCacheSetting() {
        synchronized (mLock) {
            if (mCacheSettings != null) {
                mCacheSettings.clear();
            }
        }
    }

    /**
     * Starts three looper threads: control for queued steps and ControlHandler messages, camera
     * for camera2 callbacks, and capture for still capture results. They run until
     * stopHandlerThread.
     */
    private OneCameraImpl() {
        HandlerThread controlThread = new HandlerThread("ControlHandler");
        controlThread.start();
        mControlHandler = new ControlHandler(controlThread.getLooper());

        HandlerThread cameraThread = new HandlerThread("CameraHandler");
        cameraThread.start();
        mCameraHandler = new CustomHandler(cameraThread.getLooper());
        mCameraExecutor = new HandlerExecutor(mCameraHandler);

        HandlerThread captureThread = new HandlerThread("CaptureCallbackHandler");
        captureThread.start();
        mCaptureHandler = new Handler(captureThread.getLooper());
    }

    /**
     * Double-checked locking: the first check keeps later calls free of the lock, and the second
     * check inside the lock stops two first callers from both building an instance.
     */
    public static OneCameraImpl instance() {
        if (mInstance == null) {
            synchronized (OneCameraImpl.class) {
                if (mInstance  == null) {
                    mInstance  = new OneCameraImpl();
                }
            }
        }
        return mInstance;
    }

    /**
     * Hands the event to the control thread, where session state and the preview builder are used,
     * instead of running it on the caller's thread.
     */
    private void queueEvent(Runnable event) {
        if (mControlHandler != null) {
            mControlHandler.postRunnable(event);
        }
    }

    /**
     * Like queueEvent but through the control handler's queueAtFront; used for open and close
     * requests and for the camera-closed notice.
     */
    private void queueAtFront(Runnable event) {
        if (mControlHandler != null) {
            mControlHandler.queueAtFront(event);
        }
    }

    /**
     * Sets a callback for state changes.
     *
     * @param callback The callback to inform about changes in camera
     *            state
     */
    @Override
    public void setCameraStateCallback(CameraStateCallback callback) {
        mCameraStateCallback = callback;
    }

    /**
     * Every phase change passes through here so it is logged with the old and new state.
     */
    private void setCameraState(State state) {
        Log.d(TAG, "setCameraState mCameraState: " + mCameraState + " -> " + state);
        mCameraState = state;
    }

    @Override
    public String getCameraId() {
        // Reports the invalid id while closing or closed even if the device field is still set, so
        // openCamera treats such a camera as not open.
        return mCameraDevice == null
                || mCameraState == State.CAMERA_CLOSED
                || mCameraState == State.CAMERA_CLOSING ? CAMERA_INVALID_ID : mCameraDevice.getId();
    }

    @Override
    public boolean isFrontCamera() {
        return mCameraCharacteristicsInfo == null ? false : mCameraCharacteristicsInfo.isFrontCamera();
    }

    /**
     * Opens the camera of {@code cameraId}. If that camera is already open,
     * only its capture session is closed.
     *
     */
    @Override
    public void openCamera(String cameraId) {
        // Empty ids and the invalid marker are refused before anything is queued.
        if (TextUtils.isEmpty(cameraId) || CAMERA_INVALID_ID.equals(cameraId)) {
            Log.e(TAG, "openCamera, invalid cameraId, cameraId = " + cameraId);
            return;
        }
        if (mControlHandler != null) {
            // Drops every message and runnable already waiting on the control thread, so a newer
            // open request replaces pending ones; the runnable repeats this when it runs, clearing
            // anything queued in between.
            mControlHandler.removeCallbacksAndMessages(null);
            queueAtFront(() -> {
                mControlHandler.removeCallbacksAndMessages(null);
                String currentId = getCameraId();
                Log.e(TAG, "openCamera, currentId = " + currentId
                        + ", cameraId = " + cameraId
                        + ", mCameraState = " + mCameraState);
                // With camera "0" open, a request for "0" only closes the session and keeps the
                // device; a request for "1" closes "0" and sends an open message. In both cases
                // the opened notice is sent after those messages from the same thread, so
                // onCameraOpened reads the state they leave.
                if (!CAMERA_INVALID_ID.equals(currentId) && cameraId.equals(currentId)) {
                    CameraPerformance.setModuleChangeRequestOpenCameraTime(
                            System.currentTimeMillis());
                    closeCaptureSession();
                } else {
                    if (!CAMERA_INVALID_ID.equals(currentId)) {
                        closeCamera();
                    }
                    Message openMsg = mControlHandler.obtainMessage(MSG_OPEN_CAMERA);
                    openMsg.obj = cameraId;
                    mControlHandler.sendMessage(openMsg);
                }
                //at end. notify change camera job can be done.
                //from device side. changeCamera done.
                mControlHandler.obtainMessage(MSG_ON_CAMERA_OPENED).sendToTarget();
            });
        }
    }

    /**
     * Only queues the message; the session is built on the control thread by
     * doCreateCaptureSession, after which the configured notice is checked.
     */
    @Override
    public void createCaptureSession() {
        if (mControlHandler != null) {
            mControlHandler.obtainMessage(MSG_CREATE_CAPTURE_SESSION).sendToTarget();
        }
    }

    /**
     * Queues the close; doCloseCaptureSession acts only when a session is configured.
     */
    @Override
    public void closeCaptureSession() {
        if (mControlHandler != null) {
            mControlHandler.obtainMessage(MSG_CLOSE_CAPTURE_SESSION).sendToTarget();
        }
    }

    /**
     * Closes the camera.
     */
    @Override
    public void closeCamera() {
        // Decided on the control thread from the state at that time: a configured session gets a
        // session close and then a device close, sent in that order, while the device-only states
        // get just the device close; closed, closing and configuring states send nothing.
        queueAtFront(() -> {
            Log.d(TAG, "closeCamera E mCameraState = " + mCameraState);
            if (mCameraState == State.CAMERA_OPENING
                    || mCameraState == State.CAMERA_OPENED
                    || mCameraState == State.SESSION_CLOSED
                    || mCameraState == State.SESSION_CONFIGURE_FAILED) {
                mControlHandler.obtainMessage(MSG_CLOSE_CAMERA).sendToTarget();
            } else if (mCameraState == State.SESSION_CONFIGURED) {
                mControlHandler.obtainMessage(MSG_CLOSE_CAPTURE_SESSION).sendToTarget();
                mControlHandler.obtainMessage(MSG_CLOSE_CAMERA).sendToTarget();
            }
            Log.d(TAG, "closeCamera X");
        });
    }

    /**
     * Do not invoke runnable. use MSG_OPEN_CAMERA instead.
     * @param cameraId
     */
    public void doOpenCamera(String cameraId) {
        // Runs on the control thread and blocks it until a device callback opens
        // mCameraDeviceVariable; those callbacks run on the camera thread, so the wait does not
        // hold them up.
        try {
            //Check Permission first.
            if (SHCameraApp.getAppContext().checkSelfPermission(
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "doOpenCamera, camera permission check fail");
                return;
            }

            //in case.
            if (mCameraState != State.CAMERA_CLOSED) {
                Log.e(TAG, "doOpenCamera, mCameraState = " + mCameraState);
                return;
            }

            // Reached only from CAMERA_CLOSED; any other state returned above without a callback.
            setCameraState(State.CAMERA_OPENING);

            // Closed before the open request so block() below waits for this open's callback and
            // not for a signal left from an earlier one.
            mCameraDeviceVariable.close();
            mCameraCharacteristicsInfo = CameraDeviceInfo.getCameraInfo(cameraId);
            // Settings stored for the previous camera are dropped before the new one opens.
            clearCacheSetting();

            //performance data setting.
            CameraPerformance.setCameraSwitchFront(isFrontCamera());
            CameraPerformance.setRequestOpenCameraTime(System.currentTimeMillis());
            if (mCameraManager == null) {
                mCameraManager = (CameraManager) SHCameraApp.getAppContext().getSystemService(Context.CAMERA_SERVICE);
            }

            // Callbacks come on the camera handler. Each of the four opens mCameraDeviceVariable,
            // directly or through releaseConditionVariable, so the control thread blocked below
            // resumes whichever one fires.
            mCameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    Log.e(TAG, "doOpenCamera, onOpened, camera = " + camera);
                    mCameraDevice = camera;
                    setCameraState(State.CAMERA_OPENED);
                    mCameraDeviceVariable.open();
                }

                @Override
                public void onClosed(CameraDevice camera) {
                    Log.e(TAG, "doOpenCamera, onClosed, camera = " + camera);
                    // Fires after doCloseCamera and after a lost or failed device is closed; it
                    // releases doCloseCamera's wait, and the closed notice goes through the
                    // control thread.
                    mCameraDevice = null;
                    setCameraState(State.CAMERA_CLOSED);
                    queueAtFront(() -> {
                        if (mCameraStateCallback != null) {
                            mCameraStateCallback.onCameraClosed(cameraId);
                        }
                    });
                    mCameraDeviceVariable.open();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    Log.e(TAG, "doOpenCamera, onDisconnected, camera = " + camera);
                    // The device is kept so the queued close can close it. closeCamera only queues
                    // work, so releaseConditionVariable is what lets a control thread blocked in
                    // open or session creation continue and reach that close.
                    mCameraDevice = camera;
                    closeCamera();
                    releaseConditionVariable();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "doOpenCamera, onError, cameraId = " + cameraId
                            + ", camera = " + camera + ", error = " + error);
                    mCameraDevice = camera;
                    closeCamera();
                    releaseConditionVariable();
                    // The error code is passed to the state callback after the close has been
                    // queued.
                    mCameraStateCallback.onError(cameraId, error);
                }
            }, mCameraHandler);

            // Waits here on the control thread; every later message, including closes queued by
            // the callbacks, waits behind it.
            mCameraDeviceVariable.block();
        } catch (CameraAccessException | IllegalArgumentException cae) {
            cae.printStackTrace();
            // No device came of the open, so the next open must not find it still opening.
            setCameraState(State.CAMERA_CLOSED);
            if (mCameraStateCallback != null) {
                mCameraStateCallback.onFailure();
            }
        } finally {
            Log.d(TAG, "doOpenCamera X");
        }
    }

    /**
     * Frees a control thread blocked in the open/close wait or in the session wait, for when the
     * device is lost at any point.
     */
    private void releaseConditionVariable() {
        mCameraDeviceVariable.open();
        mCaptureSessionVariable.open();
    }

    /**
     * Reports the open only when a device is usable with no session running; after a failed open
     * the state stays CAMERA_CLOSED and nothing is reported here.
     */
    private void onCameraOpened() {
        Log.d(TAG, "onCameraOpened E, mCameraState = " + mCameraState);
        if (mCameraState == State.CAMERA_OPENED ||
                mCameraState == State.SESSION_CLOSED ||
                mCameraState == State.SESSION_CONFIGURE_FAILED) {
            if (mCameraStateCallback != null) {
                mCameraStateCallback.onCameraOpened(getCameraId());
            }
        }
        Log.d(TAG, "onCameraOpened X");
    }

    /**
     * Runs after doCreateCaptureSession has returned, so it sees the final outcome; a failed
     * configure was already reported through onConfigureFailed.
     */
    private void onSessionConfigured() {
        Log.d(TAG, "onSessionConfigured E, mCameraState = " + mCameraState);
        if (mCameraState == State.SESSION_CONFIGURED) {
            if (mCameraStateCallback != null) {
                mCameraStateCallback.onConfigured();
            }
        }
        Log.d(TAG, "onSessionConfigured X");
    }

    /**
     * Builds from the session's preview template with all preview targets; returns null until a
     * device and session info exist.
     */
    private CaptureRequest.Builder createPreviewBuilder() throws CameraAccessException {
        if (mCameraDevice != null && mSessionCreatorInfo != null) {
            CaptureRequest.Builder previewBuilder =
                    mCameraDevice.createCaptureRequest(mSessionCreatorInfo.getPreviewTemplate());
            attachPreviewTarget(previewBuilder);
            return previewBuilder;
        }
        return null;
    }

    /**
     * Gives one-shot trigger requests their own builder, so trigger keys set on it never reach the
     * repeating preview builder.
     */
    private CaptureRequest.Builder createTriggerBuilder() throws CameraAccessException {
        if (mCameraDevice != null && mSessionCreatorInfo != null) {
            CaptureRequest.Builder preTriggerBuilder =
                    mCameraDevice.createCaptureRequest(mSessionCreatorInfo.getPreviewTemplate());
            attachPreviewTarget(preTriggerBuilder);
            return preTriggerBuilder;
        }
        return null;
    }

    /**
     * Targets the preview surface when present and each preview image surface. The video surface
     * is added only for TEMPLATE_RECORD and only in HFR or while recording; an HFR session on
     * TEMPLATE_RECORD always streams to it.
     */
    private void attachPreviewTarget(CaptureRequest.Builder builder)  {
        if (mSessionCreatorInfo != null) {
            if (mSessionCreatorInfo.getPreviewSurface() != null) {
                builder.addTarget(mSessionCreatorInfo.getPreviewSurface());
            }

            List<Surface> imageSurfaces = mSessionCreatorInfo.getPreviewImageSurfaces();
            for (Surface imageSurface : imageSurfaces) {
                builder.addTarget(imageSurface);
            }

            if ((mSessionCreatorInfo.isHfr() || mVideoRecording) &&
                    mSessionCreatorInfo.getPreviewTemplate() == CameraDevice.TEMPLATE_RECORD) {
                builder.addTarget(mSessionCreatorInfo.getVideoSurface());
            }
        }
    }

    /**
     * Adds the still image surfaces; captures use it together with attachPreviewTarget, so preview
     * and image surfaces both receive those frames.
     */
    private void attachCaptureTarget(CaptureRequest.Builder builder) {
        if (mSessionCreatorInfo == null ||
            mSessionCreatorInfo.getCaptureImageSurfaces() == null) {
            return;
        }
        List<Surface> imageSurfaces = mSessionCreatorInfo.getCaptureImageSurfaces();
        if (imageSurfaces != null) {
            imageSurfaces.forEach((imageSurface) -> {
                builder.addTarget(imageSurface);
            });
        }
    }

    /**
     * Do not invoke runnable. use createCaptureSession instead.
     */
    public void doCreateCaptureSession() {
        // Runs on the control thread and blocks until the session callback settles configuration.
        // A session is built only from a bare open device, a closed session or a failed one; in
        // any other state nothing happens and no callback fires.
        Log.d(TAG, "doCreateCaptureSession mCameraState = " + mCameraState);
        try {
            if (mCameraState == State.CAMERA_OPENED ||
                    mCameraState == State.SESSION_CLOSED ||
                    mCameraState == State.SESSION_CONFIGURE_FAILED) {
                if (mCameraStateCallback != null) {
                    mCameraStateCallback.beforeStartPreview();
                    Log.d(TAG, "doCreateCaptureSession, beforeStartPreview");
                    // Surfaces and templates come from the state callback each time; without one,
                    // the info from the previous session is reused.
                    mSessionCreatorInfo = mCameraStateCallback.buildSessionCreatorInfo();
                    Log.d(TAG, "doCreateCaptureSession, mSessionCreatorInfo = " + mSessionCreatorInfo);
                }

                // Set before the failure paths below, because onConfigureFailed acts only in
                // SESSION_CONFIGURING.
                setCameraState(State.SESSION_CONFIGURING);

                if (mCameraDevice != null && mSessionCreatorInfo != null) {
                    mCaptureSessionVariable.close();
                    //As preview setting in ui thread. before camera open,
                    //so create preview builder first time when require ui setting completed.
                    mPreviewBuilder = createPreviewBuilder();
                    // The cache and fps range go on before build so the preview request can also
                    // serve as the session parameters.
                    applyCacheSetting(mPreviewBuilder);
                    applyAEFpsRange(mPreviewBuilder);
                    mFirstCaptureCompleted.set(false);
                    CaptureRequest previewRequest = mPreviewBuilder.build();
                    int operationMode = mSessionCreatorInfo.getOperationMode();
                    // HFR overrides the requested mode with a high-speed session, which the later
                    // casts to CameraConstrainedHighSpeedCaptureSession rely on.
                    if (mSessionCreatorInfo.isHfr()) {
                        operationMode = SessionConfiguration.SESSION_HIGH_SPEED;
                    }
                    List<OutputConfiguration> outputConfigurations =
                            mSessionCreatorInfo.getOutputConfigurations();
                    // With no outputs the failure is reported directly on this thread, which also
                    // opens the session wait, and the method returns before blocking.
                    if (outputConfigurations.size() == 0) {
                        mSessionStateCallback.onConfigureFailed(null);
                        mPreviewBuilder = null;
                        clearCacheSetting();
                        Log.d(TAG, "doCreateCaptureSession, outputConfigurations size is 0, return.");
                        return;
                    } else {
                        SessionConfiguration sessionConfig = new SessionConfiguration(operationMode,
                                outputConfigurations, mCameraExecutor, mSessionStateCallback);
                        // An input configuration is set only for sessions that are not HFR.
                        if (!mSessionCreatorInfo.isHfr()) {
                            sessionConfig.setInputConfiguration(mSessionCreatorInfo.getInputConfiguration());
                        }
                        sessionConfig.setSessionParameters(previewRequest);
                        Log.d(TAG, "doCreateCaptureSession E");
                        CameraPerformance.setRequestConfigSessionTime(System.currentTimeMillis());
                        mCameraDevice.createCaptureSession(sessionConfig);
                        Log.d(TAG, "doCreateCaptureSession X");
                    }
                    // Released by onConfigured or onConfigureFailed on the camera thread, or by
                    // releaseConditionVariable if the device is lost.
                    mCaptureSessionVariable.block();
                } else {
                    // A missing device or session info counts as a configure failure: the state
                    // becomes SESSION_CONFIGURE_FAILED and a camera close is queued.
                    mSessionStateCallback.onConfigureFailed(null);
                    Log.d(TAG, "doCreateCaptureSession, mCameraState = "
                            + mCameraState
                            + ", mCameraDevice = " + mCameraDevice);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "doCreateCaptureSession", e);
            // If the exception came after the state became SESSION_CONFIGURING, this marks the
            // failure and frees the wait; in any earlier state the call changes nothing.
            if (mSessionStateCallback != null) {
                mSessionStateCallback.onConfigureFailed(null);
            }
        }
    }

    /**
     * Stops the repeating request and aborts in-flight captures instead of closing the session
     * object. The state reaches SESSION_CLOSED only when a session was held; an error moves it to
     * SESSION_CONFIGURE_FAILED, from which a new session or a device close is still allowed.
     */
    public void doCloseCaptureSession() {
        try {
            Log.d(TAG, "doCloseCaptureSession E, mCameraState = " + mCameraState);
            if (mCameraState == State.SESSION_CONFIGURED) {
                setCameraState(State.SESSION_CLOSING);
                if (mCameraCaptureSession != null) {
                    mCameraCaptureSession.stopRepeating();
                    mCameraCaptureSession.abortCaptures();
                    mCameraCaptureSession = null;
                    setCameraState(State.SESSION_CLOSED);
                }
            }
        } catch (Exception e) {
            mCameraCaptureSession = null;
            setCameraState(State.SESSION_CONFIGURE_FAILED);
        } finally {
            // Cleared whatever the outcome, so settings must be set again for the next session.
            clearCacheSetting();
        }
        Log.d(TAG, "doCloseCaptureSession X");
    }

    /**
     * Do not invoke runnable. use closeCamera instead.
     */
    public void doCloseCamera() {
        // Blocks the control thread until the device's onClosed opens the variable, then drops the
        // field. With no device, as when an open produced none, the state goes straight to
        // CAMERA_CLOSED.
        Log.d(TAG, "doCloseCamera E, mCameraState = " + mCameraState);
        if (mCameraState == State.CAMERA_OPENING
                || mCameraState == State.CAMERA_OPENED
                || mCameraState == State.SESSION_CLOSED
                || mCameraState == State.SESSION_CONFIGURE_FAILED) {
            if (mCameraDevice != null) {
                setCameraState(State.CAMERA_CLOSING);
                // Closed first so the wait below is for this close's onClosed.
                mCameraDeviceVariable.close();
                mCameraDevice.close();
                mCameraDeviceVariable.block();
                mCameraDevice = null;
            } else {
                setCameraState(State.CAMERA_CLOSED);
            }
        }
        Log.e(TAG, "doCloseCamera X");
    }

    /**
     * Preview and trigger results arrive here on the camera thread and are forwarded to the
     * preview callback when one is set; failures and lost buffers are only logged.
     */
    private final CameraCaptureSession.CaptureCallback mPreviewSessionCallback =
            new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
            if (mPreviewCallback != null) {
                mPreviewCallback.onCaptureStarted(request, timestamp, frameNumber);
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            if (mPreviewCallback != null) {
                // compareAndSet lets only the first completed result after session creation report
                // onFirstCaptureResultArrived; results that arrive while no preview callback is
                // set leave the flag untouched.
                if (mFirstCaptureCompleted.compareAndSet(false, true)) {
                    mPreviewCallback.onFirstCaptureResultArrived();
                }
                mPreviewCallback.onCaptureCompleted(request, result);
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                CaptureFailure captureFailure) {
            super.onCaptureFailed(session, request, captureFailure);
            Log.d(TAG, "mPreviewSessionCallback, onCaptureFailed, frameNumber = "
                    + (captureFailure != null ? captureFailure.getFrameNumber() : null));
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request,
                Surface target, long frameNumber) {
            super.onCaptureBufferLost(session, request, target, frameNumber);
            Log.d(TAG, "mPreviewSessionCallback, onCaptureBufferLost, frameNumber = " + frameNumber);
        }
    };

    /**
     * Session callbacks run on the camera thread while the control thread waits in
     * doCreateCaptureSession; each outcome opens mCaptureSessionVariable to let it go on.
     */
    private CameraCaptureSession.StateCallback mSessionStateCallback =
            new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession session) {
            Log.e(TAG, "onConfigured");
            // The session is stored and the state set before the waiting control thread is
            // released.
            mCameraCaptureSession = session;
            setCameraState(State.SESSION_CONFIGURED);
            mCaptureSessionVariable.open();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e(TAG, "onConfigureFailed");
            if (session != null) {
                session.close();
            }
            // Only a configuring session is marked failed; in any other state, such as a call from
            // doCreateCaptureSession's catch before configuring began, state and wait stay as they
            // are.
            if (mCameraState == State.SESSION_CONFIGURING) {
                mCameraCaptureSession = null;
                setCameraState(State.SESSION_CONFIGURE_FAILED);
                //reset. work thread may below dead lock.
                closeCamera();
                //onConfigureFailed callback.
                if (mCameraStateCallback != null) {
                    mCameraStateCallback.onConfigureFailed();
                }
                // Opened last, after the state change and the callback; the close queued above
                // runs on the control thread once it resumes.
                mCaptureSessionVariable.open();
            }
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            super.onClosed(session);
            Log.e(TAG, "onClosed, session = " + session);
        }
    };

    @Override
    public void setPreviewCallback(PreviewCallback callback) {
        mPreviewCallback = callback;
    }

    /**
     * Repeating request control preview.
     */
    @Override
    public void repeatingPreview() {
        // Reissues the preview through the shared preview builder with the current cache; nothing
        // happens until a session has been created.
        repeatingPreview(mPreviewBuilder);
    }

    /**
     * Repeating request with custom builder.
     */
    public void repeatingPreview(CaptureRequest.Builder builder) {
        // Checked on the caller's thread; the rest runs on the control thread.
        if (builder == null) {
            Log.e(TAG, "repeatingPreview, builder is null. return");
            return;
        }

        queueEvent(() -> {
            try {
                Log.d(TAG, "repeatingPreview, mCameraState = " + mCameraState);
                // Requests outside SESSION_CONFIGURED are dropped.
                if (mCameraState == State.SESSION_CONFIGURED) {
                    applyCacheSetting(builder);
                    applyAEFpsRange(builder);
                    List<CaptureRequest> requests = new ArrayList<>();
                    Range<Integer> hfrFpsRange = mSessionCreatorInfo.getFpsRange();
                    // HFR sessions take the list createHighSpeedRequestList expands one request
                    // into, and are skipped when no fps range is known.
                    if (mSessionCreatorInfo.isHfr()) {
                        if (hfrFpsRange == null) {
                            return;
                        }
                        CameraConstrainedHighSpeedCaptureSession highSpeedSession =
                                (CameraConstrainedHighSpeedCaptureSession) mCameraCaptureSession;
                        requests.addAll(highSpeedSession.createHighSpeedRequestList(builder.build()));
                    } else {
                        requests.add(builder.build());
                    }
                    // Replaces any earlier repeating request with this burst.
                    mCameraCaptureSession.setRepeatingBurstRequests(
                            requests, mCameraExecutor, mPreviewSessionCallback);
                }
            } catch (Exception e) {
                Log.e(TAG, "repeatingPreview e = ", e);
            }

        });
    }

    /**
     * Capturing with custom builder.
     */
    public boolean capturingPreview(CaptureRequest.Builder builder,
            CameraCaptureSession.CaptureCallback callback) {
        // Sends one capture, or one high-speed list, from the given builder with the cache
        // applied, on the caller's thread. Returns false only when building or sending throws.
        try {
            if (mCameraState == State.SESSION_CONFIGURED) {
                applyCacheSetting(builder);
                List<CaptureRequest> requests = new ArrayList<>();
                if (mSessionCreatorInfo.isHfr()) {
                    CameraConstrainedHighSpeedCaptureSession highSpeedSession =
                            (CameraConstrainedHighSpeedCaptureSession) mCameraCaptureSession;
                    requests.addAll(highSpeedSession.createHighSpeedRequestList(builder.build()));
                } else {
                    requests.add(builder.build());
                }
                mCameraCaptureSession.captureBurstRequests(requests, mCameraExecutor, callback);
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A single capture takes the burst path with the same parameters.
     */
    @Override
    public void capture(CaptureParameters parameters, PictureCallback callback) {
        captureBurst(parameters, callback);
    }

    /**
     * Capturing pictures.
     */
    @Override
    public void captureBurst(CaptureParameters parameters, PictureCallback callback) {
        // Runs on the control thread; captures go out only with a configured session and session
        // info, and their results arrive on the capture thread.
        queueEvent(() -> {
            try {
                Log.d(TAG, "captureBurst E, parameters: " + parameters);
                if (mCameraState != State.SESSION_CONFIGURED || mCameraCaptureSession == null || parameters == null ||
                        mSessionCreatorInfo == null) {
                    return;
                }

                // A fresh builder from the capture template gets the cache first, then the
                // per-capture values below, which replace cached ones.
                CaptureRequest.Builder builder =
                        mCameraDevice.createCaptureRequest(mSessionCreatorInfo.getCaptureTemplate());
                applyCacheSetting(builder);
                attachPreviewTarget(builder);
                attachCaptureTarget(builder);
                //exposure times above 125 ms are set on the capture request directly.
                if (parameters.mExposureTime != null)
                    if (parameters.mExposureTime > 125000000L) {
                        // For 250000000 ns, setIsoExposure caps the cached exposure at 125000000,
                        // so only this request carries the full value.
                        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, parameters.mExposureTime);
                    }
                // For a single photo at zoom 2.0, CONTROL_ZOOM_RATIO becomes 1.0 with the crop
                // region for 1.0, and 2.0 goes through CameraMetaKey.KEY_ZOOM_RATIO instead.
                if ("photomodule".equals(parameters.cameraMode)
                        && !parameters.mBurstCapture && parameters.zoomRatio > 1.0f) {
                    builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f);
                    builder.set(CameraMetaKey.KEY_ZOOM_RATIO, parameters.zoomRatio);
                    builder.set(CaptureRequest.SCALER_CROP_REGION,
                            mCameraCharacteristicsInfo.getCropRegionForZoom(1.0f));
                }

                // The burst flag is a byte: 1 for a burst capture, 0 otherwise.
                builder.set(CameraMetaKey.KEY_CAPTURE_BURST_FPS, (byte)(parameters.mBurstCapture ? 1 : 0));
                //single captures use high quality noise reduction,
                //multi-frame and high pixel pro captures use the fast mode.
                if (parameters.captureNum != 1 || ("pro".equals(parameters.cameraMode)
                        && parameters.isHighPixel)) {
                    // captureNum 3 gives FAST; captureNum 1 in "pro" mode with high pixel also
                    // gives FAST; captureNum 1 otherwise gives HIGH_QUALITY.
                    builder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                            CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                } else {
                    builder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                            CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
                }

                // One request per frame from the same builder; each build() produces a request
                // with the tag and EV set just before it, so frame i carries
                // configCaptureIndex(i). A captureNum of 0 or less adds nothing.
                List<CaptureRequest> requests = new ArrayList<>();
                for (int i = 0; i < parameters.captureNum; i++) {
                    builder.setTag(parameters.configCaptureIndex(i));
                    //if captureEvs set and size > i,execute INTENT_AE. ev setting.
                    //else just use original ev setting.
                    if (parameters.captureEvs != null && parameters.captureEvs.length > i) {
                        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                                parameters.captureEvs[i]);
                    }
                    requests.add(builder.build());
                }
                // captureBurst does not accept an empty list, so the send is skipped.
                if (!requests.isEmpty()) {
                    mCameraCaptureSession.captureBurst(requests, callback, mCaptureHandler);
                }
                Log.d(TAG, "captureBurst X, request size: " + requests.size());
            } catch (Exception e) {
                Log.e(TAG, "captureBurst X. error: ", e);
            }
        });
    }

    @Override
    public void startVideoRecording() {
        // On the control thread: adds the video surface to the live preview builder and marks
        // recording, then reissues the preview so frames also reach the video surface.
        queueEvent(() -> {
            if (mPreviewBuilder == null || mCameraCaptureSession == null || mSessionCreatorInfo == null) {
                return;
            } else if (mSessionCreatorInfo != null && mSessionCreatorInfo.getVideoSurface() != null) {
                mPreviewBuilder.addTarget(mSessionCreatorInfo.getVideoSurface());
                mVideoRecording = true;
                repeatingPreview();
            }
        });
    }

    /**
     * Sends one request from the preview builder carrying the end-of-stream flag, then removes the
     * flag from the cache so later builders prepared from it leave it out. The preview builder
     * keeps the ON value set by applyCacheSetting until resetEndOfStream caches OFF and reissues
     * the preview.
     */
    private void endOfStream(RecordVideoCallback callback) {
        Log.d(TAG, "endOfStream E");
        queueEvent(() -> {
            setCacheSetting(CameraMetaKey.KEY_RECORDING_END_STREAM,
                    CameraMetaKey.RECORDING_END_STREAM_ON);
            boolean rc = capturingPreview(mPreviewBuilder, new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    byte endStream = CameraMetaKey.getResultValue(result, CameraMetaKey.KEY_RESULT_END_STREAM);
                    Log.d(TAG, "endOfStream, onCaptureCompleted = " + endStream);
                    // Completion or failure of the end-of-stream frame both restore normal
                    // preview. Either one runs on the camera thread, so the reset is handed to
                    // the control thread, which owns the preview builder.
                    queueEvent(() -> resetEndOfStream());
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session,
                                            CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    Log.d(TAG, "endOfStream, onCaptureFailed");
                    queueEvent(() -> resetEndOfStream());
                }
            });
            removeCacheSetting(CameraMetaKey.KEY_RECORDING_END_STREAM);
            // If the frame could not be sent, no capture callback will follow, so normal preview
            // is restored right away.
            if (!rc) { //Error
                resetEndOfStream();
            }
        });
        Log.d(TAG, "endOfStream X");
    }

    @Override
    public void stopVideoRecording(boolean needEndOfStream, RecordVideoCallback callback) {
        // The callback hears of completion with zero delay at once, before the queued
        // end-of-stream or reset has run.
        Log.d(TAG, "stopVideoRecording, needEndOfStream = " + needEndOfStream);
        if (needEndOfStream) {
            endOfStream(callback);
        } else {
            // Without the end-of-stream frame the video surface leaves the preview here.
            queueEvent(() -> resetEndOfStream());
        }
        callback.onHalVideoCompletedWithDelayTime(0L);
    }

    /**
     * Undoes startVideoRecording on the control thread: the video surface leaves the preview
     * builder, recording ends, OFF is cached to replace the ON left on the builder, and the
     * preview is reissued.
     */
    private void resetEndOfStream() {
        if (mPreviewBuilder == null || mCameraCaptureSession == null || mSessionCreatorInfo == null) {
            return;
        } else if (mSessionCreatorInfo != null && mSessionCreatorInfo.getVideoSurface() != null) {
            mPreviewBuilder.removeTarget(mSessionCreatorInfo.getVideoSurface());
            mVideoRecording = false;
            setCacheSetting(CameraMetaKey.KEY_RECORDING_END_STREAM,
                    CameraMetaKey.RECORDING_END_STREAM_OFF);
            repeatingPreview();
        }
    }

    @Override
    public void videoSnapshot(CaptureParameters parameters, PictureCallback callback) {
        // Captured from TEMPLATE_VIDEO_SNAPSHOT with preview and still targets and tagged with the
        // parameters; it checks only for a device and a session, not the state.
        queueEvent(() -> {
            try {
                if (mCameraDevice == null || mCameraCaptureSession == null) {
                    return;
                }
                CaptureRequest.Builder builder =
                        mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);
                builder.setTag(parameters);
                applyCacheSetting(builder);
                applyAEFpsRange(builder);
                attachPreviewTarget(builder);
                attachCaptureTarget(builder);
                mCameraCaptureSession.capture(builder.build(), callback, mCaptureHandler);
            } catch (Exception e) { }
        });
    }

    @Override
    public CameraCharacteristicsInfo getCharacteristics() {
        return mCameraCharacteristicsInfo;
    }


    @Override
    public void startFaceDetection() {
        // Cached only; it takes effect on the next request prepared from the cache.
        setCacheSetting(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
    }


    @Override
    public void stopFaceDetection() {
        setCacheSetting(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
    }


    @Override
    public void setSceneMode(int scene) {
        // A disabled scene goes with CONTROL_MODE_AUTO. Any other value switches the control mode
        // to use the scene mode.
        if (scene != CaptureRequest.CONTROL_SCENE_MODE_DISABLED)
            setCacheSetting(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
        else
            setCacheSetting(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        setCacheSetting(CaptureRequest.CONTROL_SCENE_MODE, scene);
    }

    @Override
    public void setFlashMode(String flashMode) {
        // The mode string is kept even when unknown, so setIsoExposure can reapply it; unknown
        // strings change no settings. Each known mode sets a FLASH_MODE and CONTROL_AE_MODE pair;
        // "on" and "auto" both use FLASH_MODE_SINGLE and differ only in AE mode.
        mFlashMode = flashMode;
        switch (flashMode) {
            case "on":
                setCacheSetting(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_SINGLE);
                setCacheSetting(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                break;
            case "off":
                setCacheSetting(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                setCacheSetting(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                break;
            case "auto":
                setCacheSetting(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_SINGLE);
                setCacheSetting(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                break;
            case "torch":
                setCacheSetting(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH);
                setCacheSetting(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                break;
            default:
                break;
        }
    }

    @Override
    public void setIso(String isoValue) {
        // Recomputed together with the stored exposure time, since the pair decides the AE mode
        // and priority.
        mIsoVal = isoValue;
        setIsoExposure(mIsoVal, mExposureTime);
    }

    @Override
    public void setExposureTime(String exposure) {
        mExposureTime = exposure;
        setIsoExposure(mIsoVal, mExposureTime);
    }

    /**
     * ISO "auto" uses the lower bound of the sensitivity range and exposure "auto" becomes 0 ns. A
     * manual exposure above 125000000 ns is capped, so "250000000" is stored as 125000000 with cap
     * true; strings that are not numbers throw NumberFormatException from valueOf.
     */
    private void setIsoExposure(String isoValue, String exposureValue) {
        boolean exposureAuto = "auto".equals(exposureValue);
        boolean isoAuto = "auto".equals(isoValue);
        Integer iso = (isoAuto) ? getCharacteristics().getSensitivityRange().getLower() : Integer
                .valueOf(isoValue);
        Long exposure = exposureAuto ? Long.valueOf(0) : Long.valueOf(exposureValue);
        boolean cap = (exposure.longValue() > 125000000L);
        exposure = Long.valueOf(cap ? 125000000L : exposure);

        // Both values are cached first; the branches below replace or null entries as the chosen
        // mode needs.
        setCacheSetting(CaptureRequest.SENSOR_SENSITIVITY, iso);
        setCacheSetting(CaptureRequest.SENSOR_EXPOSURE_TIME, exposure.longValue());

        // Set before the manual branches, so the AE_MODE_OFF written below is the value left when
        // both are manual.
        if ("off".equals(mFlashMode)) {
            setCacheSetting(CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON);
        } else {
            // Brings back the flash's AE mode after both values were manual (AE off).
            setFlashMode(mFlashMode);
        }

        // Both manual: AE goes off and the ISO/exposure priority is disabled.
        if (!isoAuto && !exposureAuto) {
            setCacheSetting(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_OFF);

            setCacheSetting(CameraMetaKey.KEY_SELECT_PRIORITY,
                    CameraMetaKey.SELECT_PRIORITY_DISABLE);
            setCacheSetting(CameraMetaKey.KEY_USE_ISO_EXP_PRIORITY, null);
        } else {
            // ISO manual only: ISO priority with the ISO as priority value, so "400" stores 400L,
            // and the cached exposure time is set to null.
            if (!isoAuto) {
                setCacheSetting(CameraMetaKey.KEY_SELECT_PRIORITY,
                        CameraMetaKey.SELECT_PRIORITY_ISO);
                setCacheSetting(CameraMetaKey.KEY_USE_ISO_EXP_PRIORITY, iso.longValue());
                setCacheSetting(CaptureRequest.SENSOR_EXPOSURE_TIME, null);
            } else if (!exposureAuto) {
                setCacheSetting(CameraMetaKey.KEY_SELECT_PRIORITY,
                        CameraMetaKey.SELECT_PRIORITY_EXPOSURE_TIME);
                if (cap) {
                    setCacheSetting(CameraMetaKey.KEY_SELECT_PRIORITY,
                            CameraMetaKey.SELECT_PRIORITY_GAIN);
                    setCacheSetting(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_OFF);
                }
                setCacheSetting(CameraMetaKey.KEY_USE_ISO_EXP_PRIORITY, exposure.longValue());
                setCacheSetting(CaptureRequest.SENSOR_SENSITIVITY, null);
            } else {
                // Both auto: priority disabled with value 0.
                setCacheSetting(CameraMetaKey.KEY_SELECT_PRIORITY,
                        CameraMetaKey.SELECT_PRIORITY_DISABLE);
                setCacheSetting(CameraMetaKey.KEY_USE_ISO_EXP_PRIORITY, 0L);
            }
        }
    }

    @Override
    public void setExposureCompensation(String value) {
        // Any value other than "auto" is parsed as an integer compensation step; "auto" resets it
        // to 0.
        if (!"auto".equals(value)) {
            setCacheSetting(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    Integer.valueOf(value));
        } else {
            setCacheSetting(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        }
    }

    @Override
    public void setColorTemperature(String value) {
        // A number turns AWB off and sets a manual color temperature through the CameraMetaKey
        // keys; "auto" restores AWB auto and the disabled manual WB mode.
        if (!"auto".equals(value)) {
            setCacheSetting(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
            setCacheSetting(CameraMetaKey.KEY_PARTIAL_MANUAL_WB_MODE,
                    CameraMetaKey.MANUAL_WB_CCT_MODE);
            setCacheSetting(CameraMetaKey.KEY_REQUEST_WB_COLOR_TEMPERATURE,
                    Integer.valueOf(value));
        } else {
            setCacheSetting(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            setCacheSetting(CameraMetaKey.KEY_PARTIAL_MANUAL_WB_MODE,
                    CameraMetaKey.MANUAL_WB_DISABLE_MODE);
        }
    }


    @Override
    public void setFocusDistance(String focusDistance) {
        // A manual distance turns AF off; "auto" changes nothing here and leaves the AF mode to
        // setFocusMode.
        if (!"auto".equals(focusDistance)) {
            setCacheSetting(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            setCacheSetting(CaptureRequest.LENS_FOCUS_DISTANCE,
                    Float.valueOf(focusDistance));
        }
    }

    @Override
    public void setFocusMode(int mode, boolean trigger) {
        setFocusMode(mode, null, trigger);
    }

    @Override
    public void setFocusMode(int mode, MeteringRectangle[] regions, boolean trigger) {
        // A triggered AUTO focus first queues a one-shot AF_TRIGGER_START on a fresh trigger
        // builder, then caches the mode and regions and reissues the preview.
        if ((mode == CaptureRequest.CONTROL_AF_MODE_AUTO) && trigger) {
            queueEvent(() -> {
                try {
                    CaptureRequest.Builder builder = createTriggerBuilder();
                    applyCacheSetting(builder);
                    applyAEFpsRange(builder);
                    builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                            CaptureRequest.CONTROL_AF_TRIGGER_START);

                    Range<Integer> hfrFpsRange = mSessionCreatorInfo.getFpsRange();
                    List<CaptureRequest> requests = new ArrayList<CaptureRequest>();
                    // HFR sends need a known fps range and go out as the high-speed request list;
                    // without a range the trigger is skipped.
                    if (mSessionCreatorInfo.isHfr()) {
                        if(hfrFpsRange == null) {
                            return;
                        }
                        CameraConstrainedHighSpeedCaptureSession highSpeedSession =
                                (CameraConstrainedHighSpeedCaptureSession) mCameraCaptureSession;
                        requests.addAll(highSpeedSession.createHighSpeedRequestList(builder.build()));
                    } else {
                        requests.add(builder.build());
                    }
                    mCameraCaptureSession.captureBurstRequests(requests,
                            mCameraExecutor, mPreviewSessionCallback);
                } catch (Exception e) {
                }
            });
        }

        // The AF mode is cached for every later request, not only the triggered one.
        setCacheSetting(CaptureRequest.CONTROL_AF_MODE, mode);

        // Only AUTO mode keeps the caller's regions, which may be null; other modes use
        // AutoFocusHelper.ZERO_WEIGHT_3A_REGION.
        if (mode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
            setCacheSetting(CaptureRequest.CONTROL_AF_REGIONS,
                    regions);
        } else {
            setCacheSetting(CaptureRequest.CONTROL_AF_REGIONS,
                    AutoFocusHelper.ZERO_WEIGHT_3A_REGION);
        }

        repeatingPreview();
    }

    @Override
    public void setAeRegion(MeteringRectangle[] regions, boolean trigger) {
        // Needs both a region array and trigger; otherwise nothing changes.
        if (regions != null && trigger) {
            setCacheSetting(CaptureRequest.CONTROL_AE_REGIONS, regions);
            repeatingPreview();
        }
    }

    @Override
    public void cancelAutoFocus(int mode, boolean trigger) {
        // Restores the given AF mode, ZERO_WEIGHT_3A_REGION for AF and AE regions and a
        // KEY_ZOOM_RATIO of 1.0, then reissues the preview before the optional one-shot
        // AF_TRIGGER_CANCEL.
        setCacheSetting(CaptureRequest.CONTROL_AF_MODE, mode);
        setCacheSetting(CaptureRequest.CONTROL_AF_REGIONS,
                AutoFocusHelper.ZERO_WEIGHT_3A_REGION);
        setCacheSetting(CaptureRequest.CONTROL_AE_REGIONS,
                AutoFocusHelper.ZERO_WEIGHT_3A_REGION);
        setCacheSetting(CameraMetaKey.KEY_ZOOM_RATIO, 1.0f);

        repeatingPreview(mPreviewBuilder);
        if (trigger) {
            queueEvent(() -> {
                try {
                    CaptureRequest.Builder builder = createTriggerBuilder();
                    builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                    applyCacheSetting(builder);

                    List<CaptureRequest> requests = new ArrayList<CaptureRequest>();
                    if (mSessionCreatorInfo.isHfr()) {
                        CameraConstrainedHighSpeedCaptureSession highSpeedSession =
                                (CameraConstrainedHighSpeedCaptureSession) mCameraCaptureSession;
                        requests.addAll(highSpeedSession.createHighSpeedRequestList(builder.build()));
                    } else {
                        requests.add(builder.build());
                    }
                    mCameraCaptureSession.captureBurstRequests(requests,
                            mCameraExecutor, mPreviewSessionCallback);
                } catch (Exception e) {
                }
            });
        }
    }

    @Override
    public void lockFocus() {
        // One-shot AF start on a fresh builder with cache and fps range; the repeating preview
        // stays as it is.
        queueEvent(() -> {
            try {
                CaptureRequest.Builder builder = createTriggerBuilder();
                applyCacheSetting(builder);
                applyAEFpsRange(builder);
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                List<CaptureRequest> requests = new ArrayList<CaptureRequest>();
                if (mSessionCreatorInfo.isHfr()) {
                    CameraConstrainedHighSpeedCaptureSession highSpeedSession =
                            (CameraConstrainedHighSpeedCaptureSession) mCameraCaptureSession;
                    requests.addAll(highSpeedSession.createHighSpeedRequestList(builder.build()));
                } else {
                    requests.add(builder.build());
                }
                mCameraCaptureSession.captureBurstRequests(requests,
                        mCameraExecutor, mPreviewSessionCallback);
            } catch (Exception e) { }
        });
    }

    @Override
    public void triggerPreCapture() {
        // Caches tuning operation mode 9 before building, so it also stays on every later request
        // prepared from the cache, then sends a one-shot AE precapture start.
        queueEvent(() -> {
            try {
                CaptureRequest.Builder builder = createTriggerBuilder();
                setCacheSetting(CameraMetaKey.KEY_TUNING_OP_MODE, 9);
                applyCacheSetting(builder);
                builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                List<CaptureRequest> requests = new ArrayList<CaptureRequest>();
                if (mSessionCreatorInfo.isHfr()) {
                    CameraConstrainedHighSpeedCaptureSession highSpeedSession =
                            (CameraConstrainedHighSpeedCaptureSession) mCameraCaptureSession;
                    requests.addAll(highSpeedSession.createHighSpeedRequestList(builder.build()));
                } else {
                    requests.add(builder.build());
                }
                mCameraCaptureSession.captureBurstRequests(requests,
                        mCameraExecutor, mPreviewSessionCallback);
            } catch (Exception e) { }
        });
    }

    @Override
    public void setAfLock() {
        // Caches AF mode AUTO only; no trigger is sent.
        setCacheSetting(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO);
    }

    @Override
    public void setAeLock(boolean lock) {
        setCacheSetting(CaptureRequest.CONTROL_AE_LOCK, lock);
    }

    @Override
    public void setAwbLock(boolean lock) {
        setCacheSetting(CaptureRequest.CONTROL_AWB_LOCK, lock);
    }

    @Override
    public void setZoomRatio(float ratio) {
        setCacheSetting(CaptureRequest.CONTROL_ZOOM_RATIO,
                ratio);
    }

    @Override
    public void setCropRegion(Rect region) {
        setCacheSetting(CaptureRequest.SCALER_CROP_REGION, region);
    }

    @Override
    public void setMirror(boolean mirror) {
    }

    @Override
    public void setJpegOrientation(int orientation) {
        setCacheSetting(CaptureRequest.JPEG_ORIENTATION,
                orientation);
    }

    @Override
    public void setJpegGPSLocation(Location location) {
        setCacheSetting(CaptureRequest.JPEG_GPS_LOCATION, location);
    }

    @Override
    public void setCaptureBurstFps(boolean burstFps) {
        // Same byte encoding captureBurst uses: 1 on, 0 off.
        setCacheSetting(CameraMetaKey.KEY_CAPTURE_BURST_FPS,
                (byte)(burstFps ? 1 : 0));
    }

    @Override
    public void setExposureMeteringMode(int expMeterMode) {
        setCacheSetting(CameraMetaKey.KEY_EXPOSURE_METERING,
                expMeterMode);
    }

    @Override
    public void setTimeZoneOffset(String timeZoneOffset) {
        if (timeZoneOffset != null) {
            timeZoneOffset.getBytes();
        }
    }

    @Override
    public void setHdrState(boolean enabled) {
        // Stored as an int: 1 enabled, 0 disabled.
        setCacheSetting(CameraMetaKey.KEY_HDR_CHECKER_ENABLE,
                enabled ? 1 : 0);
    }

    @Override
    public void setHdrCheckerThreshold(int[] value) {
        setCacheSetting(CameraMetaKey.KEY_HDR_CHECKER_THRESHOLD, value);
    }

    @Override
    public void setTuningOperationMode(int mode) {
        setCacheSetting(CameraMetaKey.KEY_TUNING_OP_MODE, mode);
    }

    @Override
    public void setTuningAlgoMode(int mode) {
        setCacheSetting(CameraMetaKey.KEY_TUNING_ALGO_MODE, mode);
    }

    @Override
    public void setHdrCheckerSensitivity(int sensitivity) {
        // Wrapped in a one-element int array for the key.
        setCacheSetting(CameraMetaKey.KEY_HDR_CHECKER_SENSITIVITY,
                new int[]{sensitivity});
    }

    @Override
    public void setEisV3Enable(boolean enabled) {
        // Only enabling is cached; passing false leaves any earlier value in place until the cache
        // is cleared.
        if (enabled) {
            setCacheSetting(CameraMetaKey.KEY_EIS_MODE, CameraMetaKey.VIDEO_EIS_V3_ENABLE_ON);
        }
    }

    @Override
    public void setEarlyPCR(int value) {
        setCacheSetting(CameraMetaKey.KEY_NUM_PCR_BEFORE_STREAM_ON, value);
    }

    @Override
    public void stopHandlerThread() {
        // quitSafely lets each thread finish messages already due and then stop; the threads are
        // started only in the private constructor, so this singleton runs no queued work
        // afterwards.
        if (mControlHandler != null) {
            mControlHandler.getLooper().quitSafely();
        }
        if (mCameraHandler != null) {
            mCameraHandler.getLooper().quitSafely();
        }
        if (mCaptureHandler != null) {
            mCaptureHandler.getLooper().quitSafely();
        }
    }

    /**
     * Runs the control thread's messages one at a time, so opens, closes and session steps never
     * overlap.
     */
    private class ControlHandler extends CustomHandler {
        ControlHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Log.e(TAG, "handleMessage, msg.what = " + message.what);
            switch (message.what) {
                case MSG_OPEN_CAMERA:
                    doOpenCamera((String) message.obj);
                    break;
                case MSG_CLOSE_CAMERA:
                    doCloseCamera();
                    break;
                case MSG_CREATE_CAPTURE_SESSION:
                    doCreateCaptureSession();
                    // After creation returns, a pending configured notice is dropped and one fresh
                    // notice queued, so each creation leads to a single check of the outcome.
                    mControlHandler.removeMessages(MSG_ON_SESSION_CONFIGURED);
                    mControlHandler.obtainMessage(MSG_ON_SESSION_CONFIGURED).sendToTarget();
                    break;
                case MSG_CLOSE_CAPTURE_SESSION:
                    doCloseCaptureSession();
                    break;
                case MSG_ON_CAMERA_OPENED:
                    onCameraOpened();
                    break;
                case MSG_ON_SESSION_CONFIGURED:
                    onSessionConfigured();
                    break;
            }
        }
    }
}
