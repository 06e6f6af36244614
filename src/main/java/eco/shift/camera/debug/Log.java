/*
 * Sends logcat output through a fixed tag prefix and one process-wide switch. Error calls always
 * go through the Sentry logcat adapter, and warnings go through it only when the switch is on.
 * Info, debug, verbose and systrace sections use the platform Log and Trace classes under the same
 * switch.
 */
package eco.shift.camera.debug;

import android.os.Trace;

import io.sentry.android.core.SentryLogcatAdapter;

public class Log {
    public static final String TAG_PREFIX = "CAM_";
    /**
     * Read once when the class loads, and nothing in this class changes it afterwards. Toggling
     * the property therefore takes effect only in a new process.
     */
    private static boolean mLogEnable = DebugPropertyHelper.isLogEnable();
    /**
     * For example, tag "Preview" is written as "CAM_Preview".
     */
    private static String getTag(String tag) {
        return TAG_PREFIX + tag;
    }

    public static void e(String tag, String message) {
        SentryLogcatAdapter.e(getTag(tag), message);
    }

    public static void e(String tag, String message, Throwable tr) {
        SentryLogcatAdapter.e(getTag(tag), message, tr);
    }

    public static void w(String tag, String message) {
        if (mLogEnable) {
            SentryLogcatAdapter.w(getTag(tag), message);
        }
    }

    public static void w(String tag, String message, Throwable tr) {
        if (mLogEnable) {
            SentryLogcatAdapter.w(getTag(tag), message, tr);
        }
    }

    public static void i(String tag, String message) {
        if (mLogEnable) {
            android.util.Log.i(getTag(tag), message);
        }
    }

    public static void i(String tag, String message, Throwable tr) {
        if (mLogEnable) {
            android.util.Log.i(getTag(tag), message, tr);
        }
    }


    public static void d(String tag, String message) {
        if (mLogEnable) {
            android.util.Log.d(getTag(tag), message);
        }
    }

    public static void d(String tag, String message, Throwable tr) {
        if (mLogEnable) {
            android.util.Log.d(getTag(tag), message, tr);
        }
    }

    public static void v(String tag, String message) {
        if (mLogEnable) {
            android.util.Log.v(getTag(tag), message);
        }
    }

    public static void v(String tag, String message, Throwable tr) {
        if (mLogEnable) {
            android.util.Log.v(getTag(tag), message, tr);
        }
    }

    public static void traceBegin(String sectionName) {
        if (mLogEnable) {
            Trace.beginSection(sectionName);
        }
    }
    /**
     * Trace.endSection closes the innermost section opened on the calling thread, and the name
     * argument plays no part. Calls must therefore pair with traceBegin on the same thread, in
     * reverse order.
     */
    public static void traceEnd(String sectionName) {
        if (mLogEnable) {
            Trace.endSection();
        }
    }
}
