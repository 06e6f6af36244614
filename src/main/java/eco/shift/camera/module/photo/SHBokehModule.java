/*
 * Adds a portrait-blur capture mode on top of the photo module. It keeps one BokehPanel, which is
 * created on the first init and reset on later inits. When the app has a bokeh engine, preview
 * frames go to that engine and the preview waits until the engine is initialized. On shutter, it
 * builds a multi-frame capture request, attaches two bokeh parameter sets plus the bokeh algorithm
 * flag, and submits it as a burst. Feature checks switch off flash, zoom, HDR, burst and the wide
 * camera but keep the front camera.
 */
package eco.shift.camera.module.photo;

import android.graphics.ImageFormat;
import android.media.Image;
import android.view.MotionEvent;

import com.galvetec.core.MorphoSingleCameraBase;

import eco.shift.camera.SHCameraActivity;
import eco.shift.camera.app.AppController;
import eco.shift.camera.device.RatioValue;
import eco.shift.camera.imageprocessor.CaptureParameters;
import eco.shift.camera.ui.ShutterButton;
import eco.shift.camera.ui.bokeh.BokehPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SHBokehModule extends SHPhotoModule {
    public static final String TAG = "BokehModule";
    private BokehPanel mBokehPanel;

    public SHBokehModule(AppController app) {
        super(app);
    }

    @Override
    public void initModule() {
        super.initModule();
        // The panel is built only once; later inits reuse it and call showDefault, so the panel
        // object survives unInitModule.
        if (mBokehPanel == null) {
            final SHCameraActivity activity = mAppController.getActivity();
            mAppController.setShutterBottomState(ShutterButton.STATE_PHOTO);
            mBokehPanel = new BokehPanel(activity, mAppController.getSettingsManager());
        } else {
            mBokehPanel.showDefault(null);
        }
    }

    @Override
    public void unInitModule() {
        super.unInitModule();
        if (mBokehPanel != null) {
            mBokehPanel.unInit();
        }
    }

    @Override
    public String getCameraMode() {
        return "bokeh";
    }

    @Override
    public List<String> getSupportSettingKeys() {
        List<String> keys = new ArrayList<>();
        // Capture intents get an empty list, so no settings entry is offered in that case.
        if (!mAppController.getIntentHelper().isCaptureIntent()) {
            keys.add("pref_camera_setting_key");
        }
        return keys;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mBokehPanel != null) {
            // The panel is paused before the superclass handles the tap.
            mBokehPanel.pause();
        }
        return super.onSingleTapUp(e);
    }

    @Override
    public void pause() {
        super.pause();
        if (mBokehPanel != null) {
            mBokehPanel.pause();
        }
    }

    @Override
    protected RatioValue getRatioType() {
        // The ratio is fixed at 4:3 for this mode.
        return RatioValue.RATIO_4_3;
    }

    @Override
    public boolean onPreviewImageAvailable(Image image) {
        // When an engine exists, the frame is consumed here and true is returned, so the
        // superclass never sees it; the engine gets the same JPEG orientation that captures use.
        if (mAppController.getBokehEngine() != null) {
            mAppController.getBokehEngine().renderer(image,
                    mOneCamera.getCharacteristics().getJpegOrientation(mOrientation));
            return true;
        }
        return super.onPreviewImageAvailable(image);
    }

    @Override
    public boolean readyToShowPreview() {
        if (mAppController.getBokehEngine() != null) {
            return mAppController.getBokehEngine().isInitialize();
        }
        // Without an engine the preview is never reported ready.
        return false;
    }

    @Override
    public boolean checkFeatureSupport(String key) {
        // Keys not listed here fall through to the photo module's answer.
        switch (key) {
            case "func_front_camera":
            case "type_preview_image":
                return true;
            case "pref_category_photo":
            case "func_camera_flash":
            case "func_camera_front_flash":
            case "func_camera_zoom":
            case "func_wide_camera":
            case "func_burst_shot":
            case "pref_camera_hdr_key":
                return false;
            default:
                return super.checkFeatureSupport(key);
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        // The multi-frame parameters come first; the bokeh data and flag are then added to that
        // same object, and its captureNum decides the storage check.
        CaptureParameters params = buildMfnrParam(getCaptureParameters());
        params.mBokehParam = buildBokehParam();
        // Enable the bokeh algorithm
        params.algoFlags |= CaptureParameters.ALGO_FLAG_BOKEH;
        params.mBokehCaptureParam = buildBokehCaptureParam();
        // If the remaining count cannot hold captureNum shots, nothing is submitted and false is
        // returned.
        if (mAppController != null && mAppController.checkRemainingCount(params.captureNum)) {
            applyCommonParameters(params);
            mAppController.captureBurst(params);
            return true;
        }
        return false;
    }

    @Override
    public int getImageFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getOperationMode() {
        return 0;
    }

    @Override
    public int getTuningOperationMode() {
        return 4;
    }

    /**
     * Still-capture settings use the current picture size and the same orientation as the preview,
     * with scratch files under a cache_still folder in the app cache directory.
     */
    private MorphoSingleCameraBase.BokehCaptureParam buildBokehCaptureParam() {
        MorphoSingleCameraBase.BokehCaptureParam param = new MorphoSingleCameraBase.BokehCaptureParam();
        param.width = getPictureSize().getWidth();
        param.height = getPictureSize().getHeight();
        param.format = MorphoSingleCameraBase.FORMAT_YVU420SP;
        param.segMode = 30;
        param.dsMode = 30;
        param.refineMode = 0;
        param.blurMode = 60;
        param.imageRotation = mOneCamera.getCharacteristics().getJpegOrientation(mOrientation);
        param.doMultipleSegmentation = true;
        param.useNr = false;
        param.parallelDnnInference = false;
        param.cacheRootDir = mAppController.getActivity().getApplicationContext().getCacheDir().getPath() + File.separator + "cache_still";
        param.shrinkRatio4Depth = 0.5F;
        return param;
    }

    private MorphoSingleCameraBase.BokehParam buildBokehParam() {
        MorphoSingleCameraBase.BokehParam param = new MorphoSingleCameraBase.BokehParam();
        param.imageRotation = mOneCamera.getCharacteristics().getJpegOrientation(mOrientation);
        // The blur level is read from settings on each shutter press, so the stored value at that
        // moment applies to the shot.
        param.blurLevel = mSettingsManager.getInt("key_camera_bokeh_blur_level");
        param.isoMain = 0;
        return param;
    }
}
