package eco.shift.camera.app;

import android.app.Application;
import android.content.Context;

import com.galvetec.core.params.MorphoAlgoParamDecision;

import eco.shift.camera.Storage;
import eco.shift.camera.util.DimensUtil;

/**
 * Holds the application context for code that has no other, and sets up what nothing else
 * starts: storage volumes, screen sizes and the tuning params every capture waits on.
 */
public class SHCameraApp extends Application {
    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        Storage.initialize(this);
        DimensUtil.initialize(this);
        // Parses in the background; captures block on it until it is done.
        MorphoAlgoParamDecision.instance().initialize(this);
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
