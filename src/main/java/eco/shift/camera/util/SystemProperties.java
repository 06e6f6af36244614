package eco.shift.camera.util;

import java.lang.reflect.Method;

/**
 * Reads Android's hidden android.os.SystemProperties through reflection. Any failure (class or
 * method missing, access refused) gives the caller's default.
 */
public class SystemProperties {
    private static final String CLASS_NAME = "android.os.SystemProperties";

    public static boolean getBoolean(String key, boolean def) {
        try {
            Class<?> clazz = Class.forName(CLASS_NAME);
            Method method = clazz.getMethod("getBoolean", String.class, boolean.class);
            return (Boolean) method.invoke(null, key, def);
        } catch (Throwable e) {
            return def;
        }
    }

    public static int getInt(String key, int def) {
        try {
            Class<?> clazz = Class.forName(CLASS_NAME);
            Method method = clazz.getMethod("getInt", String.class, int.class);
            return (Integer) method.invoke(null, key, def);
        } catch (Throwable e) {
            return def;
        }
    }
}
