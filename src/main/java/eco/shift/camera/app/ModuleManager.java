/*
 * Maps a mode string to its module, built on first request by the switch in createModule and
 * cached in mModules, so later lookups return the same instance with its state. Every module gets
 * the same AppController. An unknown mode logs an error and is not cached, so each lookup of it
 * tries again. destroy tears down every cached module and empties the map, so lookups after it
 * build new modules.
 */
package eco.shift.camera.app;

import eco.shift.camera.debug.Log;
import eco.shift.camera.module.SHBaseModule;
import eco.shift.camera.module.panorama.PanoramaModule;
import eco.shift.camera.module.photo.SHBokehModule;
import eco.shift.camera.module.photo.SHPhotoModule;
import eco.shift.camera.module.photo.SHProModule;
import eco.shift.camera.module.photo.SHSuperNightModule;
import eco.shift.camera.module.video.SHSlowMotionModule;
import eco.shift.camera.module.video.SHTimeLapseModule;
import eco.shift.camera.module.video.SHVideoModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the module of a mode (CameraMode names) on first use and keeps it, so switching back to
 * a mode finds its module as it was left.
 */
public class ModuleManager {
    private static final String TAG = "ModuleManager";
    private final AppController mController;
    private final Map<String, SHBaseModule> mModules = new HashMap<>();

    public ModuleManager(AppController controller) {
        mController = controller;
    }

    /**
     * Null for a mode that has no module.
     */
    public SHBaseModule getModuleByName(String mode) {
        // No null is ever stored, so a miss means either first use or a mode with no module.
        SHBaseModule module = mModules.get(mode);
        if (module == null) {
            module = createModule(mode);
            // Caching only non-null results keeps an unknown mode from hiding a later valid entry
            // and makes each failed lookup log again.
            if (module != null) {
                mModules.put(mode, module);
            }
        }
        return module;
    }

    private SHBaseModule createModule(String mode) {
        // mode must not be null, because a switch on a String throws NullPointerException for
        // null.
        switch (mode) {
            case "photomodule":
                return new SHPhotoModule(mController);
            case "videomodule":
                return new SHVideoModule(mController);
            case "super_night":
                return new SHSuperNightModule(mController);
            case "bokeh":
                return new SHBokehModule(mController);
            case "pro":
                return new SHProModule(mController);
            case "slo_mo":
                return new SHSlowMotionModule(mController);
            case "time_lapse":
                return new SHTimeLapseModule(mController);
            case "panorama":
                return new PanoramaModule(mController);
            default:
                Log.e(TAG, "createModule, no module for mode " + mode);
                return null;
        }
    }

    public void destroy() {
        for (SHBaseModule module : mModules.values()) {
            module.destroy();
        }
        // Clearing after destroying keeps getModuleByName from handing out a module that was
        // already destroyed.
        mModules.clear();
    }
}
