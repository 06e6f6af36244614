package eco.shift.camera.ui.preview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;
import android.view.ViewGroup;
import android.view.WindowManager;

import eco.shift.camera.debug.Log;
import eco.shift.camera.ui.PreviewOverlay;
import eco.shift.camera.util.Callback;

/**
 * Places the preview on the screen (portrait, full width) by its aspect ratio, the way DimensUtil
 * lays out the screen: a full-width 16:9 area ends on the navigation bar and the setting menu
 * fills the space above it. 4:3, 1:1 and 16:9 start right below the menu; taller ratios do not fit
 * there and are centred on the screen, so full ratio covers it.
 */
public class PreviewAreaHelper {
    private static final String TAG = "PreviewAreaHelper";
    private static final double RATIO_16_9 = (double) 16 / 9;
    private static final int NAVIGATION_BAR_HEIGHT_DEF = 120;
    private static PreviewAreaHelper sInstance;

    private final Rect mPreviewArea = new Rect();

    public static synchronized PreviewAreaHelper instance() {
        if (sInstance == null) {
            sInstance = new PreviewAreaHelper();
        }
        return sInstance;
    }

    /**
     * The helper's own rect in screen coordinates; callers copy it before editing.
     */
    public Rect getPreviewArea() {
        return mPreviewArea;
    }

    /**
     * Computes the preview rect for previewSize (camera sizes are landscape), lays the overlay
     * over it, so touch coordinates start at the preview's top, and reports the rect.
     */
    public void layoutPreviewOverlay(PreviewOverlay overlay, Size previewSize,
                                     Callback<Rect> callback) {
        Context context = overlay.getContext();
        Point point = new Point();
        context.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(point);
        int width = Math.min(point.x, point.y);
        int height = Math.max(point.x, point.y);
        double ratio = (double) Math.max(previewSize.getWidth(), previewSize.getHeight())
                / Math.min(previewSize.getWidth(), previewSize.getHeight());
        int previewHeight = (int) Math.round(width * ratio);
        int navigationBarHeight = getNavigationBarHeight(context.getResources());
        int top = (int) (height - width * RATIO_16_9) - navigationBarHeight;
        if (top + previewHeight > height - navigationBarHeight) {
            top = (height - previewHeight) / 2;
        }
        mPreviewArea.set(0, top, width, top + previewHeight);
        Log.d(TAG, "layoutPreviewOverlay, previewSize = " + previewSize
                + ", previewArea = " + mPreviewArea);

        if (overlay.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
            params.width = mPreviewArea.width();
            params.height = mPreviewArea.height();
            params.leftMargin = mPreviewArea.left;
            params.topMargin = mPreviewArea.top;
            overlay.setLayoutParams(params);
        }
        callback.onCallback(new Rect(mPreviewArea));
    }

    /**
     * Same rule as DimensUtil: never below 120 px when the system has a navigation bar.
     */
    private static int getNavigationBarHeight(Resources resources) {
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? Math.max(resources.getDimensionPixelSize(id), NAVIGATION_BAR_HEIGHT_DEF)
                : 0;
    }
}
