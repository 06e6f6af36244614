/*
 * Reads camera debug switches from Android system properties. Every getter queries
 * SystemProperties again on each call, so a property changed at runtime is seen by the next call.
 * A missing property falls back to the default passed beside its key.
 */
package eco.shift.camera.debug;

import android.os.Build;

import eco.shift.camera.util.SystemProperties;

public class DebugPropertyHelper {
    private static final String PROP_DEBUG_ENABLE = "debug.camera.log.enable";
    private static final String PROP_DEBUG_DUMP_FLAG = "debug.camera.dump.flag";
    private static final String PROP_DEBUG_DUMP_YUV = "debug.camera.dump.yuv";
    private static final String PROP_DEBUG_FOCUS = "debug.camera.focus";
    private static final String PROP_DEBUG_DR_CHECKER = "debug.drchecker.enable";
    private static final String PROP_DEBUG_EXIF="debug.camera.exif";
    private static final String PROP_DEBUG_CAPTURE_IMAGEREFINER="debug.capture.imagerefiner.enable";
    private static final String PROP_DEBUG_CAPTURE_IMAGEREFINER_NUM="debug.capture.imagerefiner.num";
    private static final String PROP_DEBUG_DUMP_BOKEH="debug.camera.dump.bokeh";
    private static final String PROP_DEBUG_ALGO_PARAM = "debug.camera.algo.parma";
    private static final String PROP_DEBUG_PANORAMA_INPUT_DUMP = "debug.camera.panorama.input.dump";
    /**
     * True only on userdebug and eng builds. It supplies the default for the log switch, so
     * logging is on for those builds and off on user builds unless the property says otherwise.
     */
    private static boolean isDebugBuild() {
        return "userdebug".equals(Build.TYPE) || "eng".equals(Build.TYPE);
    }

    public static boolean isLogEnable() {
        return SystemProperties.getBoolean(PROP_DEBUG_ENABLE,isDebugBuild());
    }

    /**
     * Returns an integer bit set. It is 0 when the property is unset, so no flag bit is set by
     * default.
     */
    public static int getDumpAlgoFlags() {
        return SystemProperties.getInt(PROP_DEBUG_DUMP_FLAG,0x00);
    }

    public static boolean isDumpYuv() {
        return SystemProperties.getBoolean(PROP_DEBUG_DUMP_YUV,false);
    }

    public static boolean isDebugFocus() {
        return SystemProperties.getBoolean(PROP_DEBUG_FOCUS,false);
    }

    public static boolean isDebugDRChecker() {
        return SystemProperties.getBoolean(PROP_DEBUG_DR_CHECKER,false);
    }

    public static boolean isDebugExif() {
        return SystemProperties.getBoolean(PROP_DEBUG_EXIF,false);
    }

    public static boolean isDebugCaptureImageRefiner() {
        return SystemProperties.getBoolean(PROP_DEBUG_CAPTURE_IMAGEREFINER,false);
    }

    /**
     * Defaults to 1 when unset. No range check is made here, so zero or negative values reach the
     * caller unchanged.
     */
    public static int getImageRefinerCaptureNum() {
        return SystemProperties.getInt(PROP_DEBUG_CAPTURE_IMAGEREFINER_NUM,1);
    }
    public static boolean isDumpBokeh(){
        return SystemProperties.getBoolean(PROP_DEBUG_DUMP_BOKEH,false);
    }
    public static boolean isDumpAlgoParam(){
        return SystemProperties.getBoolean(PROP_DEBUG_ALGO_PARAM,false);
    }

    public static boolean isDumpPanoramaInput(){
        return SystemProperties.getBoolean(PROP_DEBUG_PANORAMA_INPUT_DUMP,false);
    }
}
