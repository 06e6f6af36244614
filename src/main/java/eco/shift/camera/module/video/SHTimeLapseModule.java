package eco.shift.camera.module.video;

import eco.shift.camera.app.AppController;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes one frame per interval and plays them at the chosen frame rate, so time runs faster in
 * the video. The interval (seconds) and rate come from R.array.camera_setting_timelapse_interval_values
 * and R.array.camera_setting_timelapse_fps_vaules through the settings below.
 */
public class SHTimeLapseModule extends SHVideoModule {
    private static final String KEY_INTERVAL = "pref_camera_timelapse_interval_key";
    private static final String KEY_FPS = "pref_camera_timelapse_fps_key";

    public SHTimeLapseModule(AppController app) {
        super(app);
    }

    @Override
    public String getCameraMode() {
        return "time_lapse";
    }

    @Override
    public List<String> getSupportSettingKeys() {
        List<String> settingKeys = new ArrayList<>();
        if (!mAppController.getIntentHelper().isCaptureIntent()) {
            settingKeys.add("pref_camera_setting_key");
        }
        settingKeys.add(KEY_INTERVAL);
        settingKeys.add(KEY_FPS);
        return settingKeys;
    }

    private double getInterval() {
        return mSettingsManager.getDouble(KEY_INTERVAL);
    }

    @Override
    protected int getVideoFrameRate() {
        return mSettingsManager.getInt(KEY_FPS);
    }

    @Override
    protected double getCaptureRate() {
        return 1.0 / getInterval();
    }

    /**
     * One turn of the shutter progress is the time it takes to record one second of video, e.g.
     * 30 frames at 2 s each take 60 s. The smallest, 12 frames at 0.5 s, still takes 6 s.
     */
    @Override
    public long getShutterAnimDuration() {
        return (long) (getInterval() * getVideoFrameRate() * 1000);
    }

    @Override
    public boolean needProgressAnim() {
        return true;
    }

    @Override
    public boolean checkFeatureSupport(String feature) {
        // Frames are dropped between intervals, so there is no sound to go with them.
        if ("func_video_record_audio".equals(feature)) {
            return false;
        }
        return super.checkFeatureSupport(feature);
    }
}
