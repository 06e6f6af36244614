/*
 * Adds a manual-control panel to the base photo module: the panel's ISO, shutter, white balance,
 * EV and focus values are written into the camera, and the repeating preview is restarted whenever
 * one changes. Preview results are cached under a lock so that an item switched to auto can show
 * the value the auto algorithms settle on, and so that each frame can predict whether auto flash
 * will fire. A main-looper handler turns these callbacks and the shutter path into view work: tips
 * text, the flash hint icon, locking the panel during capture, and a progress animation for long
 * exposures. A high-pixel preference switches the operation mode, image format, ratio and picture
 * size together.
 */
package eco.shift.camera.module.photo;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import eco.shift.camera.R;
import eco.shift.camera.app.AppController;
import eco.shift.camera.debug.Log;
import eco.shift.camera.device.CameraMetaKey;
import eco.shift.camera.device.CustomHandler;
import eco.shift.camera.device.RatioValue;
import eco.shift.camera.imageprocessor.CaptureParameters;
import eco.shift.camera.imageprocessor.CapturedImage;
import eco.shift.camera.module.SHBaseModule;
import eco.shift.camera.ui.CountDownView;
import eco.shift.camera.ui.ShutterButton;
import eco.shift.camera.ui.pro.ManualItem;
import eco.shift.camera.ui.pro.ManualPanel;
import eco.shift.camera.util.DimensUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Pro module class, adds the adjustment of manual parameters.
 */
public class SHProModule extends SHBaseModule implements
        ManualPanel.OnManualItemListener {

    public static final String TAG = "ProModule";

    /**
     * Message codes for mMainHandler; each what value selects one branch of handleMessage.
     */
    private static final int MSG_UPDATE_CURRENT_TEXT = 1;
    private static final int MSG_UPDATE_HIDE_TEXT = 2;
    private static final int MSG_PRO_LONG_EXPOSURE_START = 3;
    private static final int MSG_MANUAL_DISABLE = 4;
    private static final int MSG_UPDATE_SCREEN_ICON = 5;

    private static final int MAX_FRAME_THRESHOLD = 10;// 当前帧数等于此值时,读取ae/awb的自动值

    /**
     * How long, in milliseconds, the tips text stays visible after the last value change.
     */
    private static final int DELAY_MILLIS = 1000;
    /**
     * Milliseconds added to the long-exposure progress animation beyond the exposure itself.
     */
    private static final int LONG_SHOT_EXTRA_TIME = 360;

    /**
     * Guards the cached result, the frame counter, the current item and writes to mAutoFlash,
     * which are shared by the preview-result callback and the panel callbacks.
     */
    private final Object mLock = new Object();
    private ManualPanel mManualPanel;
    private AppCompatTextView mManualTips;
    private CountDownView mCountDownView;
    private TotalCaptureResult mLastCaptureResult;
    /**
     * Starts at the threshold, so the first frame takes it to 11 and no auto value is read until
     * an auto item resets it to 0. From 0, the tenth frame hits the threshold and later frames
     * pass it, so the value is read once per reset.
     */
    private int mFrameCount = MAX_FRAME_THRESHOLD;
    private ManualItem mCurrentManualItem;
    /**
     * Last auto-flash prediction: true when AE runs in auto-flash mode and reports that flash is
     * required.
     */
    private boolean mAutoFlash;

    /**
     * Bound to the main looper so that view changes requested from camera callbacks run on the UI
     * thread.
     */
    private CustomHandler mMainHandler =
            new CustomHandler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_UPDATE_CURRENT_TEXT:
                            if (mManualTips != null) {
                                mManualTips.setText(String.valueOf(msg.obj));
                                mManualTips.setVisibility(View.VISIBLE);
                            }
                            break;
                        case MSG_UPDATE_HIDE_TEXT:
                            if (mManualTips != null) {
                                mManualTips.setVisibility(View.GONE);
                            }
                            break;
                        case MSG_PRO_LONG_EXPOSURE_START:
                            mAppController.stopShutterAnim();

                            long exposureTime = getExposureTime();
                            // The shutter value is in nanoseconds. For example, 500000000 ns gives
                            // 500 ms, plus 360, so the animation runs for 860 ms.
                            long exposureTimeMS = exposureTime / 1000000L;
                            long shutterAnimTime = exposureTimeMS + LONG_SHOT_EXTRA_TIME;

                            mAppController.startShutterAnim(
                                    ShutterButton.ANIM_TYPE_PROGRESS, shutterAnimTime, false);
                            break;
                        // The panel stays locked from the shutter press until onImageCaptureDone
                        // re-enables clicks.
                        case MSG_MANUAL_DISABLE:
                            if (mManualPanel != null) {
                                mManualPanel.pause();
                                mManualPanel.setEnableClick(false);
                            }
                            break;
                        case MSG_UPDATE_SCREEN_ICON:
                            updateScreenIcon();
                            break;
                        default:
                            break;
                    }
                }
            };

    public SHProModule(AppController app) {
        super(app);
    }

    @Override
    public void initModule() {
        super.initModule();

        initView();
    }

    /**
     * Inflates the panel only when none exists or it has been detached. Otherwise the attached
     * panel is reused, but it is re-initialised and rebound to this module and its tips view is
     * looked up again on every call.
     */
    private void initView() {
        Activity activity = mAppController.getActivity();
        mAppController.setShutterBottomState(ShutterButton.STATE_PHOTO);

        mCountDownView = activity.findViewById(R.id.count_down_view);

        FrameLayout frameLayout = activity.findViewById(R.id.module_layout);
        // init manual item
        if (mManualPanel == null || mManualPanel.getParent() == null) {
            // The cast relies on module_layout sitting in a RelativeLayout; the bottom margin
            // lifts the panel above the navigation bar and the bottom controls.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frameLayout
                    .getLayoutParams();
            layoutParams.bottomMargin = DimensUtil
                    .getNavigationBarHeight() + DimensUtil.getBottomControlHeight();
            frameLayout.setLayoutParams(layoutParams);

            mManualPanel = (ManualPanel) View.inflate(
                    activity, R.layout.manual_model_layout, null);
            frameLayout.addView(mManualPanel);
        }

        mManualPanel.init(mAppController, mCountDownView);
        mManualPanel.setOnManualValueChangedListener(this);
        mManualTips = mManualPanel.findViewById(R.id.manual_tips);
    }

    /**
     * A tap on the preview closes any open panel item before the base tap handling runs.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mManualPanel != null) {
            mManualPanel.pause();
        }

        return super.onSingleTapUp(e);
    }

    @Override
    public void beforeStartPreview() {
        super.beforeStartPreview();

        // initData only posts its work, so the panel ranges and the camera values are applied
        // later on the main thread.
        initData();

        if (mOneCamera != null) {
            String flashMode = mSettingsManager.getString("pref_camera_flash_key");
            mOneCamera.setFlashMode(flashMode);

            if (isHighPixelOn()) {
                mOneCamera.setEarlyPCR(1);
            }
        }
    }

    @Override
    public void onPreviewStarted() {
        updateFlashState();
    }

    /**
     * Runs on the main thread because the panel is a view. The panel first receives the sensor's
     * ISO, shutter, colour-temperature (with fixed bounds 2000 and 8600), EV and focus ranges,
     * then its current values, which may be "auto", are written to the camera so the preview
     * matches the panel.
     */
    private void initData() {
        mMainHandler.postRunnable(() -> {
            if (mManualPanel != null) {
                Range<Integer> isoRange = mOneCamera.getCharacteristics().getSensitivityRange();
                mManualPanel.initIsoValues(isoRange);
                Range<Long> shutterRange = mOneCamera.getCharacteristics().getExposureTimeRange();
                mManualPanel.initShutterValues(shutterRange);
                int[] awbRange = mOneCamera.getCharacteristics().getColorTemperatureRange();
                mManualPanel.initWbValues(awbRange, 2000,
                        8600);
                Range<Integer> aeRange = mOneCamera.getCharacteristics().getAeCompensationRange();
                float aeStep = mOneCamera.getCharacteristics().getAeCompensationStep();
                mManualPanel.initAeCompensationValues(aeRange, aeStep);
                float minDistance = mOneCamera.getCharacteristics().getMinFocusDistance();
                float maxDistance = mOneCamera.getCharacteristics().getFarFocusDistance();
                mManualPanel.initAFValues(minDistance, maxDistance);
            }

            // apply the panel's current values to the camera
            if (mManualPanel != null) {
                String iso = mManualPanel.getValue("key_camera_manual_iso");
                mOneCamera.setIso(iso);
                String shutter = mManualPanel.getValue("key_camera_manual_shutter");
                mOneCamera.setExposureTime(shutter);
                String ev = mManualPanel.getValue("key_camera_manual_ev");
                mOneCamera.setExposureCompensation(ev);
                String awb = mManualPanel.getValue("key_camera_manual_wb");
                mOneCamera.setColorTemperature(awb);
                String af = mManualPanel.getValue("key_camera_manual_af");
                mOneCamera.setFocusDistance(af);
            }
        });
    }

    /**
     * When flash is not allowed, the stored preference is overwritten with "off", so re-enabling
     * the setting does not bring back the earlier mode.
     */
    private void updateFlashState() {
        if (!isFlashEnable()) {
            mSettingsManager.set("pref_camera_flash_key", "off");
            mAppController.enableCameraSetting("pref_camera_flash_key", false, true);
        } else {
            mAppController.enableCameraSetting("pref_camera_flash_key", true, true);
        }
    }

    /**
     * Returns the panel's shutter value in nanoseconds, or 0 when there is no panel or the value
     * is empty or "auto", so an auto shutter never counts as a long exposure.
     */
    private long getExposureTime() {
        long exposureTime = 0;

        if (mManualPanel != null) {
            String shutterValue = mManualPanel.getValue("key_camera_manual_shutter");
            if (!TextUtils.isEmpty(shutterValue) &&
                    !"auto".equals(shutterValue)) {
                exposureTime = Long.parseLong(shutterValue);
            }
        }

        return exposureTime;
    }

    @Override
    public void onPreviewCaptureCompleted(TotalCaptureResult result) {
        super.onPreviewCaptureCompleted(result);
        synchronized (mLock) {
            mLastCaptureResult = result;
            mFrameCount++;
            // Only the item last changed is updated, and only while it is in auto mode.
            if (mFrameCount == MAX_FRAME_THRESHOLD
                    && (mCurrentManualItem != null && mCurrentManualItem.isAuto())) {
                mCurrentManualItem.setAutoValue(CameraMetaKey.getResultValue(mLastCaptureResult,
                        mCurrentManualItem.getCaptureResultKey()));
            }

            boolean autoFlashMark = false;
            // The prediction is computed only when flash is supported and the flash mode is auto;
            // in every other case it stays false.
            if (checkFeatureSupport("func_camera_flash") && isAutoFlash()) {
                Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
                Integer aeStatus = result.get(CaptureResult.CONTROL_AE_STATE);
                if (aeStatus != null && aeMode != null) {
                    autoFlashMark = (CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH == aeMode &&
                            CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeStatus);
                }
            }

            // The icon is refreshed only when the prediction flips, not on every frame. A flash
            // no longer on auto gives false, so a stale prediction is cleared.
            if (mAutoFlash != autoFlashMark) {
                mAutoFlash = autoFlashMark;
                // Removing first keeps at most one icon update queued, and the handler reads
                // mAutoFlash when it runs, so the latest prediction is the one shown.
                mMainHandler.removeMessages(MSG_UPDATE_SCREEN_ICON);
                mMainHandler.obtainMessage(MSG_UPDATE_SCREEN_ICON).sendToTarget();
            }
        }
    }

    public void updateScreenIcon() {
        if (mAutoFlash) {
            mAppController.showCameraScreenIcon(R.drawable.ic_flash_tip);
        } else {
            mAppController.hideCameraScreenIcon();
        }
    }

    /**
     * Reads the flash preference whenever flash is supported (wide angle off, or no settings yet);
     * otherwise the base mode is used.
     */
    @Override
    public String getFlashMode() {
        if (checkFeatureSupport("func_camera_flash")
                && mSettingsManager != null) {
            return mSettingsManager.getString("pref_camera_flash_key");
        }

        return super.getFlashMode();
    }

    @Override
    public boolean isFlashEnable() {
        // Flash is allowed only for exposures of 125 ms or less and only when ISO or shutter is
        // auto. ISO 800 with auto shutter gives true, both manual gives false, and a 1 s manual
        // shutter gives false even with auto ISO.
        boolean isIsoAuto = mManualPanel != null && mManualPanel.isAuto(
                "key_camera_manual_iso");
        boolean isExposureTimeAuto = mManualPanel != null && mManualPanel.isAuto(
                "key_camera_manual_shutter");

        return !isLongExposure(getExposureTime()) &&
                (isIsoAuto || isExposureTimeAuto);
    }

    /**
     * Autofocus state is checked before capture only when flash is on or set to auto.
     */
    @Override
    public boolean checkAfStateBeforeCapture() {
        return isFlashOn() || isAutoFlash();
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureParameters params = getCaptureParameters();
        params.isHighPixel = isHighPixelOn();
        // Tuning mode 4 in high-pixel mode, else 0; applyCommonParameters pushes it to the camera
        // before the burst is requested.
        params.tuningAlgoMode = params.isHighPixel ? 4 : 0;

        mMainHandler.removeMessages(MSG_MANUAL_DISABLE);
        // Remove-then-send keeps one panel-disable message queued even if the shutter is pressed
        // repeatedly.
        mMainHandler.sendEmptyMessage(MSG_MANUAL_DISABLE);

        boolean isLongShot = false;
        long exposureTime = getExposureTime();
        // Only exposures over 125 ms carry their time into the capture parameters and start the
        // progress animation; shorter or auto shutters use the normal shutter animation.
        if (isLongExposure(exposureTime)) {
            isLongShot = true;
            params.mExposureTime = exposureTime;
        }

        applyCommonParameters(params);
        mAppController.captureBurst(params);

        if (isLongShot) {
            mMainHandler.removeMessages(MSG_PRO_LONG_EXPOSURE_START);
            // Sent after captureBurst, so the progress animation replaces the animation already
            // running when the burst starts.
            mMainHandler.sendEmptyMessage(MSG_PRO_LONG_EXPOSURE_START);
        }

        return true;
    }

    @Override
    protected void applyCommonParameters(CaptureParameters params) {
        super.applyCommonParameters(params);
        mOneCamera.setTuningAlgoMode(params.tuningAlgoMode);
    }

    /**
     * Drops any long-exposure animation still queued, so it cannot start after the module has
     * paused.
     */
    @Override
    public void pause() {
        super.pause();

        if (mManualPanel != null) {
            mManualPanel.pause();
        }

        if (mMainHandler != null) {
            mMainHandler.removeMessages(MSG_PRO_LONG_EXPOSURE_START);
        }
    }

    @Override
    public void unInitModule() {
        super.unInitModule();
        // The listener is detached only while the panel is attached; a detached panel is
        // re-inflated by the next initView.
        if (mManualPanel != null && mManualPanel.getParent() != null) {
            mManualPanel.unInit();
            mManualPanel.setOnManualValueChangedListener(null);
        }
        if (mSettingsManager != null) {
            // Resetting wide angle makes the flash key and the flash feature available again the
            // next time this module is checked.
            mSettingsManager.set("pref_camera_wide_angle_key", false);
        }
    }

    /**
     * Nulling the panel forces initView to inflate a fresh one on the next init.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (mManualPanel != null) {
            mManualPanel.destroy();
            mManualPanel = null;
        }
    }

    @Override
    public String getCameraMode() {
        return "pro";
    }

    @Override // OEM pro模式
    public int getOperationMode() {
        return isHighPixelOn() ? 0 :
                32776;
    }

    @Override // format
    public int getImageFormat() {
        // The same high-pixel check drives getOperationMode, getRatioType and getPictureSize, so
        // all four change together when the preference flips.
        return isHighPixelOn() ? ImageFormat.JPEG : ImageFormat.YUV_420_888;
    }

    @Override
    protected RatioValue getRatioType() {
        return isHighPixelOn() ? RatioValue.RATIO_4_3 : super.getRatioType();
    }

    /**
     * Hides the settings entry for capture intents, offers high pixel only on a non-front camera,
     * and hides flash while wide angle is on.
     */
    @Override
    public List<String> getSupportSettingKeys() {
        List<String> list = new ArrayList<>();

        if (!mAppController.getIntentHelper().isCaptureIntent()) {
            list.add("pref_camera_setting_key");
        }

        if (mOneCamera != null && !mOneCamera.isFrontCamera()) {
            list.add("pref_camera_pro_high_pixel_key");
        }

        if (!mSettingsManager.getBoolean("pref_camera_wide_angle_key")) {
            list.add("pref_camera_flash_key");
        }

        return list;
    }

    /**
     * Answers the keys this mode overrides and passes the rest to the base. Zoom-double and the
     * photo category are off in high-pixel mode, and quick thumbnails are off whenever flash is on
     * or auto flash is predicted to fire.
     */
    @Override
    public boolean checkFeatureSupport(String key) {
        switch (key) {
            case "func_manual_exposure":         //手动调节
                return false;
            case "pref_category_photo":
            case "func_camera_zoom_double":  //zoom显示
                return !isHighPixelOn();
            case "func_camera_zoom":         //zoom操作
            case "func_wide_camera":         //zoom显示
            case "func_camera_zoom_wide":    //zoom操作
                return true;
            case "func_camera_flash":
                // With no settings manager yet, flash is reported as supported.
                return mSettingsManager == null ||
                        !mSettingsManager.getBoolean("pref_camera_wide_angle_key");
            case "func_camera_high_pixel":
                return false;
            case "func_camera_pro_high_pixel":
                return true;
            case "func_quick_thumbnails":
                return !isFlashOn() && !mAutoFlash;
            case "pref_camera_timer_key":
            case "control_ae_af_separate":
            case "type_capture_main_image":
                return true;
            default:
                break;
        }

        return super.checkFeatureSupport(key);
    }

    @Override
    public Size getPictureSize() {
        // The larger sensor size is used only in high-pixel mode and only when the camera reports
        // one; otherwise the base picture size applies.
        Size qcfaSize = mOneCamera.getCharacteristics().getQcfaSize();

        if (isHighPixelOn() && qcfaSize != null) {
            Log.d(TAG, "getPictureSize, qcfaSize = " + qcfaSize);
            return qcfaSize;
        }

        return super.getPictureSize();
    }

    private boolean isHighPixelOn() {
        // In this class the feature check always returns true, so the result comes down to the
        // preference being exactly "on".
        return checkFeatureSupport("func_camera_pro_high_pixel") && mSettingsManager != null
                && "on".equals(
                mSettingsManager.getString("pref_camera_pro_high_pixel_key"));
    }

    /**
     * Shows the item title at once and reschedules the hide, so rapid changes keep the tips
     * visible until one second after the last one.
     */
    private void updateTips(ManualItem item) {
        mMainHandler.obtainMessage(MSG_UPDATE_CURRENT_TEXT, item.getTitle()).sendToTarget();
        mMainHandler.removeMessages(MSG_UPDATE_HIDE_TEXT);
        mMainHandler.sendEmptyMessageDelayed(MSG_UPDATE_HIDE_TEXT, DELAY_MILLIS);
    }

    /**
     * Null items are ignored. Each known key writes one camera parameter and restarts the
     * repeating preview so the value takes effect. ISO and shutter also recompute flash
     * availability, because it depends on those two items. Unknown keys change nothing on the
     * camera but still show the tips.
     */
    @Override
    public void onItemValueChanged(ManualItem item) {
        if (item == null) {
            return;
        }

        synchronized (mLock) {
            mCurrentManualItem = item;
            Log.d(TAG, "onItemValueChanged, ManualItem = " + item.getKey() +
                    "  value = " + item.getValue());

            // 如果是autoSetting，那么等到 mFrameCount 达到 MAX_FRAME_THRESHOLD 时，才读取自动计算的值
            mFrameCount = item.isAuto() ? 0 : MAX_FRAME_THRESHOLD;

            switch (item.getKey()) {
                case "key_camera_manual_wb":
                    mOneCamera.setColorTemperature(item.getValue());
                    mOneCamera.repeatingPreview();
                    break;
                case "key_camera_manual_iso":
                    updateFlashState();
                    mOneCamera.setIso(item.getValue());
                    mOneCamera.repeatingPreview();
                    break;
                case "key_camera_manual_ev":
                    mOneCamera.setExposureCompensation(item.getValue());
                    mOneCamera.repeatingPreview();
                    break;
                case "key_camera_manual_shutter":
                    updateFlashState();
                    mOneCamera.setExposureTime(item.getValue());
                    mOneCamera.repeatingPreview();
                    break;
                case "key_camera_manual_af":
                    mOneCamera.setFocusDistance(item.getValue());
                    mOneCamera.repeatingPreview();
                    // After a focus change, the item is given the sensor's two focus-distance
                    // bounds.
                    item.setFocusDistance(mOneCamera.getCharacteristics().getFarFocusDistance(),
                            mOneCamera.getCharacteristics().getMinFocusDistance());
                    break;
                default:
                    break;
            }

            updateTips(item);
        }
    }

    /**
     * When an auto item is opened, it shows the last preview's value for its result key, or 0 if
     * that key is absent. Nothing is set before the first preview result arrives.
     */
    @Override
    public void onItemClick(ManualItem item) {
        if (item == null) {
            Log.d(TAG, "onItemClick: item = " + item);
            return;
        }

        synchronized (mLock) {
            if (mLastCaptureResult != null && item.isAuto()) {
                Object autoValue = CameraMetaKey.getResultValue(mLastCaptureResult,
                        item.getCaptureResultKey());
                item.setAutoValue(autoValue != null ? autoValue : 0);
            }
        }
    }

    /**
     * Returns all five parameters to auto, restores the default focus mode and restarts the
     * preview, so the panel's manual values stop applying at once.
     */
    @Override
    public void onAutoClick() {
        updateFlashState();
        if (mOneCamera != null) {
            mOneCamera.setIso("auto");
            mOneCamera.setExposureTime("auto");
            mOneCamera.setExposureCompensation("auto");
            mOneCamera.setColorTemperature("auto");
            mOneCamera.setFocusDistance("auto");

            mOneCamera.setFocusMode(getDefaultFocusMode(), true);
            mOneCamera.repeatingPreview();
        }
    }

    @Override
    public Rect getPreviewTouchArea() {
        Rect rect = super.getPreviewTouchArea();

        // For 16:9, full and 4:3, the bottom of the touch area shrinks by the panel item height so
        // taps on the panel do not reach the preview; other ratios are unchanged.
        if (mManualPanel.getVisibility() == View.VISIBLE) {
            android.util.Log.d(TAG, "mManualPanel: "
                    + mManualPanel.getManualItemHeight());
            switch (getRatioType()) {
                case RATIO_16_9:
                    rect.bottom -= mManualPanel.getManualItemHeight();
                    break;
                case RATIO_FULL:
                    rect.bottom -= mManualPanel.getManualItemHeight();
                    break;
                case RATIO_4_3:
                    rect.bottom -= mManualPanel.getManualItemHeight();
                    break;
                default:
                    break;
            }
        }

        return rect;
    }

    /**
     * Re-enables the panel clicks that were locked at the shutter press.
     */
    @Override
    public void onImageCaptureDone(CapturedImage image) {
        if (mManualPanel != null) {
            mManualPanel.setEnableClick(true);
        }
    }

    private boolean isLongExposure(long time) {
        // Strictly greater, so exactly 125000000 ns is still a normal exposure.
        return time > 125000000;//125ms
    }

    @Override
    public int getTuningOperationMode() {
        return 5;
    }
}
