package eco.shift.camera.module.video;

import android.util.Range;

import eco.shift.camera.R;
import eco.shift.camera.app.AppController;

import java.util.ArrayList;
import java.util.List;

/**
 * Records at the high frame rate chosen in pref_camera_hfr_key into a file that plays at the
 * normal rate, so the video plays slowed down. SHBaseModule turns the session into a
 * constrained high-speed session for this mode, and the video surface is a target of every
 * request, so recording needs no extra request from SHVideoModule.
 */
public class SHSlowMotionModule extends SHVideoModule {
    private static final String KEY_HFR = "pref_camera_hfr_key";
    // Values of R.array.camera_setting_hfr_values.
    private static final String HFR_1080P_120 = "1080p_120";
    private static final String HFR_720P_240 = "720p_240";

    public SHSlowMotionModule(AppController app) {
        super(app);
    }

    @Override
    public String getCameraMode() {
        return "slo_mo";
    }

    @Override
    public List<String> getSupportSettingKeys() {
        List<String> settingKeys = new ArrayList<>();
        if (!mAppController.getIntentHelper().isCaptureIntent()) {
            settingKeys.add("pref_camera_setting_key");
        }
        settingKeys.add(KEY_HFR);
        return settingKeys;
    }

    private String getHfr() {
        return mSettingsManager.getString(KEY_HFR);
    }

    /**
     * 1080p records at 120 fps; 720p at 120 or 240 fps.
     */
    @Override
    protected String getVideoSizeType() {
        return HFR_1080P_120.equals(getHfr()) ? "video_size_1080p_30" : "video_size_720p_30";
    }

    private int getHighFrameRate() {
        return HFR_720P_240.equals(getHfr()) ? 240 : 120;
    }

    /**
     * The camera runs at the high rate, while the profile keeps the playback rate of its size.
     */
    @Override
    public Range<Integer> getFpsRange() {
        if (mVideoProfile != null) {
            return Range.create(getHighFrameRate(), getHighFrameRate());
        }
        return null;
    }

    @Override
    protected double getCaptureRate() {
        return getHighFrameRate();
    }

    @Override
    public boolean checkFeatureSupport(String feature) {
        switch (feature) {
            // A high-speed session takes only preview and video outputs, so no still image.
            case "type_capture_main_image":
            // Sound cannot be slowed down with the frames.
            case "func_video_record_audio":
            // Only the back camera offers high-speed configurations.
            case "func_front_camera":
                return false;
            default:
                return super.checkFeatureSupport(feature);
        }
    }

    @Override
    public void updateScreenTips() {
        int tipId;
        if (HFR_1080P_120.equals(getHfr())) {
            tipId = R.string.slow_motion_fhd_120fps_tips;
        } else if (HFR_720P_240.equals(getHfr())) {
            tipId = R.string.slow_motion_hd_240fps_tips;
        } else {
            tipId = R.string.slow_motion_hd_120fps_tips;
        }
        mAppController.showScreenBottomHint(tipId);
    }
}
