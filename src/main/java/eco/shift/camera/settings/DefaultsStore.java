package eco.shift.camera.settings;

import java.util.HashMap;

/**
 * Default value of each setting, as the string SettingsManager stores. It starts with the app's
 * defaults, so a key reads its default before anything registers one: IntentHelper reads the mode
 * key in AppController.onCreate before Keys runs.
 */
public class DefaultsStore {
    private final HashMap<String, String> mDefaults = new HashMap<>();

    public DefaultsStore() {
        mDefaults.put("pref_camera_mode_key", "photomodule");
        mDefaults.put("pref_camera_id_key", "0");
        mDefaults.put("pref_secure_camera_id_key", "0");
        mDefaults.put("pref_camera_zoom_ratio_key", "1.0");
        mDefaults.put("pref_secure_camera_zoom_ratio_key", "1.0");
        mDefaults.put("pref_camera_flash_key", "off");
        mDefaults.put("pref_camera_front_flash_key", "off");
        mDefaults.put("pref_camera_video_flash_key", "off");
        // "auto", not "off": turning high pixel off restores this default only when HDR is off.
        mDefaults.put("pref_camera_hdr_key", "auto");
        mDefaults.put("pref_camera_high_pixel_key", "off");
        mDefaults.put("pref_camera_pro_high_pixel_key", "off");
        mDefaults.put("pref_camera_wide_angle_key", "0");
        // "1" records audio.
        mDefaults.put("pref_camera_mute_sound_key", "1");
        mDefaults.put("pref_camera_ratio_key", "4:3");
        mDefaults.put("pref_camera_picture_size_key", "4:3");
        // Both the front and the back size lists hold 1080p at 30 fps.
        mDefaults.put("pref_video_size_key", "video_size_1080p_30");
        mDefaults.put("pref_camera_video_size_key", "video_size_1080p_30");
        // Slow motion at 720p 120 fps; time-lapse takes a frame a second and plays 30 a second.
        mDefaults.put("pref_camera_hfr_key", "720p_120");
        mDefaults.put("pref_camera_timelapse_interval_key", "1");
        mDefaults.put("pref_camera_timelapse_fps_key", "30");
        mDefaults.put("pref_video_eis_key", "1");
        mDefaults.put("pref_camera_timer_key", "0");
        mDefaults.put("pref_volume_func_key", "shutter");
        mDefaults.put("pref_storage_location_key", "0");
        // Off until the user grants location and turns it on.
        mDefaults.put("pref_camera_record_location_key", "0");
        // Every sound of the app is gated on this key.
        mDefaults.put("pref_camera_shutter_sound_key", "1");
        mDefaults.put("pref_camera_grid_lines", "0");
        mDefaults.put("pref_camera_mirror_key", "0");
        mDefaults.put("pref_camera_record_exif_information_key", "1");
        mDefaults.put("pref_video_external_mic_mode", "0");
        mDefaults.put("key_camera_bokeh_blur_level", "40");
    }

    /**
     * Replaces the key's default. The allowed values are not kept, as nothing reads them back.
     */
    public void storeDefaults(String key, String defaultValue, String[] possibleValues) {
        mDefaults.put(key, defaultValue);
    }

    /**
     * Null when no default is stored for the key.
     */
    public String getDefaultValue(String key) {
        return mDefaults.get(key);
    }
}
