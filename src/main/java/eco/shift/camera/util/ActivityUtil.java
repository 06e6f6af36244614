package eco.shift.camera.util;

import android.app.Activity;
import android.app.KeyguardManager;

/**
 * Activity helpers, used through INSTANCE.
 */
public class ActivityUtil {
    public static final ActivityUtil INSTANCE = new ActivityUtil();

    private ActivityUtil() {
    }

    /**
     * On a locked screen the action waits for the user to unlock, and is dropped if the unlock is
     * cancelled or fails.
     */
    public void dismissKeyguardAndRun(Activity activity, KeyguardManager keyguardManager,
                                      Runnable action) {
        if (keyguardManager == null || !keyguardManager.isKeyguardLocked()) {
            action.run();
            return;
        }
        keyguardManager.requestDismissKeyguard(activity,
                new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissSucceeded() {
                        action.run();
                    }
                });
    }
}
