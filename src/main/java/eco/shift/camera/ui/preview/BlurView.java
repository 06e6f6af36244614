package eco.shift.camera.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Covers the preview while the camera opens or switches: a blurred still of the last preview, or
 * plain black when there is none, until the first frame of the new preview.
 */
public class BlurView extends View {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mPreviewRect = new Rect();
    private Bitmap mBitmap;

    /**
     * Shown from the start, so nothing shows through before the first frame.
     */
    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        setVisibility(View.VISIBLE);
    }

    /**
     * A null bitmap, when the preview could not be read, shows the plain cover.
     */
    public void showBlur(Bitmap bitmap) {
        mBitmap = bitmap;
        setVisibility(View.VISIBLE);
        invalidate();
    }

    public void hideBlur() {
        setVisibility(View.GONE);
        mBitmap = null;
    }

    public void setPreviewRect(Rect rect) {
        mPreviewRect.set(rect);
        invalidate();
    }

    /**
     * Until the first preview rect comes, the whole view is covered.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Rect target = mPreviewRect.isEmpty() ? new Rect(0, 0, getWidth(), getHeight())
                : mPreviewRect;
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, target, mPaint);
        } else {
            canvas.drawRect(target, mPaint);
        }
    }
}
