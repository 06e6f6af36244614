package eco.shift.camera.ui.preview;

import android.graphics.Rect;
import android.util.Size;
import android.view.ViewGroup;

import eco.shift.camera.debug.Log;
import eco.shift.camera.ui.PreviewOverlay;
import eco.shift.camera.util.Callback;
import eco.shift.camera.util.DimensUtil;

/**
 * Places the preview on the screen (portrait, full width) by its aspect ratio, in DimensUtil's
 * layout: a full-width 16:9 area ends on the navigation bar below the setting menu. 4:3, 1:1 and
 * 16:9 start right below the menu; taller ratios do not fit there and are centred on the screen,
 * so full ratio covers it.
 */
public class PreviewAreaHelper {
    private static final String TAG = "PreviewAreaHelper";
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
        int width = DimensUtil.getScreenWidth();
        double ratio = (double) Math.max(previewSize.getWidth(), previewSize.getHeight())
                / Math.min(previewSize.getWidth(), previewSize.getHeight());
        int previewHeight = (int) Math.round(width * ratio);
        int top = DimensUtil.getSettingMenuHeight();
        if (top + previewHeight
                > DimensUtil.getScreenHeight() - DimensUtil.getNavigationBarHeight()) {
            top = (DimensUtil.getScreenHeight() - previewHeight) / 2;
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
}
