/*
 * Hands out Android system services, all looked up through the application context by one shared
 * instance, each typed by an unchecked cast in getSystemService.
 */
package eco.shift.camera.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.BatteryManager;

import eco.shift.camera.app.SHCameraApp;

/**
 * System services taken from the application context.
 */
public class AndroidServices {
    private static final AndroidServices INSTANCE = new AndroidServices();

    public static AndroidServices instance() {
        return INSTANCE;
    }

    public BatteryManager provideBatteryManager() {
        return getSystemService(Context.BATTERY_SERVICE);
    }

    public AudioManager provideAudioManager() {
        return getSystemService(Context.AUDIO_SERVICE);
    }

    @SuppressWarnings("unchecked")
    private <T> T getSystemService(String service) {
        // Nothing checks the cast here, so a service name paired with the wrong type only fails
        // with a ClassCastException where the caller uses the result.
        return (T) SHCameraApp.getAppContext().getSystemService(service);
    }
}
