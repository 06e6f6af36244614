/*
 * Base behaviour shared by camera modes: it holds the app controller, its settings manager and the
 * active OneCamera, and subclasses supply the mode name, operation modes and supported setting
 * keys. The camera must be attached through setOneCamera before preview or capture work, because
 * several methods dereference it without a null check. Session setup goes through
 * createSessionCreatorInfo, which gathers templates, fps range, video surface and image reader
 * surfaces from overridable hooks, gated by checkFeatureSupport. onSettingChanged keeps HDR, flash
 * and high-pixel settings mutually consistent and pushes the result to the camera. Capture
 * settings are gathered by getCaptureParameters and then applied with applyCommonParameters.
 */
package eco.shift.camera.module;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.net.Uri;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;

import eco.shift.camera.CameraConstant;
import eco.shift.camera.app.AppController;
import eco.shift.camera.debug.DebugPropertyHelper;
import eco.shift.camera.debug.Log;
import eco.shift.camera.device.CameraCharacteristicsInfo;
import eco.shift.camera.device.CameraSizeHelper;
import eco.shift.camera.device.ImageReaderHelper;
import eco.shift.camera.device.OneCamera;
import eco.shift.camera.device.PictureSizeValue;
import eco.shift.camera.device.RatioValue;
import eco.shift.camera.device.SessionCreatorInfo;
import eco.shift.camera.imageprocessor.CaptureParameters;
import eco.shift.camera.imageprocessor.CapturedImage;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.ui.preview.PreviewAreaHelper;
import eco.shift.camera.util.CameraUtil;
import eco.shift.camera.util.DimensUtil;

import java.util.List;

public abstract class SHBaseModule implements CameraConstant
{
    private static final String TAG = "BaseModule";
    /**
     * Null until setOneCamera is called; getPictureSize, getPreviewSize, getCaptureParameters and
     * the HDR and flash branches of onSettingChanged use it without checking.
     */
    protected OneCamera mOneCamera;
    protected AppController mAppController;
    /**
     * Kept for subclasses through setPrePreviewIso.
     */
    protected Integer mPrePreviewISO;
    /**
     * Last value from onOrientationChanged, converted into a JPEG orientation in
     * getCaptureParameters.
     */
    protected int mOrientation = 0;
    protected SettingsManager mSettingsManager = null;
    protected boolean mPaused;

    /**
     * The settings manager is fetched once here, so app must be non-null, and later reads in this
     * class go to that same instance.
     */
    public SHBaseModule(AppController app)
    {
        mAppController = app;

        mSettingsManager = app.getSettingsManager();
    }

    public void initModule()
    {
    }

    public void unInitModule()
    {
    }

    public abstract String getCameraMode();

    public void destroy()
    {
    }

    public void beforeStartPreview()
    {
        // Without an attached camera the tuning mode is skipped.
        if (mOneCamera != null)
        {
            // The tuning operation mode is set before the preview starts.
            mOneCamera.setTuningOperationMode(getTuningOperationMode());
        }
    }

    public boolean readyToShowPreview()
    {
        // A null mode name or the "bokeh" mode reports not ready; every other mode reports ready.
        if (getCameraMode() == null || "bokeh".equals(getCameraMode()))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public void resume()
    {
        setPauseState(false);
    }

    public void setPauseState(boolean pause)
    {
        // Logs the old and new value before overwriting, so repeated pause or resume calls show up
        // in the log.
        Log.d(TAG, "setPauseState, mPause = " + mPaused + " -> " + pause);
        mPaused = pause;
    }

    public abstract int getOperationMode();

    public abstract int getTuningOperationMode();

    public void onOrientationChanged(int orientation)
    {
        mOrientation = orientation;
    }

    public void onPreviewStarted()
    {
    }

    public void onPreviewCaptureCompleted(TotalCaptureResult result)
    {
    }

    public void onImageCaptureDone(CapturedImage capturedImage)
    {
    }

    public boolean onPreviewImageAvailable(Image image)
    {
        return false;
    }

    public boolean onCaptureImageAvailable(Image image, CapturedImage.ImageItem item)
    {
        return false;
    }

    public String getLogicCameraId()
    {
        // A secure-camera intent reads its own camera id key, so the two contexts keep separate
        // ids, and "0" is used when the key has no value.
        return mSettingsManager
            .getString(mAppController.getIntentHelper().isSecureCamera() ?
                    "pref_secure_camera_id_key" : "pref_camera_id_key",
                    "0");
    }

    /**
     * Only the changed key's branch runs, and the settings it rewrites belong to childSettings.
     * Example: turning HDR to "auto" while high pixel is "on" and flash is "on" sets high pixel to
     * "off" and flash to "auto", then enables HDR on the camera and restarts the repeating
     * preview.
     */
    public void onSettingChanged(SettingsManager childSettings, String key)
    {
        if ("pref_camera_hdr_key".equals(key))
        {
            String hdrValue = childSettings.getString("pref_camera_hdr_key");
            String flashValue = childSettings.getString("pref_camera_flash_key");
            String highPixelValue = childSettings.getString("pref_camera_high_pixel_key");
            switch (hdrValue)
            {
                // HDR "on" always forces flash off, and turns high pixel off if it was on.
                case "on":
                    if ("on".equals(highPixelValue))
                    {
                        childSettings.set("pref_camera_high_pixel_key", "off");
                    }
                    childSettings.set("pref_camera_flash_key", "off");
                    break;
                // HDR "auto" lowers flash from "on" to "auto" but leaves flash values "auto" and
                // "off" alone.
                case "auto":
                    if ("on".equals(highPixelValue))
                    {
                        childSettings.set("pref_camera_high_pixel_key", "off");
                    }
                    if ("on".equals(flashValue))
                    {
                        childSettings.set("pref_camera_flash_key", "auto");
                    }
                    break;
                case "off":
                default:
                    break;
            }
            // HDR is re-read after the switch, so both "on" and "auto" enable it and only "off"
            // disables it.
            mOneCamera.setHdrState(!"off".equals(childSettings.getString("pref_camera_hdr_key")));
            mOneCamera.repeatingPreview();
        }
        else if ("pref_camera_flash_key".equals(key)) {
            // In this class checkFeatureSupport returns false for "func_camera_flash", so this
            // branch only acts in a subclass that enables it.
            if (checkFeatureSupport("func_camera_flash")) {
                String flashValue = childSettings.getString("pref_camera_flash_key");
                String hdrValue = childSettings.getString("pref_camera_hdr_key");
                switch (flashValue) {
                    // Flash "on" forces HDR off; flash "auto" lowers HDR from "on" to "auto".
                    case "on":
                        childSettings.set("pref_camera_hdr_key", "off");
                        break;
                    case "auto":
                        if ("on".equals(hdrValue)) {
                            childSettings.set("pref_camera_hdr_key", "auto");
                        }
                        break;
                    case "off":
                    default:
                        break;
                }
                mOneCamera.setFlashMode(flashValue);
                mOneCamera.repeatingPreview();
            }
        } else if ("pref_camera_high_pixel_key".equals(key)) {
            String highPixelValue = childSettings.getString("pref_camera_high_pixel_key");
            String hdrValue = childSettings.getString("pref_camera_hdr_key");
            // Turning high pixel on forces HDR off; turning it off while HDR is "off" restores
            // HDR's default, for example after the earlier branch switched it off. No camera call
            // is made here.
            if ("on".equals(highPixelValue))
            {
                childSettings.set("pref_camera_hdr_key", "off");
            }
            else if("off".equals(hdrValue))
            {
                childSettings.setToDefault("pref_camera_hdr_key");
            }
        } else if ("pref_camera_front_flash_key".equals(key))
        {
            String frontFlashValue =
                    childSettings.getString("pref_camera_front_flash_key");
            // Only the exact value "on" counts; null or any other value reports the selfie screen
            // flash as off.
            mAppController.onSelfieScreenFlashChanged("on"
                    .equals(frontFlashValue));
        }
    }

    public String getFlashMode()
    {
        // Always "off" in this class, whatever the flash setting holds.
        return "off";
    }

    public void setOneCamera(OneCamera camera)
    {
        mOneCamera = camera;
    }

    public void onShutterButtonLongPressed()
    {
    }

    public void onShutterButtonLongPressedReleased()
    {
    }

    public void onVideoShutterButtonClick()
    {
    }

    public void onMediaSaved(Uri uri)
    {
    }


    public boolean onSingleTapUp(MotionEvent ev)
    {
        return false;
    }

    public boolean onBackPressed()
    {
        return false;
    }

    protected RatioValue getRatioType()
    {
        // Reads the module's own settings manager, not the childSettings passed to
        // onSettingChanged.
        String ratioString = mSettingsManager.getString("pref_camera_ratio_key");
        return RatioValue.from(ratioString);
    }

    public Size getPictureSize()
    {
        // The candidate list comes from the front or back table for this mode, and the result is
        // the largest size matching the current ratio within that camera's bound size.
        List<Size> supportSizes = (mOneCamera.isFrontCamera() ? PictureSizeValue.FRONT
                : PictureSizeValue.BACK).getPictureSizes(mAppController.getActivity(),
                getCameraMode());

        Size boundSize =
                mOneCamera.isFrontCamera() ? PICTURE_BOUND_SIZE_FRONT : PICTURE_BOUND_SIZE_BACK;
        Log.d(TAG, "getPictureSize, supportSizes = " + supportSizes
                + ", boundSize = " + boundSize);
        return CameraSizeHelper
                .getMaxPictureSize(supportSizes, getRatioType(), boundSize);
    }

    public Size getPreviewImageSize()
    {
        return getPreviewSize();
    }

    public Size getPreviewSize()
    {
        // Chooses from the device's supported preview sizes the one CameraSizeHelper finds best
        // for the current ratio and the screen width.
        List<Size> supportSizes =
                mOneCamera.getCharacteristics().getSupportedPreviewSizes();
        return CameraSizeHelper
                .getOptimalSize(supportSizes, getRatioType(), DimensUtil.getScreenWidth());
    }

    public abstract List<String> getSupportSettingKeys();

    public Range<Integer> getFpsRange()
    {
        // Null here; createSessionCreatorInfo passes this value straight to setFpsRange.
        return null;
    }

    public boolean isCaptureMode()
    {
        return true;
    }

    public boolean isFlashEnable()
    {
        return true;
    }

    public int getDefaultFocusMode()
    {
        // Preference order is continuous-picture focus, then auto focus, then off when there is no
        // camera, no characteristics or neither mode is listed.
        if (mOneCamera != null)
        {
            CameraCharacteristicsInfo characteristics = mOneCamera.getCharacteristics();
            if (characteristics != null)
            {
                int[] afModes = characteristics.getAvailableAfModes();
                if (CameraUtil.isSupport(afModes,
                            CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
                {
                    return CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                }
                else if (CameraUtil.isSupport(afModes, CameraCharacteristics.CONTROL_AF_MODE_AUTO))
                {
                    return CameraCharacteristics.CONTROL_AF_MODE_AUTO;
                }
            }
        }

        return CaptureRequest.CONTROL_AF_MODE_OFF;
    }

    public int getPreviewTemplate()
    {
        return CameraDevice.TEMPLATE_PREVIEW;
    }

    public int getCaptureTemplate()
    {
        return CameraDevice.TEMPLATE_STILL_CAPTURE;
    }

    public Surface getVideoSurface()
    {
        return null;
    }

    public boolean checkFeatureSupport(String featureId)
    {
        // Only these three features are on in this class; every other id, including the image
        // reader types and both flash features, returns false unless a subclass overrides it.
        switch (featureId)
        {
            case "func_manual_exposure":
            case "func_touch_focus":
            case "func_face_detection":
                return true;
        }

        return false;
    }

    public int getImageFormat()
    {
        return ImageFormat.YUV_420_888;
    }

    public SessionCreatorInfo createSessionCreatorInfo(
            ImageReaderHelper.ImageAvailableCallback previewCallback,
            ImageReaderHelper.ImageAvailableCallback captureCallback)
    {
        // The high frame rate flag is set only for the "slo_mo" mode name, and a null video
        // surface from the base hook is passed on as is.
        SessionCreatorInfo builder = new SessionCreatorInfo()
                .setPreviewTemplate(getPreviewTemplate())
                .setCaptureTemplate(getCaptureTemplate())
                .setOperationMode(getOperationMode())
                .setFpsRange(getFpsRange())
                .setHfr("slo_mo".equals(getCameraMode()))
                .addVideoSurface(getVideoSurface());
        // The preview image size is computed again for the check, the log and the reader, so an
        // override should be cheap and give the same result each time.
        if (checkFeatureSupport("type_preview_image") && getPreviewImageSize() != null)
        {
            Log.d(TAG, "buildSessionCreatorInfo, previewImageSize: " + getPreviewImageSize());
            Surface previewImageSurface = ImageReaderHelper.instance()
                    .createPreviewImageReader("type_preview_image", getPreviewImageSize(),
                            ImageFormat.YUV_420_888, previewCallback);
            builder.addPreviewImageSurface(previewImageSurface);
        }

        // This log evaluates getPictureSize even when the capture reader is not wanted, so a
        // camera must already be attached here.
        Log.d(TAG, "buildSessionCreatorInfo, pictureSize: " + getPictureSize());
        if (checkFeatureSupport("type_capture_main_image") && getPictureSize() != null)
        {
            // The capture reader uses getImageFormat, YUV_420_888 in this class, while the preview
            // reader above is always YUV_420_888.
            Surface captureImageSurface = ImageReaderHelper.instance()
                    .createCaptureImageReader("type_capture_main_image",
                            getPictureSize(), getImageFormat(), captureCallback);
            builder.addCaptureImageSurface(captureImageSurface);
        }
        return builder;
    }

    public boolean checkReadyToCapture()
    {
        return true;
    }

    protected boolean isFlashOn()
    {
        // When both flash features are supported, the main flash key decides and the front flash
        // key is ignored; "auto" does not count as on.
        if (checkFeatureSupport("func_camera_flash"))
        {
            return mSettingsManager != null
                    && "on"
                    .equals(mSettingsManager.getString("pref_camera_flash_key"));
        }
        else if (checkFeatureSupport("func_camera_front_flash"))
        {
            return mSettingsManager != null
                    && "on"
                    .equals(mSettingsManager.getString("pref_camera_front_flash_key"));
        }

        return false;
    }

    protected boolean isAutoFlash()
    {
        // Follows the same precedence as isFlashOn but matches "auto".
        if (checkFeatureSupport("func_camera_flash"))
        {
            return mSettingsManager != null
                    && "auto"
                    .equals(mSettingsManager.getString("pref_camera_flash_key"));
        }
        else if (checkFeatureSupport("func_camera_front_flash"))
        {
            return mSettingsManager != null
                    && "auto"
                    .equals(mSettingsManager.getString("pref_camera_front_flash_key"));
        }

        return false;
    }

    /**
     * Final, so every mode builds parameters the same way; it needs an attached camera, since
     * orientation and crop region come from its characteristics.
     */
    protected final CaptureParameters getCaptureParameters()
    {
        // The current wall-clock time is the capture start time handed to the parameters.
        long lastCaptureStartTime = System.currentTimeMillis();
        CaptureParameters parameters = new CaptureParameters(lastCaptureStartTime);
        parameters.cameraMode = getCameraMode();
        parameters.cameraId = getLogicCameraId();
        parameters.mirror = isEnableMirror();

        parameters.orientation = mOneCamera.getCharacteristics()
                .getJpegOrientation(mOrientation);
        parameters.mPictureSize = getPictureSize();
        // The crop region is derived from the picture size just computed, so both describe one
        // size.
        parameters.mCropRegion =
                mOneCamera.getCharacteristics().getSensorCropRegionBySize(
                        parameters.mPictureSize);
        // Always a single frame here; callers that need more must change captureNum afterwards.
        parameters.captureNum = 1;
        parameters.listener = mAppController.getMediaSavedListener();
        parameters.mLocation =
                mAppController.getLocationManager()
                        .getCurrentLocation();
        parameters.mIntentCapture =
                mAppController.getIntentHelper().isCaptureIntent();
        parameters.mDumpFlag = DebugPropertyHelper.getDumpAlgoFlags();
        parameters.mSaveYuv = DebugPropertyHelper.isDumpYuv();

        return parameters;
    }

    /**
     * Pushes orientation, GPS location and mirror from params to the camera, typically params
     * built by getCaptureParameters; with no camera it does nothing.
     */
    protected void applyCommonParameters(CaptureParameters params)
    {
        if (mOneCamera != null)
        {
            mOneCamera.setJpegOrientation(params.orientation);
            mOneCamera.setJpegGPSLocation(params.mLocation);
            mOneCamera.setMirror(params.mirror);
        }
    }

    public boolean isNeedSaveProgress()
    {
        return false;
    }

    public void pause()
    {
        setPauseState(true);
    }

    public Rect getPreviewTouchArea()
    {
        Rect previewArea = PreviewAreaHelper.instance().getPreviewArea();
        // Works on a copy so the shared preview area rectangle is left unchanged.
        Rect previewAreaInApp = new Rect(previewArea.left, previewArea.top, previewArea.right,
                previewArea.bottom);
        // The bottom edge becomes the old bottom minus top minus any bottom bars. Example with top
        // 100, bottom 2000 and bottom control height 300: RATIO_16_9 gives 2000 - (300 + 100) =
        // 1600; RATIO_4_3 gives 1900; any other ratio keeps 2000.
        switch (getRatioType())
        {
            case RATIO_FULL:
                // Full ratio also takes away the navigation bar height.
                previewAreaInApp.bottom =
                        previewAreaInApp.bottom
                                - (DimensUtil.getBottomControlHeight()
                                + DimensUtil.getNavigationBarHeight())
                                - previewAreaInApp.top;
                break;
            case RATIO_16_9:
                previewAreaInApp.bottom -= DimensUtil.getBottomControlHeight() + previewAreaInApp.top;
                break;
            case RATIO_4_3:
            case RATIO_1_1:
                previewAreaInApp.bottom -= previewAreaInApp.top;
                break;
            default:
                break;
        }
        return previewAreaInApp;
    }

    public boolean isEnableMirror()
    {
        // Mirroring needs an attached front camera and the mirror preference set; the preference
        // defaults to false when missing.
        return (mOneCamera != null) && (mSettingsManager != null)
            && mOneCamera.isFrontCamera()
            && mSettingsManager.getBoolean("pref_camera_mirror_key", false);
    }

    public void setPrePreviewIso(Integer iso)
    {
        mPrePreviewISO = iso;
    }

    public boolean onShutterButtonClick()
    {
        // False in this class; subclasses that handle the shutter click override it.
        return false;
    }

    public boolean checkNeedUpdateThumbnail(CapturedImage capturedImage)
    {
        return true;
    }

    public boolean checkAfStateBeforeCapture()
    {
        return true;
    }

}
