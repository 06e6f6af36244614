/*
 * Drives still-photo capture: it decides which settings and features apply to the current camera,
 * reads each preview result to switch auto HDR, auto flash and front screen flash, and turns a
 * shutter press into CaptureParameters that pick super-resolution, HDR, flash or multi-frame
 * noise-reduction processing. A long press starts a 20-frame burst, and onCaptureImageAvailable,
 * onImageCaptureDone and checkNeedUpdateThumbnail share counters to track it and pick one frame
 * for the thumbnail. UI work is posted to a main-looper handler, so it runs on the main thread
 * whichever thread a callback comes from. Preview ISO, EV and HDR measurements are written and
 * read under mLock.
 */
package eco.shift.camera.module.photo;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Range;
import android.view.View;

import com.galvetec.core.drchecker.MorphoHdrChecker;
import com.galvetec.core.params.MorphoAlgoParamDecision;
import com.galvetec.core.params.MorphoHdrDecisionParam;
import com.galvetec.core.params.MorphoImageRefinerParam;
import com.galvetec.core.params.MorphoSuperResolutionParam;

import eco.shift.camera.R;
import eco.shift.camera.app.AppController;
import eco.shift.camera.debug.DebugPropertyHelper;
import eco.shift.camera.debug.Log;
import eco.shift.camera.device.CameraMetaKey;
import eco.shift.camera.device.CustomHandler;
import eco.shift.camera.device.RatioValue;
import eco.shift.camera.imageprocessor.CaptureParameters;
import eco.shift.camera.imageprocessor.CapturedImage;
import eco.shift.camera.module.SHBaseModule;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.ui.ShutterButton;
import eco.shift.camera.util.CameraUtil;
import eco.shift.camera.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SHPhotoModule extends SHBaseModule {
    private final static String TAG = "PhotoModule";
    private static final int MSG_BURST_CAPTURE_START = 0;
    private static final int MSG_SHOW_BURST_NUM = 1;
    private static final int MSG_BURST_CAPTURE_STOP = 2;
    private static final int MSG_UPDATE_SCREEN = 3;
    /**
     * Minimum gap in milliseconds between burst shutter sounds, measured with
     * SystemClock.uptimeMillis; frames arriving closer together than this play no sound.
     */
    private static final int SOUND_PLAY_MIN_INTERVAL = 45;

    /**
     * Burst counters: frames delivered and frames reported failed. Once their sum reaches 20,
     * checkBurstCaptureState ends the session and zeroes both.
     */
    private int mBurstCaptureReceivedNum = 0;
    private int mBurstCaptureFailedNum = 0;
    /**
     * True from a long press until the burst reaches 20 results; it also blocks auto-flash
     * detection during that time.
     */
    private boolean mBurstCaptureSession = false;
    /**
     * True only while the shutter is held during a burst; frames that arrive after release are not
     * marked valid.
     */
    private boolean mBurstCapturing = false;
    /**
     * Set once a frame has been chosen for the burst thumbnail, so later frames cannot replace
     * that choice.
     */
    private boolean mBurstThumbnailUpdate = false;
    /**
     * Maps capture index to true for the one burst frame that should refresh the thumbnail;
     * checkNeedUpdateThumbnail reads it, and indexes that are not in the map do not update.
     */
    private final ConcurrentHashMap<Integer, Boolean> mBurstThumbnailUpdateMaps = new ConcurrentHashMap<>();
    private long mLastSoundPlayTime = 0;
    /**
     * Guards the preview ISO, EV and HDR measurement shared between onPreviewCaptureCompleted and
     * onShutterButtonClick.
     */
    private final Object mLock = new Object();
    private boolean mFrontCamera = false;
    /**
     * Latest HDR checker output; a length above 1 means the scene was judged to need HDR.
     */
    private float[] mHdrMeasureResult = null;
    protected Integer mPreviewISO = null;
    protected Integer mPreviewEv = null;
    /**
     * Live auto-HDR decision taken from preview results, as opposed to the "auto" setting itself;
     * cleared whenever the HDR setting changes.
     */
    private boolean mAutoHdrAllowed = false;
    /**
     * Live auto-flash decision: the AE state says flash is required while the flash setting is in
     * auto mode.
     */
    private boolean mAutoFlash = false;
    /**
     * Flash setting saved before a burst forces flash off, restored when the burst stops.
     */
    private String mLastFlashMode;
    /**
     * mFrontFlash is the front screen-flash decision updated from each preview; mLastFrontFlash is
     * the value last applied to the UI, and a difference between them triggers a screen refresh.
     */
    private boolean mLastFrontFlash = false;
    private boolean mFrontFlash;

    /**
     * Lux hysteresis band for the front screen flash: a value above 420 turns it on, a value below
     * 370 turns it off, and a value inside the band, such as 400, keeps the previous decision so
     * it does not flicker.
     */
    private final Range<Float> mFrontFlashLuxRange = new Range<>(370f, 420f);

    /**
     * Bound to the main looper so every view change below runs on the UI thread.
     */
    private final CustomHandler mMainHandler = new CustomHandler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BURST_CAPTURE_START:
                    if (mAppController != null) {
                        mAppController.enableAllViews(false, true);
                        mAppController.setZoomBarVisibility(View.GONE);
                        mAppController.setModeSwitcherVisibility(View.GONE);
                    }
                    break;
                case MSG_SHOW_BURST_NUM:
                    if (mAppController != null) {
                        mAppController.showBurstShotNum(msg.arg1);
                    }
                    break;
                case MSG_BURST_CAPTURE_STOP:
                    if (mAppController != null) {
                        mAppController.hideBurstShotNum();
                        mAppController.enableAllViews(true, true);
                        mAppController.setZoomBarVisibility(View.VISIBLE);
                        mAppController.setModeSwitcherVisibility(View.VISIBLE);
                        // Restoring the saved flash mode here ties it to the delayed stop message
                        // rather than to the moment the button is released.
                        restoreStateAfterLongShot();
                    }
                    break;
                // Refreshes both the tip icon and the selfie screen flash from the current auto
                // flags.
                case MSG_UPDATE_SCREEN:
                    updateScreenIcon();
                    updateScreenFlash();
                    break;
            }
        }
    };

    public SHPhotoModule(AppController appController) {
        super(appController);
    }

    @Override
    public void initModule() {
        // Auto flags start cleared for each init, so a stale HDR or flash tip is not shown before
        // the first preview result.
        super.initModule();
        mAppController.setShutterBottomState(ShutterButton.STATE_PHOTO);
        mAutoHdrAllowed = false;
        mAutoFlash = false;
    }

    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public String getCameraMode() {
        return "photomodule";
    }

    @Override
    public int getTuningOperationMode() {
        // High-pixel capture selects a different tuning operation mode from the normal one.
        return isHighPixelOn() ? 2 : 0;
    }

    @Override
    public String getFlashMode() {
        // Flash settings only apply where rear flash is supported and settings exist; otherwise
        // the base class value is used.
        return checkFeatureSupport("func_camera_flash")
                && mSettingsManager != null ?
                mSettingsManager.getString("pref_camera_flash_key")
                : super.getFlashMode();
    }

    @Override
    protected RatioValue getRatioType() {
        // High-pixel capture is forced to a 4:3 ratio whatever the ratio setting is.
        return isHighPixelOn() ? RatioValue.RATIO_4_3 : super.getRatioType();
    }

    @Override
    public List<String> getSupportSettingKeys() {
        List<String> list = new ArrayList<>();

        // Capture intents, where another app asks for a photo, hide the full settings entry and
        // the high-pixel option.
        if (!mAppController.getIntentHelper().isCaptureIntent()) {
            list.add("pref_camera_setting_key");
        }

        list.add("pref_camera_hdr_key");

        if (!mAppController.getIntentHelper().isCaptureIntent()
                && mOneCamera != null && !mOneCamera.isFrontCamera()) {
            list.add("pref_camera_high_pixel_key");
        }

        // The front camera offers a screen-flash setting instead of the normal flash setting,
        // never both.
        if (mOneCamera != null && mOneCamera.isFrontCamera()) {
            list.add("pref_camera_front_flash_key");
        } else {
            list.add("pref_camera_flash_key");
        }

        return list;
    }

    @Override
    public boolean checkFeatureSupport(String feature) {
        switch (feature) {
            case "func_camera_high_pixel":
                return !mAppController.getIntentHelper().isCaptureIntent()
                        && mOneCamera != null && !mOneCamera.isFrontCamera();
            case "pref_category_photo":
                return !isHighPixelOn();
            case "pref_category_video":
                return !"bokeh".equals(getCameraMode());
            case "func_camera_zoom_double":
                return !isHighPixelOn();
            case "func_camera_zoom_wide":
                return !mAppController.getIntentHelper().isCaptureIntent();
            case "func_manual_exposure":
                // Manual exposure is disabled whenever HDR is forced on or auto HDR is currently
                // active.
                return !isHdrOn() && !mAutoHdrAllowed;
            case "func_camera_flash":
                return mOneCamera != null && !mOneCamera.isFrontCamera();
            case "func_camera_front_flash":
                return mOneCamera != null && mOneCamera.isFrontCamera();
            case "func_camera_zoom":
                return mOneCamera != null && !mOneCamera.isFrontCamera();
            case "func_burst_shot":
                return !isHighPixelOn()
                        && mAppController != null && !mAppController.getIntentHelper().isCaptureIntent();
            case "func_quick_thumbnails":
                // Quick thumbnails are turned off whenever any flash, rear or screen, may fire, as
                // well as for capture intents.
                return !mAppController.getIntentHelper().isCaptureIntent() && !isFlashOn() && !mAutoFlash && !mLastFrontFlash;
            // These features are always available in this mode regardless of camera or settings.
            case "type_capture_main_image":
            case "pref_camera_hdr_key":
            case "func_front_camera":
            case "pref_volume_func_key":
            case "pref_video_eis_key":
            case "pref_camera_timer_key":
                return true;
            default:
                return super.checkFeatureSupport(feature);
        }
    }

    @Override
    public void onSettingChanged(SettingsManager settingsManager, String key) {
        super.onSettingChanged(settingsManager, key);
        // Changing a setting clears the matching live auto flag and queues one screen refresh;
        // removing pending refresh messages first merges rapid changes into a single update.
        if ("pref_camera_hdr_key".equals(key)) {
            mAutoHdrAllowed = false;
            mMainHandler.removeMessages(MSG_UPDATE_SCREEN);
            mMainHandler.obtainMessage(MSG_UPDATE_SCREEN).sendToTarget();
        } else if ("pref_camera_flash_key".equals(key)) {
            mAutoFlash = false;
            mMainHandler.removeMessages(MSG_UPDATE_SCREEN);
            mMainHandler.obtainMessage(MSG_UPDATE_SCREEN).sendToTarget();
        } else if ("pref_camera_front_flash_key".equals(key)) {
            mLastFrontFlash = false;
            mMainHandler.removeMessages(MSG_UPDATE_SCREEN);
            mMainHandler.obtainMessage(MSG_UPDATE_SCREEN).sendToTarget();
        }
    }

    @Override
    public void beforeStartPreview() {
        super.beforeStartPreview();
        if (mOneCamera != null) {
            mFrontCamera = mOneCamera.isFrontCamera();
            // HDR processing is enabled on the camera for any HDR setting other than "off", so
            // "auto" also turns the checker on.
            mOneCamera.setHdrState(checkFeatureSupport("pref_camera_hdr_key") &&
                    !"off".equals(mSettingsManager.getString("pref_camera_hdr_key")));
            MorphoHdrDecisionParam.CameraItem cameraItem = MorphoHdrChecker.instance().getCameraItem(getLogicCameraId());
            Log.d(TAG, "beforeStartPreview, version = " + MorphoHdrChecker.instance().getHdrDecisionVersion() +
                    "\n cameraItem = " + cameraItem);
            // Uses the per-camera threshold and sensitivity from the HDR decision table when the
            // camera has an entry, otherwise the checker's default threshold and a sensitivity of
            // 1.
            mOneCamera.setHdrCheckerThreshold(cameraItem != null ? cameraItem.threshold : MorphoHdrChecker.THRESHOLD);
            mOneCamera.setHdrCheckerSensitivity(cameraItem != null ? cameraItem.sensitivity : 1);
            if (checkFeatureSupport("func_camera_flash")) {
                String flashMode = mSettingsManager.getString("pref_camera_flash_key");
                mOneCamera.setFlashMode(flashMode);
            } else if (checkFeatureSupport("func_camera_front_flash")) {
                // The front camera starts with the screen-flash decision cleared, and the screen
                // flash follows the setting only when it is exactly "on".
                mLastFrontFlash = false;
                String flashMode = mSettingsManager.getString("pref_camera_front_flash_key");
                mAppController.onSelfieScreenFlashChanged("on".equals(flashMode));
            }
        }
    }

    @Override
    public void onPreviewStarted() {
        super.onPreviewStarted();
        if (mOneCamera != null) {
            mFrontCamera = mOneCamera.isFrontCamera();
            // Refreshes the icon and screen flash once preview is live, since the auto flags may
            // have changed while preview was stopped.
            mMainHandler.sendEmptyMessage(MSG_UPDATE_SCREEN);
        }
    }

    protected boolean isHdrOn() {
        return checkFeatureSupport("pref_camera_hdr_key") &&
                mSettingsManager != null &&
                "on".equals(mSettingsManager.getString("pref_camera_hdr_key"));
    }

    private boolean isHighPixelOn() {
        return checkFeatureSupport("func_camera_high_pixel") &&
                mSettingsManager != null &&
                "on".equals(mSettingsManager.getString("pref_camera_high_pixel_key"));
    }

    protected boolean isAutoHdrAllowed() {
        return checkFeatureSupport("pref_camera_hdr_key") &&
                mSettingsManager != null &&
                "auto".equals(mSettingsManager.getString("pref_camera_hdr_key"));
    }

    /**
     * Auto flash takes priority over HDR for the on-screen tip; with neither active, the tip is
     * hidden.
     */
    public void updateScreenIcon() {
        if (mAutoFlash) {
            mAppController.showCameraScreenIcon(R.drawable.ic_flash_tip);
        } else if (isHdrOn() || mAutoHdrAllowed) {
            mAppController.showCameraScreenIcon(R.drawable.ic_hdr_tip2);
        } else {
            mAppController.hideCameraScreenIcon();
        }
    }

    private void updateScreenFlash() {
        // Only in auto mode on the front camera does the screen flash follow the preview lux
        // decision; the "on" setting is applied in beforeStartPreview.
        if (checkFeatureSupport("func_camera_front_flash") && isAutoFlash() && mAppController != null) {
            mAppController.onSelfieScreenFlashChanged(mLastFrontFlash);
        }
    }

    @Override
    public void onPreviewCaptureCompleted(TotalCaptureResult result) {
        super.onPreviewCaptureCompleted(result);
        // Preview results that arrive before preview is marked started are ignored, so the auto
        // flags are not updated from an unstable state.
        if (mAppController != null && !mAppController.isPreviewStarted()) {
            Log.d(TAG, "onPreviewCaptureCompleted, mCameraState = " + mAppController.mCameraState);
            return;
        }
        synchronized (mLock) {
            mPreviewISO = CameraMetaKey.getResultValue(result, CaptureResult.SENSOR_SENSITIVITY);
            mPreviewEv = CameraMetaKey.getResultValue(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            boolean autoHdrFlag = false;
            if (checkFeatureSupport("pref_camera_hdr_key")) {
                Integer enableResult = CameraMetaKey.getResultValue(result, CameraMetaKey.KEY_HDR_CHECKER_ENABLE_RESULT);
                // The HDR checker result is read only when the camera reports the checker enabled
                // with a value of 1; otherwise autoHdrFlag stays false.
                if (enableResult != null && enableResult == 1) {
                    int[] resultArray = CameraMetaKey.getResultValue(result, CameraMetaKey.KEY_HDR_CHECKER_RESULT);
                    int[] measureArray = CameraMetaKey.getResultValue(result, CameraMetaKey.KEY_HDR_CHECKER_MEASURE);
                    mHdrMeasureResult = MorphoHdrChecker.instance().measure(resultArray, measureArray, mPreviewISO, getLogicCameraId());
                    autoHdrFlag = mHdrMeasureResult != null && mHdrMeasureResult.length > 1;
                }
            }
            boolean autoFlashFlag = false;
            if (checkFeatureSupport("func_camera_flash") && isAutoFlash()) {
                Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // Auto flash is detected only outside a burst and only when AE is in auto-flash
                // mode and reports FLASH_REQUIRED; a null AE mode fails the comparison, so no
                // flash is flagged.
                if (aeState != null && !mBurstCaptureSession &&
                        CaptureResult.CONTROL_AE_MODE_ON_AUTO_FLASH == aeMode &&
                        CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeState) {
                    autoFlashFlag = true;
                }
            }
            if (checkFeatureSupport("func_camera_front_flash") && isAutoFlash()) {
                Float lux;
                // The lux key is read inside a try block so that a camera that does not support it
                // is treated as giving no reading instead of ending the callback.
                try {
                    lux = result.get(CameraMetaKey.AEC_FRAME_CONTROL_LUX_INDEX);
                } catch (Exception ex) {
                    lux = null;
                }
                if (lux != null) {
                    if (lux > mFrontFlashLuxRange.getUpper()) {
                        mFrontFlash = true;
                    } else if (lux < mFrontFlashLuxRange.getLower()) {
                        mFrontFlash = false;
                    }
                }
            }
            // A refresh is posted only when a live decision differs from the stored one. Auto HDR
            // is then suppressed while the front screen flash is on, so both are never active
            // together.
            if ((isAutoHdrAllowed() && mAutoHdrAllowed != autoHdrFlag) ||
                    (isAutoFlash() && mAutoFlash != autoFlashFlag) ||
                    (mLastFrontFlash != mFrontFlash)) {
                mAutoFlash = autoFlashFlag;
                mLastFrontFlash = mFrontFlash;
                mAutoHdrAllowed = autoHdrFlag && !mLastFrontFlash;
                mMainHandler.removeMessages(MSG_UPDATE_SCREEN);
                mMainHandler.obtainMessage(MSG_UPDATE_SCREEN).sendToTarget();
            }
        }
    }

    @Override
    public boolean checkAfStateBeforeCapture() {
        // Autofocus state is checked before capture only on the rear camera.
        return mAppController != null && !mAppController.isFrontCamera();
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureParameters parameters = getCaptureParameters();
        // Preview ISO, EV and HDR measurements are read under mLock so a preview callback cannot
        // change them halfway through building the parameters.
        synchronized (mLock) {
            parameters.zoomRatio = mAppController.getCurZoomRatio();
            parameters.isFillLightOn = mAppController.isFillLightOn();
            if (isHighPixelOn()) {
                // High-pixel mode always captures 4 frames for super-resolution, tuned by the
                // current preview ISO, or 0 when no ISO has been read yet.
                parameters.captureNum = 4;
                parameters.isHighPixel = true;
                parameters.algoFlags |= CaptureParameters.ALGO_FLAG_SUPER_RES;
                parameters.tuningAlgoMode = 3;
                parameters.previewIso = mPreviewISO != null ? mPreviewISO : 0;
                MorphoSuperResolutionParam.ParamItem param = MorphoAlgoParamDecision.instance()
                        .getSRParams(mOneCamera.getCameraId(), parameters.previewIso, false);
                parameters.mSuperResolutionParam = param != null ? param.engineParam : null;
            } else {
                boolean hdr = mHdrMeasureResult != null && mHdrMeasureResult.length > 1;
                // HDR path: taken when HDR is forced on, or when auto is set and the last
                // measurement asked for HDR; it is skipped when auto flash is active, since flash
                // takes over.
                if ((isHdrOn() || (isAutoHdrAllowed() && hdr)) && !mAutoFlash) {
                    parameters.previewIso = mPreviewISO != null ? mPreviewISO : 0;
                    MorphoImageRefinerParam.ParamItem param = MorphoAlgoParamDecision.instance()
                            .getImageRefinerParam(mOneCamera.getCameraId(), parameters.previewIso);
                    parameters.originDrCheckResult = MorphoHdrChecker.instance().getOriginHdrMeasureResult();
                    parameters.originDrMeasureValue = MorphoHdrChecker.instance().getOriginMeasureValue();
                    parameters.captureEvs = MorphoAlgoParamDecision.instance().getCaptureEvs(mHdrMeasureResult);
                    Log.d(TAG, "onShutterButtonClick, captureEvs = " + Arrays.toString(parameters.captureEvs));
                    // With HDR forced on and at most one EV entry, the refiner is not enabled and
                    // isHdrCapture stays false, so the noise-reduction path below replaces these
                    // EVs. A null EV list, or auto HDR, still marks an HDR capture.
                    if (!isHdrOn() || parameters.captureEvs == null || parameters.captureEvs.length > 1) {
                        parameters.algoFlags |= CaptureParameters.ALGO_FLAG_IMAGE_REFINER;
                        parameters.tuningAlgoMode = 2;
                        parameters.isHdrCapture = true;
                        parameters.isDiffEv = CameraUtil.isDiffEv(parameters.captureEvs);
                    }
                    parameters.mImageRefinerParam = param != null ? param.engineParam : null;
                    // Frame count follows the EV list, for example 3 entries gives 3 frames; a
                    // null or empty list gives 1.
                    parameters.captureNum = (parameters.captureEvs != null && parameters.captureEvs.length != 0) ?
                            parameters.captureEvs.length : 1;
                }

                // The front camera uses the screen flash instead, so it is excluded here
                if ((isFlashOn() && !mOneCamera.isFrontCamera()) || mAutoFlash) {
                    // Flash capture tunes by the inherited mPrePreviewISO when it is set, then by
                    // the current preview ISO, then by 0; it overwrites any frame count set by the
                    // HDR branch.
                    parameters.previewIso = mPrePreviewISO != null ? mPrePreviewISO :
                            (mPreviewISO != null ? mPreviewISO : 0);
                    MorphoImageRefinerParam.ParamItem param = MorphoAlgoParamDecision.instance()
                            .getIRFlashParam(mOneCamera.getCameraId(), parameters.previewIso);
                    parameters.captureNum = param != null ? param.captureNum : 1;
                    parameters.algoFlags |= CaptureParameters.ALGO_FLAG_IMAGE_REFINER;
                    parameters.tuningAlgoMode = 1;
                    parameters.mImageRefinerParam = param != null ? param.engineParam : null;
                    parameters.isFlashCapture = true;
                }

                // Plain shots that are neither HDR nor flash get multi-frame noise reduction.
                if (!parameters.isHdrCapture && !parameters.isFlashCapture) {
                    parameters = buildMfnrParam(parameters);
                }

                // Any zoom above 1x adds super-resolution on top of the chosen path, tuned with
                // the ISO already picked by that path.
                if (parameters.zoomRatio > 1.0f) {
                    parameters.algoFlags |= CaptureParameters.ALGO_FLAG_SUPER_RES;
                    MorphoSuperResolutionParam.ParamItem param = MorphoAlgoParamDecision.instance()
                            .getSRParams(mOneCamera.getCameraId(), parameters.previewIso, true);
                    parameters.mSuperResolutionParam = param != null ? param.engineParam : null;
                }
            }
        }
        // The multi-frame capture starts only if enough storage remains for captureNum images;
        // otherwise the base class handles the click.
        if (mAppController != null && mAppController.checkRemainingCount(parameters.captureNum)) {
            applyCommonParameters(parameters);
            mAppController.captureBurst(parameters);
            return true;
        }

        return super.onShutterButtonClick();
    }

    /**
     * Builds noise-reduction parameters: the frame count comes from the debug property (raised to
     * at least 1), then from the tuning table, or 4 if the table has no entry. Every frame uses
     * the same preview EV; for example, with EV -2 and 4 frames, captureEvs becomes {-2, -2, -2,
     * -2}.
     */
    protected CaptureParameters buildMfnrParam(CaptureParameters parameters) {
        parameters.previewIso = mPreviewISO != null ? mPreviewISO : 0;
        MorphoImageRefinerParam.ParamItem param = MorphoAlgoParamDecision.instance()
                .getIRMfnrParam(mOneCamera.getCameraId(), parameters.previewIso);
        parameters.algoFlags |= CaptureParameters.ALGO_FLAG_IMAGE_REFINER;
        parameters.tuningAlgoMode = 1;
        parameters.mImageRefinerParam = param != null ? param.engineParam : null;
        if (DebugPropertyHelper.isDebugCaptureImageRefiner()) {
            parameters.captureNum = Math.max(DebugPropertyHelper.getImageRefinerCaptureNum(), 1);
        } else {
            parameters.captureNum = param != null ? param.captureNum : 4;
        }

        parameters.captureEvs = new int[parameters.captureNum];
        for (int i = 0; i < parameters.captureNum; i++) {
            parameters.captureEvs[i] = mPreviewEv != null ? mPreviewEv.intValue() : 0;
        }
        return parameters;
    }

    @Override
    protected void applyCommonParameters(CaptureParameters parameters) {
        super.applyCommonParameters(parameters);
        // The tuning mode picked for this capture is pushed to the camera after the shared
        // parameters are applied.
        mOneCamera.setTuningAlgoMode(parameters.tuningAlgoMode);
    }

    public void setBurstCapturing(boolean burstCapturing) {
        this.mBurstCapturing = burstCapturing;
    }

    /**
     * On release, the stop message is sent with a delay of 80 ms, and removing any pending stop
     * first means only one stop runs. Clearing mBurstCapturing makes later frames invalid.
     */
    public synchronized void resetBurstCapturing() {
        if (mBurstCapturing) {
            mMainHandler.removeMessages(MSG_BURST_CAPTURE_STOP);
            mMainHandler.sendEmptyMessageDelayed(MSG_BURST_CAPTURE_STOP, 80);
            setBurstCapturing(false);
        }
    }

    public synchronized void checkBurstCaptureState() {
        // Ends the burst once delivered plus failed frames reach 20. For example, 17 received plus
        // 3 failed closes it, returning the camera state to preview and allowing auto flash
        // detection again.
        if (mBurstCaptureReceivedNum + mBurstCaptureFailedNum >= 20) {
            Log.d(TAG, "checkBurstCaptureState, mBurstCaptureReceivedNum = " + mBurstCaptureReceivedNum +
                    ", mBurstCaptureFailedNum = " + mBurstCaptureFailedNum);
            resetBurstCapturing();
            mBurstCaptureReceivedNum = 0;
            mBurstCaptureFailedNum = 0;
            mAppController.setCameraState(AppController.CameraState.PREVIEW_STARTED);
            mBurstCaptureSession = false;
        }
    }

    @Override
    public void onShutterButtonLongPressed() {
        // Bursts are refused while HDR is forced on or auto HDR is active; the press is only
        // logged.
        if (isHdrOn() || mAutoHdrAllowed) {
            Log.e(TAG, "onShutterButtonLongPressed, isHdrOn() = " + isHdrOn() + ", mAutoHdrAllowed = " + mAutoHdrAllowed);
        } else {
            mBurstCaptureSession = true;
            mBurstCaptureReceivedNum = 0;
            mBurstCaptureFailedNum = 0;
            mBurstThumbnailUpdate = false;
            mBurstThumbnailUpdateMaps.clear();
            setBurstCapturing(true);
            // Flash is forced off for the burst before the parameters are built, so the capture
            // does not use the flash mode.
            saveStateBeforeLongShot();
            CaptureParameters parameters = getCaptureParameters();
            // Each burst gets its own folder name taken from its capture time and a random UUID,
            // and asks for 20 frames.
            parameters.folderName = CameraUtil.instance().createName(parameters.dateTaken);
            parameters.captureNum = 20;
            parameters.mBurstCapture = true;
            parameters.uuid = UUID.randomUUID();
            applyCommonParameters(parameters);
            mAppController.captureBurst(parameters);
            mMainHandler.sendEmptyMessage(MSG_BURST_CAPTURE_START);
        }
    }

    @Override
    public void onShutterButtonLongPressedReleased() {
        resetBurstCapturing();
    }

    public void saveStateBeforeLongShot() {
        // Saves the flash setting and then sets it to "off"; this only happens where rear flash is
        // supported.
        if (checkFeatureSupport("func_camera_flash") && mSettingsManager != null) {
            mLastFlashMode = mSettingsManager.getString("pref_camera_flash_key");
            mSettingsManager.set("pref_camera_flash_key", "off");
        }
    }

    public void restoreStateAfterLongShot() {
        // An empty saved mode means nothing was saved, so the setting is left as it is.
        if (checkFeatureSupport("func_camera_flash") && mSettingsManager != null &&
                !TextUtils.isEmpty(mLastFlashMode)) {
            mSettingsManager.set("pref_camera_flash_key", mLastFlashMode);
        }
    }

    @Override
    public boolean onCaptureImageAvailable(Image image, CapturedImage.ImageItem imageItem) {
        // Only main images of an active burst are counted; the count goes up even after the
        // shutter is released.
        if (checkFeatureSupport("func_burst_shot") &&
                mBurstCaptureSession && "type_capture_main_image".equals(imageItem.mType)) {
            int receivedNum = ++this.mBurstCaptureReceivedNum;
            // A frame counts as a valid burst shot only while the shutter is held and within the
            // first 20. Each valid shot updates the on-screen count, and sounds are rate-limited
            // by SOUND_PLAY_MIN_INTERVAL.
            if (mBurstCapturing && receivedNum <= 20) {
                imageItem.mBurstCaptureValid = true;
                mMainHandler.obtainMessage(MSG_SHOW_BURST_NUM, this.mBurstCaptureReceivedNum, 0).sendToTarget();
                if (SystemClock.uptimeMillis() - mLastSoundPlayTime > SOUND_PLAY_MIN_INTERVAL) {
                    mLastSoundPlayTime = SystemClock.uptimeMillis();
                    mAppController.playSound(SoundPlayer.SOUND_SHUTTER);
                }
            }

        }
        return super.onCaptureImageAvailable(image, imageItem);
    }

    @Override
    public void onImageCaptureDone(CapturedImage capturedImage) {
        CaptureParameters parameters = capturedImage.mCapParameters;
        CapturedImage.MetaItem metaItem = capturedImage.mMetaItem;
        CapturedImage.ImageItem mainImage = capturedImage.mImageItems.get(0);
        if (parameters.mBurstCapture) {
            if (metaItem.mCaptureFailed) {
                Log.d(TAG, "onImageCaptureDone, BurstCapture failed. timestamp: " + metaItem.mTimestamp);
                mBurstCaptureFailedNum++;
            }
            // The total includes this frame's failure, if any, and decides whether the burst is
            // complete.
            int num = mBurstCaptureReceivedNum + mBurstCaptureFailedNum;
            if (!mBurstThumbnailUpdate) {
                // The first frame that arrives after release, and is therefore not valid, points
                // the thumbnail at the frame before it (captureIndex - 1). If all 20 arrive while
                // the button is still held, the frame that completes the count is used instead.
                if (!mainImage.mBurstCaptureValid && num <= 20) {
                    mBurstThumbnailUpdateMaps.put(parameters.captureIndex - 1, true);
                    mBurstThumbnailUpdate = true;
                } else if (num >= 20) {
                    mBurstThumbnailUpdateMaps.put(parameters.captureIndex, true);
                    mBurstThumbnailUpdate = true;
                }
            }
            // Checked after every burst result, so the session ends as soon as the 20th result is
            // in.
            checkBurstCaptureState();
        }
    }

    @Override
    public boolean checkNeedUpdateThumbnail(CapturedImage capturedImage) {
        if (capturedImage.mCapParameters.mBurstCapture) {
            int index = capturedImage.mCapParameters.captureIndex;
            // Burst frames refresh the thumbnail only if chosen in onImageCaptureDone; non-burst
            // captures always refresh it.
            return mBurstThumbnailUpdateMaps.containsKey(index) ? mBurstThumbnailUpdateMaps.get(index) : false;
        }
        return true;
    }

    @Override
    public void pause() {
        super.pause();
        if (mAppController != null) {
            // Turns off the selfie screen flash on pause so the screen is not left lit.
            mAppController.onSelfieScreenFlashChanged(false);
        }
    }

    @Override
    public void unInitModule() {
        super.unInitModule();
    }

    @Override
    public int getOperationMode() {
        // Fixed operation mode value passed to the camera session for this module.
        return 32769;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the caller.
        return false;
    }
}
