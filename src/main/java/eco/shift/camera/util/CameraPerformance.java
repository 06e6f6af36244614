/*
 * Collects timestamps for startup, camera switch, module switch and quick-image capture in static
 * fields, and logs the differences between them under one tag. Lifecycle and camera code call the
 * setters as each milestone passes, then showStartUpTimes and showCaptureTimes print the
 * intervals. Each report runs only while its trigger timestamp is positive and zeroes that trigger
 * afterwards, so it prints once per trigger. The other timestamps are never reset, so an interval
 * can pair a fresh value with one left over from an earlier run. Units are whatever callers pass,
 * and the log text labels them ms.
 */
package eco.shift.camera.util;

import android.util.Log;

public final class CameraPerformance {
    /**
     * Log tag shared by every performance line.
     */
    public static String TAG = "SHIFT_PFM";

    private CameraPerformance() {}

    // t0: app acc to end of onCreate()
    private static long onApplicationCreateTime;

    // t1: activity acc to end of onCreate()
    // Note: re-onCreate() may not happen
    private static long onActivityCreateTime;

    // t2: time for activity recreate
    private static long onActivityRestartTime;

    // t2: activity acc to end of onResume()
    private static long onActivityResumeTime;

    // t3: openCamera API called by app
    private static long requestOpenCameraTime;
    // t3: openCamera API called for module change
    private static long moduleChangeRequestOpenCameraTime;

    // t3: end of openCamera() blocking call
    private static long onCameraOpenedTime;

    // t4: create session API end of blocking call
    private static long requestConfigSessionTime;

    // t5: end of session config callback(onConfigured)
    private static long onSessionConfiguredTime;

    // t6: first preview frame ready(onCaptureCompleted())
    private static long onFirstPreviewAvailableTime;

    // shutter feedback: t7: shutter button touch released
    private static long onShutterButtonClickedTime;
    // shutter feedback: t8: send capture+quickImg task
    private static long requestQuickImgTime;
    // shutter feedback: t11: bitmap jpeg created, post to UI task
    private static long onBitmapReceivedTime;
    // shutter feedback: t12: quick image obtained in UI
    private static long showQuickImg;

    // show time
    private static long onHideBlurImage;

    // module_switch time
    private static long moduleChangeTime;
    /**
     * Label inserted verbatim into each module_switch line; it is empty until set.
     */
    private static String moduleChange = "";

    // camera_switch time
    private static long cameraSwitchTime;

    /**
     * Last camera-switch duration, from the switch touch to the first preview frame; it is written
     * only by the camera_switch report and keeps its value until the next one.
     */
    private static long switchCameraTimeX;
    /**
     * Chooses the back_to_front label when true and front_to_back when false.
     */
    private static boolean cameraSwitchFront;

    public static void setOnApplicationCreateTime(long onApplicationCreateTime) {
        CameraPerformance.onApplicationCreateTime = onApplicationCreateTime;
    }

    /**
     * A positive value triggers the cold-start report in showStartUpTimes.
     */
    public static void setOnActivityCreateTime(long onActivityCreateTime) {
        CameraPerformance.onActivityCreateTime = onActivityCreateTime;
    }

    /**
     * A positive value triggers the restart report, which measures from this time instead of
     * activity creation.
     */
    public static void setOnActivityRestartTime(long onActivityRestartTime) {
        CameraPerformance.onActivityRestartTime = onActivityRestartTime;
    }

    public static void setOnActivityResumeTime(long onActivityResumeTime) {
        CameraPerformance.onActivityResumeTime = onActivityResumeTime;
    }

    /**
     * Shared start point for the open-camera interval in the startup, camera-switch and, as a
     * fallback, module-switch reports.
     */
    public static void setRequestOpenCameraTime(long requestOpenCameraTime) {
        CameraPerformance.requestOpenCameraTime = requestOpenCameraTime;
    }

    /**
     * Used by the module-switch report only when it is later than moduleChangeTime; otherwise
     * requestOpenCameraTime is used.
     */
    public static void setModuleChangeRequestOpenCameraTime(long moduleChangeRequestOpenCameraTime) {
        CameraPerformance.moduleChangeRequestOpenCameraTime = moduleChangeRequestOpenCameraTime;
    }

    public static void setOnCameraOpenedTime(long onCameraOpenedTime) {
        CameraPerformance.onCameraOpenedTime = onCameraOpenedTime;
    }

    public static void setRequestConfigSessionTime(long requestConfigSessionTime) {
        CameraPerformance.requestConfigSessionTime = requestConfigSessionTime;
    }

    public static void setOnSessionConfiguredTime(long onSessionConfiguredTime) {
        CameraPerformance.onSessionConfiguredTime = onSessionConfiguredTime;
    }

    /**
     * End point of every startup and switch total.
     */
    public static void setOnFirstPreviewAvailableTime(long onFirstPreviewAvailableTime) {
        CameraPerformance.onFirstPreviewAvailableTime = onFirstPreviewAvailableTime;
    }

    public static void setOnShutterButtonClickedTime(long onShutterButtonClickedTime) {
        CameraPerformance.onShutterButtonClickedTime = onShutterButtonClickedTime;
    }

    public static void setRequestQuickImgTime(long requestQuickImgTime) {
        CameraPerformance.requestQuickImgTime = requestQuickImgTime;
    }

    /**
     * A positive value triggers showCaptureTimes.
     */
    public static void setOnBitmapReceivedTime(long onBitmapReceivedTime) {
        CameraPerformance.onBitmapReceivedTime = onBitmapReceivedTime;
    }

    public static void setShowQuickImg(long showQuickImg) {
        CameraPerformance.showQuickImg = showQuickImg;
    }

    /**
     * A positive value triggers the module-switch report.
     */
    public static void setModuleChangeTime(long moduleChangeTime) {
        CameraPerformance.moduleChangeTime = moduleChangeTime;
    }

    public static String getModuleChange() { return moduleChange; }

    public static void setModuleChange(String moduleChange) { CameraPerformance.moduleChange = moduleChange; }

    /**
     * A positive value triggers the camera-switch report.
     */
    public static void setCameraSwitchTime(long cameraSwitchTime) {
        CameraPerformance.cameraSwitchTime = cameraSwitchTime;
    }

    public static void setCameraSwitchFront(boolean cameraSwitchFront) {
        CameraPerformance.cameraSwitchFront = cameraSwitchFront;
    }

    public static void setOnHideBlurImage(long onHideBlurImage) {
        CameraPerformance.onHideBlurImage = onHideBlurImage;
    }

    /**
     * Returns the value stored by the last camera_switch report, or 0 before any.
     */
    public static long getSwitchCameraTimeX() {
        return switchCameraTimeX;
    }

    /**
     * The four branches are independent and all read the same shared timestamps, so one call can
     * print a cold start and a camera switch together.
     */
    public static void showStartUpTimes() {
        if (onActivityCreateTime > 0) {
            Log.i(TAG, "start_up application onCreate to activity onCreate " + (onActivityCreateTime - onApplicationCreateTime) + " ms");
            Log.i(TAG, "start_up t0 app activity onCreate to requestOpenCameraDevice " + (requestOpenCameraTime - onActivityCreateTime) + " ms");
            Log.i(TAG, "start_up t1 hal requestOpenCameraDevice to onCameraDeviceOpened " + (onCameraOpenedTime - requestOpenCameraTime) + " ms");
            // Prints 0 instead of a negative value when the session was requested first; for
            // example, opened at 120 and config at 100 prints 0 rather than -20.
            if (requestConfigSessionTime > onCameraOpenedTime) {
                Log.i(TAG, "start_up t2 app onCameraDeviceOpened to requestConfigSession " + (requestConfigSessionTime - onCameraOpenedTime) + " ms");
            } else {
                Log.i(TAG, "start_up t2 app onCameraDeviceOpened to requestConfigSession 0 ms");
            }
            Log.i(TAG, "start_up t3 hal requestConfigSession to onSessionConfigured " + (onSessionConfiguredTime - requestConfigSessionTime) + " ms");
            Log.i(TAG, "start_up t4 hal onSessionConfigured to onFirstPreviewAvailable " + (onFirstPreviewAvailableTime - onSessionConfiguredTime) + " ms");
            // This total starts at activity creation; the next two lines start at application
            // creation.
            Log.i(TAG, "start_up total activity onCreate to onFirstPreviewAvailable " + (onFirstPreviewAvailableTime - onActivityCreateTime) + " ms");
            Log.i(TAG, "start_up application onCreate to onFirstPreviewAvailable " + (onFirstPreviewAvailableTime - onApplicationCreateTime) + " ms");
            Log.i(TAG, "start_up application onCreate to onHideBlurImage " + (onHideBlurImage - onApplicationCreateTime) + " ms");
            // Zeroing the trigger keeps a later call from repeating this report.
            onActivityCreateTime = 0;
        }

        if (onActivityRestartTime > 0) {
            // Every interval in this branch that starts from the activity is measured from
            // onActivityRestartTime.
            Log.i(TAG, "start_up t0 app activity restart to requestOpenCameraDevice " + (requestOpenCameraTime - onActivityRestartTime) + " ms");
            Log.i(TAG, "start_up t1 hal requestOpenCameraDevice to onCameraDeviceOpened " + (onCameraOpenedTime - requestOpenCameraTime) + " ms");
            if (requestConfigSessionTime > onCameraOpenedTime) {
                Log.i(TAG, "start_up t2 app onCameraDeviceOpened to requestConfigSession " + (requestConfigSessionTime - onCameraOpenedTime) + " ms");
            } else {
                Log.i(TAG, "start_up t2 app onCameraDeviceOpened to requestConfigSession 0 ms");
            }
            Log.i(TAG, "start_up t3 hal requestConfigSession to onSessionConfigured " + (onSessionConfiguredTime - requestConfigSessionTime) + " ms");
            Log.i(TAG, "start_up t4 hal onSessionConfigured to onFirstPreviewAvailable " + (onFirstPreviewAvailableTime - onSessionConfiguredTime) + " ms");
            Log.i(TAG, "start_up total activity onCreate to onFirstPreviewAvailable " + (onFirstPreviewAvailableTime - onActivityRestartTime) + " ms");
            Log.i(TAG, "start_up total activity onCreate to onHideBlurImage " + (onHideBlurImage - onActivityRestartTime) + " ms");
            onActivityRestartTime = 0;
        }

        if (cameraSwitchTime > 0) {
            String flipCamera = cameraSwitchFront ? "back_to_front" : "front_to_back";
            Log.i(TAG, "camera_switch " + flipCamera + " t0 Touch switch icon to requestOpenCameraDevice " + (requestOpenCameraTime - cameraSwitchTime) + " ms");
            Log.i(TAG, "camera_switch " + flipCamera + " t1 hal requestOpenCameraDevice to onCameraDeviceOpened " + (onCameraOpenedTime - requestOpenCameraTime) + " ms");
            // This difference is not clamped as it is in the startup branches, so it prints a
            // negative number when requestConfigSessionTime precedes onCameraOpenedTime.
            Log.i(TAG, "camera_switch " + flipCamera + " t2 app onCameraDeviceOpened to requestConfigSession " + (requestConfigSessionTime - onCameraOpenedTime) + " ms");
            Log.i(TAG, "camera_switch " + flipCamera + " t3 hal requestConfigSession to onSessionConfigured " + (onSessionConfiguredTime - requestConfigSessionTime) + " ms");
            Log.i(TAG, "camera_switch " + flipCamera + " t4 hal onSessionConfigured to onFirstPreviewAvailable " + (onFirstPreviewAvailableTime - onSessionConfiguredTime) + " ms");
            Log.i(TAG, "camera_switch " + flipCamera + " total Touch switch icon to onFirstPreviewAvailable " + (onFirstPreviewAvailableTime - cameraSwitchTime) + " ms");
            Log.i(TAG, "camera_switch " + flipCamera + " total Touch switch icon to onHideBlurImage " + (onHideBlurImage - cameraSwitchTime) + " ms");
            // The duration is stored before the trigger is cleared so getSwitchCameraTimeX can
            // return it; for example, a touch at 1000 and a first frame at 1450 store 450.
            switchCameraTimeX = onFirstPreviewAvailableTime - cameraSwitchTime;
            cameraSwitchTime = 0;
        }

        if (moduleChangeTime > 0) {
            // Example: a touch at 5000 with a module-change open time of 4000 from an earlier run
            // fails this test, so the else branch uses requestOpenCameraTime.
            if (moduleChangeRequestOpenCameraTime > moduleChangeTime) {
                Log.i(TAG, "module_switch " + moduleChange + " t0 Touch module icon to requestOpenCameraDevice " + (moduleChangeRequestOpenCameraTime - moduleChangeTime) + " ms");
                Log.i(TAG, "module_switch " + moduleChange + " t1 hal requestOpenCameraDevice to onCameraDeviceOpened " + (onCameraOpenedTime - moduleChangeRequestOpenCameraTime) + " ms");
            } else {
                Log.i(TAG, "module_switch " + moduleChange + " t0 Touch module icon to requestOpenCameraDevice " + (requestOpenCameraTime - moduleChangeTime) + " ms");
                Log.i(TAG, "module_switch " + moduleChange + " t1 hal requestOpenCameraDevice to onCameraDeviceOpened " + (onCameraOpenedTime - requestOpenCameraTime) + " ms");
            }
            Log.i(TAG, "module_switch " + moduleChange + " t2 app onCameraDeviceOpened to requestConfigSession " + (requestConfigSessionTime - onCameraOpenedTime) + " ms");
            Log.i(TAG, "module_switch " + moduleChange + " t3 hal requestConfigSession to onSessionConfigured " + (onSessionConfiguredTime - requestConfigSessionTime) + " ms");
            Log.i(TAG, "module_switch " + moduleChange + " t4 hal onSessionConfigured to onFirstPreviewAvailable " + (onFirstPreviewAvailableTime - onSessionConfiguredTime) + " ms");
            // Measured from moduleChangeTime, the module icon touch.
            Log.i(TAG, "module_switch " + moduleChange + " total Touch switch icon to onFirstPreviewAvailable " + (onFirstPreviewAvailableTime - moduleChangeTime) + " ms");
            Log.i(TAG, "module_switch " + moduleChange + " total Touch switch icon to onHideBlurImage " + (onHideBlurImage - moduleChangeTime) + " ms");
            moduleChangeTime = 0;
        }
    }

    /**
     * The three intervals chain shutter, request, bitmap and display, so the total equals their
     * sum; for example, 0, 30, 230 and 260 give 30, 200, 30 and a total of 260.
     */
    public static void showCaptureTimes() {
        if (onBitmapReceivedTime > 0) {
            Log.i(TAG, "quick_img onShutterButtonClicked to requestQuickImg " + (requestQuickImgTime - onShutterButtonClickedTime) + " ms");
            Log.i(TAG, "quick_img requestQuickImg to BitmapReceived " + (onBitmapReceivedTime - requestQuickImgTime) + " ms");
            Log.i(TAG, "quick_img BitmapReceived to showQuickImg " + (showQuickImg - onBitmapReceivedTime) + " ms");
            Log.i(TAG, "quick_img total show quick img time: " + (showQuickImg - onShutterButtonClickedTime) + " ms");
            // Only the bitmap timestamp is cleared, and the next capture overwrites the other
            // three values.
            onBitmapReceivedTime = 0;
        }
    }
}
