package eco.shift.camera.app;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for classes that have no other way to reach one.
 */
public class SHCameraApp extends Application {
    private static Context mAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return mAppContext;
    }
}
