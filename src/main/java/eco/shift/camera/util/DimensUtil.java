/*
 * Computes layout sizes from the device's real display size once and caches them in static fields
 * that the getters return. initialize must run before any getter, since every cached value stays 0
 * until then. The bottom-control and setting-menu heights come from a 16:9 area as wide as the
 * short screen side. dp2px is separate and reads the density from the application context on each
 * call.
 */
package eco.shift.camera.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import eco.shift.camera.R;
import eco.shift.camera.app.SHCameraApp;
import eco.shift.camera.debug.Log;

public class DimensUtil {
    private static final String TAG = "DimensUtil";
    private static final double RATIO_16_9 = (double) 16 / 9;
    /**
     * Lower bound in pixels for the navigation bar height whenever the platform dimension exists.
     */
    private static final int NAVIGATION_BAR_HEIGHT_DEF = 120;

    private static int mScreenWidth;
    private static int mScreenHeight;
    private static int mNavigationBarHeight;
    private static int mBottomControlHeight;
    private static int mSettingMenuHeight;
    private static int mThumbViewWidth;

    /**
     * The screen size has to be read first because the bar, control and menu heights derive from
     * it. Example with a 1080x2400 screen and a 120 px bar: 1080 * 16/9 = 1920, so the bottom
     * control is 1920 / 4 = 480 and the setting menu is 2400 - 1920 - 120 = 360.
     */
    public static void initialize(Context context) {
        initScreenHeightWidth(context);

        Resources resources = context.getResources();
        mNavigationBarHeight = getSystemNavigationBarHeight(context);
        mBottomControlHeight = (int) (mScreenWidth * RATIO_16_9 / 4);
        mSettingMenuHeight = (int) (mScreenHeight - mScreenWidth * RATIO_16_9) - mNavigationBarHeight;
        mThumbViewWidth = resources.getDimensionPixelSize(R.dimen.thumbnail_width_normal);
        Log.v(TAG, "initialize, mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight +
                ", mNavigationBarHeight = " + mNavigationBarHeight +
                ", mBottomControlHeight = " + mBottomControlHeight +
                ", mSettingMenuHeight = " + mSettingMenuHeight);
    }

    private static void initScreenHeightWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        // The real size includes system decorations. Taking max and min makes height the long side
        // in any rotation.
        display.getRealSize(point);
        mScreenHeight = Math.max(point.x, point.y);
        mScreenWidth = Math.min(point.x, point.y);
    }

    /**
     * Returns the platform's navigation bar dimension, raised to at least 120 px, or 0 when the
     * resource identifier is not found.
     */
    private static int getSystemNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return Math.max(resources.getDimensionPixelSize(id), NAVIGATION_BAR_HEIGHT_DEF);
        } else {
            return 0;
        }
    }

    public static int getScreenWidth() {
        return mScreenWidth;
    }

    public static int getScreenHeight() {
        return mScreenHeight;
    }

    public static int getNavigationBarHeight() {
        return mNavigationBarHeight;
    }

    public static int getBottomControlHeight() {
        return mBottomControlHeight;
    }

    public static int getSettingMenuHeight() {
        return mSettingMenuHeight;
    }

    /**
     * Space taken by the bottom controls plus the navigation bar under them.
     */
    public static int getModeSwitcherBottomMargin() {
        return mBottomControlHeight + mNavigationBarHeight;
    }

    public static int getThumbnailViewWidth() {
        return mThumbViewWidth;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density 2.75
     * gives 27.5 + 0.5, which becomes 28.
     */
    public static int dp2px(float dp) {
        float density = SHCameraApp.getAppContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5F);
    }
}
