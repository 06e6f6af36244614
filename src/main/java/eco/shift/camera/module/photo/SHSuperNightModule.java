/*
 * Night capture mode: it keeps the latest preview ISO, uses it and the camera id to choose an EV
 * list and refiner parameters from a shared decision instance, and captures a burst with one frame
 * per EV. A two-stage shutter animation, progress and then spin with views disabled, runs until
 * the image is saved. mSnapShotting blocks new captures from the shutter press until onMediaSaved,
 * pause or unInitModule clears it. Flash, zoom, HDR, burst shot, the front camera and several
 * other features are switched off for this mode.
 */
package eco.shift.camera.module.photo;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import com.galvetec.core.params.MorphoAlgoParamDecision;
import com.galvetec.core.params.MorphoSuperNightParam;

import eco.shift.camera.R;
import eco.shift.camera.app.AppController;
import eco.shift.camera.debug.Log;
import eco.shift.camera.device.CameraMetaKey;
import eco.shift.camera.device.CustomHandler;
import eco.shift.camera.imageprocessor.CaptureParameters;
import eco.shift.camera.ui.ShutterButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class adds the SuperNight feature.
 */
public class SHSuperNightModule extends SHPhotoModule {

    public static final String TAG = "SuperNightModule";

    /**
     * Capture start shows the progress animation, process start switches to the spin, and process
     * end stops the animation.
     */
    public static final int MSG_SUPER_NIGHT_CAPTURE_START = 1;
    public static final int MSG_SUPER_NIGHT_PROCESS_START = 2;
    public static final int MSG_SUPER_NIGHT_PROCESS_END = 3;

    /**
     * Milliseconds for the progress stage; also used as the delay before the processing stage
     * starts.
     */
    public static final int CAPTURE_ANIM_DURATION = 700;
    public static final int SUPER_NIGHT_SAVE_DURATION = 15;

    private final Object mLock = new Object();

    /**
     * Null until the first preview result; the shutter press reads null as ISO 0.
     */
    private Integer mPreviewISO = null;
    /**
     * Set at the shutter press and cleared on save, pause or uninit; checkReadyToCapture returns
     * its inverse.
     */
    public boolean mSnapShotting = false;

    private CustomHandler mMainHandler =
            new CustomHandler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_SUPER_NIGHT_CAPTURE_START:
                            mAppController.startShutterAnim(
                                    ShutterButton.ANIM_TYPE_PROGRESS, CAPTURE_ANIM_DURATION,
                                    false);
                            mAppController.showScreenBottomHint(
                                    R.string.super_night_tips, false);
                            break;
                        case MSG_SUPER_NIGHT_PROCESS_START:
                            mAppController.startShutterAnim(
                                    ShutterButton.ANIM_TYPE_SPIN, SUPER_NIGHT_SAVE_DURATION,
                                    true);
                            mAppController.showScreenBottomHint(
                                    R.string.super_night_image_process_tips, false);
                            // All views stay disabled while the frames are being processed.
                            mAppController.enableAllViews(false, true);
                            break;
                        case MSG_SUPER_NIGHT_PROCESS_END:
                            mAppController.stopShutterAnim();
                            break;
                        default:
                            break;
                    }
                }
            };

    public SHSuperNightModule(AppController app) {
        super(app);
    }

    @Override
    public String getCameraMode() {
        return "super_night";
    }

    @Override
    public List<String> getSupportSettingKeys() {
        List<String> list = new ArrayList<>();

        if (!mAppController.getIntentHelper().isCaptureIntent()) {
            list.add("pref_camera_setting_key");
        }

        return list;
    }

    @Override
    public boolean checkFeatureSupport(String key) {
        switch (key) {
            case "func_camera_flash":
            case "func_manual_exposure":
            case "pref_category_video":
            case "func_quick_thumbnails":
            case "func_camera_zoom":
            case "func_wide_camera":
            case "pref_camera_hdr_key":
            case "func_burst_shot":
            case "func_front_camera":
                return false;
            default:
                break;
        }

        return super.checkFeatureSupport(key);
    }

    @Override
    public void onPreviewCaptureCompleted(TotalCaptureResult result) {
        synchronized (mLock) {
            // Only the latest sensor sensitivity is kept. The lock pairs this write with the read
            // at the shutter press.
            mPreviewISO = CameraMetaKey.getResultValue(result, CaptureResult.SENSOR_SENSITIVITY);
        }
    }

    @Override
    public boolean checkReadyToCapture() {
        return !mSnapShotting;
    }

    @Override
    public boolean onShutterButtonClick() {
        mSnapShotting = true;
        CaptureParameters params = getCaptureParameters();
        synchronized (mLock) {
            params.previewIso = mPreviewISO != null ? mPreviewISO : 0;
            // Parameters are chosen per camera and per preview ISO. When none match, there is no
            // refiner parameter and no EV list.
            MorphoSuperNightParam.ParamItem paramItem = MorphoAlgoParamDecision.instance()
                    .getSuperNightParam(params.cameraId, params.previewIso);
            params.mImageRefinerParam = paramItem != null ? paramItem.engineParam : null;
            // The EV array is copied, so later changes to the capture parameters cannot alter the
            // shared table entry.
            params.captureEvs = (paramItem != null && paramItem.captureEvs != null) ?
                    paramItem.captureEvs.clone() : null;
            Log.d(TAG, "onShutterButtonClick, captureEvs = "
                    + Arrays.toString(params.captureEvs));
        }

        // An EV list of six entries gives six frames; a null or empty list gives one.
        params.captureNum =
                (params.captureEvs != null && params.captureEvs.length != 0) ?
                        params.captureEvs.length : 1;

        // When there is no controller or storage cannot hold captureNum images, the parent's
        // ordinary capture runs instead.
        if (mAppController == null || !mAppController.checkRemainingCount(params.captureNum)) {
            return super.onShutterButtonClick();
        }
        params.algoFlags |= CaptureParameters.ALGO_FLAG_IMAGE_REFINER;

        applyCommonParameters(params);
        mAppController.captureBurst(params);

        mMainHandler.removeMessages(MSG_SUPER_NIGHT_CAPTURE_START);
        mMainHandler.sendEmptyMessage(MSG_SUPER_NIGHT_CAPTURE_START);

        mMainHandler.removeMessages(MSG_SUPER_NIGHT_PROCESS_START);
        // The processing stage starts as the 700 ms progress animation ends.
        mMainHandler.sendEmptyMessageDelayed(MSG_SUPER_NIGHT_PROCESS_START,
                CAPTURE_ANIM_DURATION);

        return true;
    }

    /**
     * Cancels both queued stages and stops the animation at once.
     */
    @Override
    public void pause() {
        mSnapShotting = false;
        mMainHandler.removeMessages(MSG_SUPER_NIGHT_CAPTURE_START);
        mMainHandler.removeMessages(MSG_SUPER_NIGHT_PROCESS_START);
        mMainHandler.sendEmptyMessage(MSG_SUPER_NIGHT_PROCESS_END);
    }

    @Override
    public void unInitModule() {
        super.unInitModule();
        mSnapShotting = false;

        mMainHandler.removeMessages(MSG_SUPER_NIGHT_CAPTURE_START);
        mMainHandler.removeMessages(MSG_SUPER_NIGHT_PROCESS_START);
        mMainHandler.sendEmptyMessage(MSG_SUPER_NIGHT_PROCESS_END);
    }

    @Override
    public void onMediaSaved(Uri uri) {
        mSnapShotting = false;
        mMainHandler.removeMessages(MSG_SUPER_NIGHT_CAPTURE_START);
        mMainHandler.removeMessages(MSG_SUPER_NIGHT_PROCESS_START);
        // The stop is delayed by 200 ms after saving, while the pending stage messages are
        // cancelled immediately.
        mMainHandler.sendEmptyMessageDelayed(MSG_SUPER_NIGHT_PROCESS_END, 200);
    }

    @Override // OEM Capture mode
    public int getOperationMode() { //SuperNight
        return 32775;
    }

    @Override
    public int getTuningOperationMode() {
        return 3;
    }

    @Override
    public boolean isNeedSaveProgress() {
        return true;
    }
}
