package eco.shift.camera.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import eco.shift.camera.util.AnimUtils;
import eco.shift.camera.util.SafeCloseable;

/**
 * The front camera's screen flash: while it is on, the screen around the preview glows white to
 * light the face, and the preview itself stays visible through a hole of the preview's size and
 * place. It fades in and out with AnimUtils' selfie flash ramps.
 */
public class ScreenFlashView extends View implements AnimUtils.OnSelfieFlashUpdatedListener {
    private static final String TAG = "ScreenFlashView";

    private final Paint mPaint = new Paint();
    private final Rect mPreviewRect = new Rect();
    private final Rect mHoleRect = new Rect();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private boolean mSelfieFlash = false;
    /**
     * Runs the fade-out; set while the flash is on.
     */
    private SafeCloseable mFlashCloseable;

    public ScreenFlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(0);
        setVisibility(GONE);
    }

    /**
     * Turning it on shows the view at once and ramps the glow in; turning it off ramps it out and
     * hides the view at the end. A repeated value changes nothing.
     */
    public void onSelfieScreenFlashChanged(boolean isSelfieFlash) {
        if (mSelfieFlash == isSelfieFlash) {
            return;
        }
        mSelfieFlash = isSelfieFlash;
        if (isSelfieFlash) {
            setVisibility(VISIBLE);
            mFlashCloseable = AnimUtils.setSelfieScreenFlashAnim(this);
        } else if (mFlashCloseable != null) {
            SafeCloseable closeable = mFlashCloseable;
            mFlashCloseable = null;
            closeable.close();
        }
    }

    /**
     * Size of the hole that keeps the preview visible.
     */
    public void setPreviewSize(Rect rect) {
        mPreviewWidth = rect.width();
        mPreviewHeight = rect.height();
        invalidate();
    }

    /**
     * Place of the preview; the hole is centred on it.
     */
    public void setPreviewRect(Rect rect) {
        mPreviewRect.set(rect);
        invalidate();
    }

    public void destroy() {
        mSelfieFlash = false;
        mFlashCloseable = null;
        mPaint.setAlpha(0);
        setVisibility(GONE);
    }

    @Override
    public void onSelfieFlashOnUpdated(ValueAnimator animator, float progress) {
        // The fade-out may already have started when a late frame of the fade-in arrives.
        if (mSelfieFlash) {
            mPaint.setAlpha((int) (255 * progress));
            invalidate();
        }
    }

    @Override
    public void onSelfieFlashOffUpdated(ValueAnimator animator, float progress) {
        if (!mSelfieFlash) {
            mPaint.setAlpha((int) (255 * (1f - progress)));
            invalidate();
        }
    }

    @Override
    public void onSelfieFlashOffEnd() {
        if (!mSelfieFlash) {
            setVisibility(GONE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        if (mPreviewWidth > 0 && mPreviewHeight > 0) {
            int left = mPreviewRect.centerX() - mPreviewWidth / 2;
            int top = mPreviewRect.centerY() - mPreviewHeight / 2;
            mHoleRect.set(left, top, left + mPreviewWidth, top + mPreviewHeight);
            canvas.clipOutRect(mHoleRect);
        }
        canvas.drawPaint(mPaint);
        canvas.restore();
    }
}
