package eco.shift.camera.settings;

/**
 * Decides which settings go back to their defaults, and when. Everything not named here (mode,
 * camera facing, flash, HDR, sizes and the settings screen) is kept.
 */
public class Keys {
    /**
     * Camera id "2" is the ultra-wide camera, reached only by zooming below 1x.
     */
    private static final String ULTRA_WIDE_CAMERA_ID = "2";

    /**
     * At start: the app opens at 1x on the main camera, and a secure launch starts from the back
     * camera.
     */
    public static void restoreDefaultSettings(SettingsManager settings) {
        resetZoom(settings);
        settings.setToDefault("pref_secure_camera_id_key");
        settings.setToDefault("pref_camera_wide_angle_key");
    }

    /**
     * On pause: audio recording is switched back on, so a muted video does not stay muted
     * across leaving the app.
     */
    public static void restoreDefaultWhenPause(SettingsManager settings) {
        settings.setToDefault("pref_camera_mute_sound_key");
    }

    /**
     * On leaving with back: zoom goes back to 1x and, if the closed camera is the ultra-wide
     * one, its id key back to the main camera.
     */
    public static void restoreDefaultWhenBack(SettingsManager settings, String cameraId) {
        if (ULTRA_WIDE_CAMERA_ID.equals(cameraId)) {
            resetUltraWideId(settings);
        }
        settings.setToDefault("pref_camera_zoom_ratio_key");
        settings.setToDefault("pref_secure_camera_zoom_ratio_key");
    }

    private static void resetZoom(SettingsManager settings) {
        settings.setToDefault("pref_camera_zoom_ratio_key");
        settings.setToDefault("pref_secure_camera_zoom_ratio_key");
        resetUltraWideId(settings);
    }

    /**
     * The ultra-wide camera goes with a zoom below 1x, so it cannot outlive a zoom reset.
     */
    private static void resetUltraWideId(SettingsManager settings) {
        if (ULTRA_WIDE_CAMERA_ID.equals(settings.getString("pref_camera_id_key"))) {
            settings.setToDefault("pref_camera_id_key");
        }
        if (ULTRA_WIDE_CAMERA_ID.equals(settings.getString("pref_secure_camera_id_key"))) {
            settings.setToDefault("pref_secure_camera_id_key");
        }
    }
}
