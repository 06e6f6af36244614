/*
 * Vertical zoom scale drawn as a column of evenly spaced ticks, with a thumb bitmap placed on the
 * tick that matches the current zoom multiplier. Tick 0 is the top and stands for the maximum
 * zoom, tick 13 is 2x and tick 26 is 1x; in wide-angle mode, ticks 27 to 30 cover 0.6x up to 1x.
 * setZoomViewMode has to run first, because measuring, clamping and mapping all depend on the tick
 * count and maximum it sets. Values set in code go through setZoomProgress, which clamps them,
 * converts them to a tick index, redraws and may vibrate. Touches and the click animator turn
 * positions or frames into multipliers and report them to the listener.
 */
package eco.shift.camera.ui.zoom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import eco.shift.camera.R;
import eco.shift.camera.debug.Log;
import eco.shift.camera.util.VibratorUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ZoomSeekBar extends View {
    private static final String TAG = "ZoomSeekBar";
    /**
     * Current multiplier after clamping; it starts at 1x and changes only through setZoomProgress.
     */
    private float mZoomProgress = 1.f;

    public static final int ZOOM_MODE_DEF = 0;
    public static final int ZOOM_MODE_WIDE_ANGLE = 1;
    /**
     * 26 ticks are split evenly, 13 for 1x–2x and 13 for 2x–max; wide mode adds 4 more ticks below
     * them for 0.6x–1x.
     */
    private static final int ZOOM_MAX_DEF = 26;
    private static final int ZOOM_MAX_WIDE = 30;
    public static final float ZOOM_MIN = 1.f;
    public static final float ZOOM_WIDE = 0.6f;
    private static final float ZOOM_CENTER = 2.f;

    /**
     * Tick index at the last redraw. When mScaleValue differs from it, there is one redraw and,
     * during a drag, one vibration.
     */
    private float mPreVibrationValue;
    private int mZoomMode;
    /**
     * Tick index (0 = top) where the thumb is drawn; it is a float but is always assigned a whole
     * number.
     */
    private float mScaleValue;
    public static final String x = "x";
    public static final String X = "X";
    private Paint mLinePaint;
    private Bitmap mThumbBitmap;

    private int mLineWidth;
    private int mLineInterval;
    private int mLineMarginLeft;
    private int mZoomMarginLeft;
    private int mProgressMax;

    /**
     * Half the thumb height, used as padding above the first tick and below the last, so a thumb
     * drawn on an end tick stays inside the view.
     */
    private int mLayoutStart;

    /**
     * Highest multiplier. It stays 0 until setZoomViewMode runs, and until then every value clamps
     * to 1x in default mode.
     */
    public float mZoomMax;

    /**
     * True while an enabled touch is down or moving; tick changes vibrate only while it is true.
     */
    private boolean mZoomChanging;
    private OnZoomBarEventListener mOnZoomBarEventListener;

    private ValueAnimator mValueAnimator;

    public ZoomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        initPaint();
        mThumbBitmap = getBitmapFromDrawable(getContext(), R.drawable.ic_zoom_button);
        mLayoutStart = mThumbBitmap.getHeight() / 2;
        mZoomMarginLeft = getResources().getDimensionPixelSize(R.dimen.zoom_margin_start);
        mLineMarginLeft = getResources().getDimensionPixelSize(R.dimen.zoom_slider_margin_start);
        mLineInterval = getResources().getDimensionPixelSize(R.dimen.zoom_line_interval);
        mLineWidth = getResources().getDimensionPixelSize(R.dimen.zoom_line_width);
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setInterpolator(new LinearInterpolator());
        mValueAnimator.setDuration(500L);
        // Each frame is rounded to one decimal (1.26 → 1.3) and sent through setZoomProgress,
        // which notifies the listener, so the listener sees every intermediate value.
        mValueAnimator.addUpdateListener(
                animation -> setZoomProgress(Math.round((float) animation.getAnimatedValue() * 10) / 10f));
        mZoomChanging = false;
    }

    private void initPaint() {
        mLinePaint = new Paint();
        mLinePaint.setColor(ResourcesCompat.getColor(getResources(), R.color.zoom_slider_color, null));
        mLinePaint.setStyle(Paint.Style.STROKE);
        int width = getResources().getDimensionPixelOffset(R.dimen.zoom_stroke_width);
        mLinePaint.setStrokeWidth(width);
        mLinePaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height fits mProgressMax intervals plus a half-thumb margin at each end; for example, 26
        // ticks of 10 px and a 40 px thumb give 26 * 10 + 40 = 300 px.
        setMeasuredDimension(widthMeasureSpec,
                mProgressMax * mLineInterval + mLayoutStart * 2);
    }
    /**
     * Sets the tick count and maximum for a mode and parks the thumb on tick 26 (1x) without
     * changing mZoomProgress. Layout is requested because the measured height depends on
     * mProgressMax. An unknown mode keeps the previous tick count and thumb position but is still
     * stored.
     */
    public void setZoomViewMode(@ZoomMode int mode, float maxRatio) {
        if (mode == ZOOM_MODE_WIDE_ANGLE) {
            mProgressMax = ZOOM_MAX_WIDE;
            mScaleValue = ZOOM_MAX_DEF;
        } else if (mode == ZOOM_MODE_DEF) {
            mProgressMax = ZOOM_MAX_DEF;
            mScaleValue = ZOOM_MAX_DEF;
        }
        // Cleared so that no vibration fires until a new touch starts.
        this.mZoomChanging = false;
        mZoomMode = mode;
        mZoomMax = maxRatio;
        post(this::requestLayout);
        postInvalidate();
        Log.d(TAG, "setZoomViewMode, mZoomMode = " + mZoomMode + " ,zoomMaxRatio = " + maxRatio);
    }

    /**
     * Syncs the bar to a value from elsewhere without calling onProgressChanged, so the value is
     * not echoed back to the listener.
     */
    public void setZoom(float value) {
        setZoomProgress(value, false);
        postInvalidate();
    }

    public void setZoomProgress(float progress) {
        setZoomProgress(progress, true);
    }

    /**
     * Above 1x it steps down by 0.5 and then clamps, so 3.2 becomes 2.7, and 1.2 becomes 1 in
     * default mode. In wide-angle mode, from 1x down to just above 0.6x, it steps by 0.1, rounded
     * to one decimal to avoid float drift (0.8 → 0.7). In default mode at 1x it does nothing.
     */
    public void zoomOut() {
        if (getZoomProgress() > ZOOM_MIN && getZoomProgress() <= mZoomMax) {
            setZoomProgress(getZoomProgress() - 0.5f);
        } else if (mZoomMode == ZOOM_MODE_WIDE_ANGLE && getZoomProgress() <= ZOOM_MIN
                && getZoomProgress() > ZOOM_WIDE) {
            setZoomProgress(Math.round((getZoomProgress() - 0.1f) * 10) / 10f);
        }
    }

    /**
     * Mirror of zoomOut. From 1x up to just below the maximum it adds 0.5, clamped to mZoomMax
     * (with a max of 10, 9.8 → 10). In wide-angle mode below 1x it adds 0.1 (0.9 → 1.0). Both
     * paths notify the listener.
     */
    public void zoomIn() {
        if (getZoomProgress() >= ZOOM_MIN && getZoomProgress() < mZoomMax) {
            setZoomProgress(getZoomProgress() + 0.5f);
        } else if (mZoomMode == ZOOM_MODE_WIDE_ANGLE && getZoomProgress() < ZOOM_MIN
                && getZoomProgress() >= ZOOM_WIDE) {
            setZoomProgress(Math.round((getZoomProgress() + 0.1f) * 10) / 10f);
        }
    }

    /**
     * 该函数的作用是 根据相机值,将其绘制到scaleValue的对应位置上
     */

    public void setZoomProgress(float progress, boolean scrollChanged) {
        // Clamps and stores the value, converts it to a tick index, optionally notifies the
        // listener, then redraws only if the tick index changed.
        progress = formatZoomRange(progress);
        mZoomProgress = progress;
        // Sub-1x band: 0.6x gives round(3.4 * 10 − 4) = 30 and 0.9x gives 27, so each 0.1 below 1x
        // is one tick below 26.
        if (progress >= ZOOM_WIDE && progress < ZOOM_MIN) {
            // Interval when mZoomMode == ZOOM_MODE_WIDE_ANGLE
            mScaleValue = Math.round(Math.abs(progress - 4) * 10 - 4);
        } else if (progress >= ZOOM_MIN && progress <= ZOOM_CENTER) {
            // Linear from tick 26 at 1x to tick 13 at 2x; 1.5x gives round(|19.5 − 26|) + 13 = 7 +
            // 13 = 20.
            mScaleValue = Math.round(Math.abs(progress * 13f - 26f)) + 13f;
        } else if (progress > ZOOM_CENTER && progress <= this.mZoomMax) {
            // Linear from tick 13 just above 2x down to tick 0 at mZoomMax; with a max of 10, 6x
            // gives |4 * 13/8 − 13| = 6.5, which rounds to 7.
            mScaleValue = Math.round(Math.abs((progress - ZOOM_CENTER)
                    * (13f / (mZoomMax - ZOOM_CENTER)) - 13f));
        }
        // The callback fires on every call with scrollChanged true, even when the tick index stays
        // the same.
        if (mOnZoomBarEventListener != null && scrollChanged) {
            mOnZoomBarEventListener.onProgressChanged(progress);
        }

        // Redraw and vibration happen only when the value moves into another tick, so small steps
        // within one tick are silent.
        if (mPreVibrationValue != mScaleValue) {
            postInvalidate();
            if (mZoomChanging) {
                VibratorUtil.instance().vibrate();
            }
            mPreVibrationValue = mScaleValue;
        }
    }

    /**
     * 限制到对应的范围，超出就等于边界值
     */
    public float formatZoomRange(float progress) {
        // Clamp to the maximum value
        if (progress > mZoomMax) {
            progress = mZoomMax;
        }
        // Less than 1X, the minimum value is 1X
        if (mZoomMode == ZOOM_MODE_DEF && progress < ZOOM_MIN) {
            progress = ZOOM_MIN;
        }
        // Less than 0.6X, the minimum value is 0.6X
        else if (mZoomMode == ZOOM_MODE_WIDE_ANGLE && progress < ZOOM_WIDE) {
            progress = ZOOM_WIDE;
        }
        // The upper bound is checked first, so if mZoomMax is below the lower bound, the lower
        // bound wins (a max of 0 in default mode returns 1).
        return progress;
    }

    public float getZoomProgress() {
        return mZoomProgress;
    }

    public boolean isZoomChanging() {
        return mZoomChanging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the bar or its parent is hidden, touches go to the default View handling instead of
        // changing the zoom.
        if (!getParentVisibility() || getVisibility() != View.VISIBLE) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling ends the drag state but still consumes the event.
                mZoomChanging = false;
                return true;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (isEnabled()) {
                    mZoomChanging = true;
                    // A touch cancels any click animation so its frames stop overriding the
                    // finger's value.
                    animatorCancel();
                    if (mOnZoomBarEventListener != null) {
                        // The computed multiplier goes only to the listener; this method neither
                        // stores it nor moves the thumb.
                        mOnZoomBarEventListener.onProgressChanged(updatePreciseProgress(event.getY()));
                    }
                } else {
                    // A disabled bar still consumes the touch, but it reports nothing and stops
                    // vibration.
                    mZoomChanging = false;
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Log.d(TAG, "setEnabled = " + enabled);
    }

    /**
     * Inverts the tick layout from a touch y. The upper half maps linearly from mZoomMax at y = 0
     * to 2x at centerY, and the lower half from 2x to 1x. In wide-angle mode, the 4 extra
     * intervals below map 1x down to 0.6x. A touch above the view returns mZoomMax, and any
     * unmatched case falls back to 1x.
     */
    private float updatePreciseProgress(float y) {
        // 根据触摸的高度反向计算当前倍数
        if (mZoomMode == ZOOM_MODE_DEF) {
            //centerY 为滑动区域一半的位置
            int centerY = getHeight() / 2 - mLayoutStart;

            if (y < 0) {
                // 如果小于0,在原点上方则为最大zoom
                return mZoomMax;
            }

            else if (y >= 0 && y < centerY) {
                //Y坐标,范围(centerY -> 0),百分比为,y/centerY
                float proportion = y / centerY;
                // With a max of 10 and y = centerY / 2, this gives |0.5 * 8 − 10| = 6x.
                return Math.abs(proportion * (mZoomMax - ZOOM_CENTER) - mZoomMax);
            }

            else if (y >= centerY && y <= centerY * 2) {
                float proportion = (y - centerY) / centerY;
                // This yields 2 − proportion, so y = 1.5 * centerY gives 1.5x.
                return Math.abs(proportion * (ZOOM_CENTER - ZOOM_MIN) - ZOOM_MIN) + ZOOM_MIN;
            }
            else if (y > (getHeight() - mLayoutStart)) {
                // Below the bottom margin; touches between 2 * centerY and this bound also reach
                // 1x through the final return.
                return ZOOM_MIN;
            }
        }
        else if (mZoomMode == ZOOM_MODE_WIDE_ANGLE) {
            // 2x is tick 13 and 1x tick 26 here too; the ticks below 26 hold the sub-1x band.
            int centerY = mLineInterval * ZOOM_MAX_DEF / 2;
            if (y < 0) {
                return mZoomMax;
            } else if (y >= 0 && y < centerY) {
                float proportion = y / centerY;
                return Math.abs(proportion * (mZoomMax - ZOOM_CENTER) - mZoomMax);
            } else if (y >= centerY && y <= centerY * 2) {
                float proportion = (y - centerY) / centerY;
                return Math.abs(proportion * (ZOOM_CENTER - ZOOM_MIN) - ZOOM_MIN) + ZOOM_MIN;
            } else {
                if (y > centerY * 2 && y <= ((centerY * 2) + (mProgressMax - ZOOM_MAX_DEF) * mLineInterval)) {
                    // Covers the 4 extra intervals: y at 28 intervals gives a proportion of 0.5
                    // and |0.2 − 1| = 0.8x.
                    float proportion = (y - centerY * 2)
                            / (mLineInterval * (mProgressMax - ZOOM_MAX_DEF));
                    return Math.abs(proportion * (ZOOM_MIN - ZOOM_WIDE) - ZOOM_MIN);
                } else if (y > centerY * 2) {
                    // Past the last tick the value clamps to 0.6x.
                    return ZOOM_WIDE;
                }
            }
        }
        // Reached in default mode below the last tick and for any mode value other than the two
        // constants.
        return ZOOM_MIN;
    }

    private boolean getParentVisibility() {
        ViewGroup parent = (ViewGroup) getParent();
        // Having no parent counts as visible, and only the direct parent is checked.
        return parent == null || parent.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int checkPoint = canvas.getSaveCount();
        // implements Line
        float startX = mZoomMarginLeft;
        float startY = mLayoutStart;
        float stopX = mZoomMarginLeft + mLineWidth;
        float stopY = mLayoutStart;
        // Draws mProgressMax + 1 ticks (0 through mProgressMax inclusive), one mLineInterval
        // apart, starting half a thumb below the top.
        int tick = 0;
        while (tick <= mProgressMax) {
            canvas.drawLine(startX, startY, stopX, stopY, mLinePaint);
            startY += mLineInterval;
            stopY += mLineInterval;
            tick += 1;
        }

        // Because the ticks start half a thumb height down, placing the thumb top at getDrawTop
        // centres the thumb on tick mScaleValue.
        canvas.drawBitmap(mThumbBitmap, mLineMarginLeft, getDrawTop(), null);
        canvas.restoreToCount(checkPoint);
    }

    private float getDrawTop() {
        // Equals mLineInterval * mScaleValue when the view has its measured height: 300 px high
        // with a 40 px thumb and 26 ticks gives 260 / 26 = 10 px per tick, so tick 13 puts the
        // thumb top at 130.
        return (getHeight() - mLayoutStart * 2f) / mProgressMax * mScaleValue;
    }

    /**
     * A bitmap drawable returns its own bitmap, and a vector drawable is rendered once at its
     * intrinsic size into a new ARGB_8888 bitmap. A null drawable or any other type throws
     * IllegalArgumentException.
     */
    public static Bitmap getBitmapFromDrawable(Context context, @DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable || drawable instanceof VectorDrawableCompat) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    /**
     * Cancels a running animation, then animates from the current multiplier to endValue over 500
     * ms.
     */
    public void updateZoomRatioClick(final float endValue) {
        animatorCancel();
        startUpdateAnimator(endValue);
    }

    /**
     * The start value is read from getZoomProgress at call time, and each rounded frame value is
     * reported through setZoomProgress.
     */
    public void startUpdateAnimator(float endValue) {
        mValueAnimator.setFloatValues(getZoomProgress(), endValue);
        mValueAnimator.start();
    }

    public void animatorCancel() {
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
    }

    public boolean isAnimRunning() {
        if (mValueAnimator != null) {
            return mValueAnimator.isRunning();
        }
        return false;
    }

    @Override
    public void setVisibility(int visibility) {
        // The listener hears only real visibility changes, and it hears them before the view
        // applies them.
        if (visibility != getVisibility() && mOnZoomBarEventListener != null) {
            mOnZoomBarEventListener.onZoomVisibility(visibility);
        }
        super.setVisibility(visibility);
    }

    /**
     * Source-only annotation that limits mode ints to the two constants for lint checks.
     */
    @IntDef({ ZOOM_MODE_DEF, ZOOM_MODE_WIDE_ANGLE })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ZoomMode {}

    public void setOnZoomBarEventListener(OnZoomBarEventListener listener) {
        this.mOnZoomBarEventListener = listener;
    }

    /**
     * Receives multipliers from drags, button steps and animation frames (not from setZoom), as
     * well as visibility changes.
     */
    public interface OnZoomBarEventListener {

        void onProgressChanged(float progress);

        void onZoomVisibility(int visibility);
    }
}
