package eco.shift.camera.util;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import eco.shift.camera.app.SHCameraApp;

/**
 * Haptic feedback for the controls, on the application's vibrator.
 */
public class VibratorUtil {
    private static VibratorUtil mInstance;

    private final Vibrator mVibrator;

    private VibratorUtil(Context context) {
        mVibrator = context.getSystemService(Vibrator.class);
    }

    public static synchronized VibratorUtil instance() {
        if (mInstance == null) {
            mInstance = new VibratorUtil(SHCameraApp.getAppContext());
        }
        return mInstance;
    }

    /**
     * A short tick, as for a detent.
     */
    public void vibrate() {
        if (mVibrator != null && mVibrator.hasVibrator()) {
            mVibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
        }
    }

    public void vibrate(long milliseconds) {
        if (mVibrator != null && mVibrator.hasVibrator()) {
            mVibrator.vibrate(VibrationEffect.createOneShot(milliseconds,
                    VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
