package eco.shift.camera.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the Lens app, used through INSTANCE.
 */
public class GoogleLensUtils {
    public static final GoogleLensUtils INSTANCE = new GoogleLensUtils();

    private static final String LENS_PACKAGE = "com.google.ar.lens";

    private GoogleLensUtils() {
    }

    /**
     * True when the Lens app is installed and can be launched.
     */
    public boolean isGoogleLensAvailable(Activity activity) {
        return getLaunchIntent(activity) != null;
    }

    public void launchGoogleLens(Activity activity) {
        Intent intent = getLaunchIntent(activity);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    private Intent getLaunchIntent(Activity activity) {
        return activity.getPackageManager().getLaunchIntentForPackage(LENS_PACKAGE);
    }
}
