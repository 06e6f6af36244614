/*
 * Draws the tap-to-focus indicator over the camera preview and turns touch gestures into focus and
 * exposure point changes. setFocusLocation places both rings at the tap point. showStart restarts
 * a 300 ms animation that shrinks and fades in the focus ring. showSuccess and showFail recolor
 * the rings, and clear hides everything and resets the shared flags. Once focus has succeeded and
 * the OnFocusChangeListener enables AE/AF separation, onDown picks the ring under the finger,
 * onScroll drags it and reports the exposure point live, and onFling reports the final focus
 * point. onDraw rebuilds both rings' bounds from the stored centers and animated radii on each
 * frame.
 */
package eco.shift.camera.ui.focus;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import eco.shift.camera.R;
import eco.shift.camera.debug.Log;

public class FocusIndicatorView extends View {
    private static final String TAG = "FocusIndicatorView";

    private FocusDrawable mFocusDrawable;
    private EvoSlider mEvoSlider;

    /**
     * Focus ring center in view pixels; set to the tap point and moved afterwards only by a focus
     * ring drag.
     */
    private float mFocusX, mFocusY;
    /**
     * Metering circle center; set to the tap point together with the focus center, then moved on
     * its own by an exposure drag.
     */
    private float mMeteringX, mMeteringY;
    private Rect mFocusArea;
    /**
     * Half-sides of the square bounds built in onDraw; the animator sets the focus one and sets
     * the metering one to half of it, so after the animation the metering circle is half the inner
     * ring size.
     */
    private int mFocusBoundRadius;
    private int mMeteringBoundRadius;
    private int mFocusIndicatorSize;
    private int mFocusOuterRingSize;
    private int mMeteringIndicatorSize;
    private int mMeteringOuterRingSize;

    /**
     * Alpha for the focus ring only; the animator drives it from 0 up to 255.
     */
    private int mFocusDrawableAlpha = 255;

    private ValueAnimator mFocusAnimation;

    private boolean mShowManualExposure = false;

    /**
     * Set by showSuccess and cleared by showStart and showFail; onDown lets a ring be grabbed only
     * while it is true.
     */
    private boolean mFocusSuccess = false;
    /**
     * Which ring the current gesture grabbed; both are reset on each onDown, and onDown never
     * leaves both true.
     */
    private boolean enableAeMoving = false;
    private boolean enableAfMoving = false;

    /**
     * Whether the host may treat swipes as its own gestures; dragging a ring clears it, and only
     * clear or showStart set it back.
     */
    private boolean mSwipeEnable = true;
    private OnFocusChangeListener onFocusChangeListener;
    /**
     * Limits for dragged positions; while null, getValueInPreviewTouchArea returns coordinates
     * unchanged.
     */
    private Rect mPreviewTouchArea;
    private Rect mMeteringArea;
    private FocusPointDrawable mFocusPointDrawable;

    public FocusIndicatorView(Context context) {
        super(context);
        initialize(context);
    }

    public FocusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        mFocusArea = new Rect();
        mMeteringArea = new Rect();

        mFocusAnimation = new ValueAnimator();

        mFocusDrawable = new FocusDrawable(context);
        mFocusPointDrawable = new FocusPointDrawable(context);
        mEvoSlider = new EvoSlider(context);

        mFocusIndicatorSize = getResources().getDimensionPixelSize(R.dimen.focus_inner_ring_size);
        mFocusOuterRingSize = getResources().getDimensionPixelSize(R.dimen.focus_outer_ring_size);

        mMeteringIndicatorSize = getResources().getDimensionPixelSize(R.dimen.metering_inner_ring_size);
        mMeteringOuterRingSize = getResources().getDimensionPixelSize(R.dimen.metering_outer_ring_size);
        mFocusBoundRadius = mFocusIndicatorSize;
        mMeteringBoundRadius = mMeteringIndicatorSize;

        // Runs from the outer ring size down to the inner one, so each start shows the ring
        // contracting onto the tap point.
        mFocusAnimation.setIntValues(mFocusOuterRingSize, mFocusIndicatorSize);
        mFocusAnimation.setDuration(300);
        mFocusAnimation.addUpdateListener(animation -> {
            mFocusBoundRadius = (int) animation.getAnimatedValue();
            // Fade example with outer 120 and inner 80: at radius 100 the alpha is
            // (100-120)*255/(80-120) = 127, at 120 it is 0 and at 80 it is 255.
            mMeteringBoundRadius = (int) animation.getAnimatedValue() / 2;

            // Fade the focus ring in as it shrinks from the outer ring size to the inner one
            mFocusDrawableAlpha = (mFocusBoundRadius - mFocusOuterRingSize) * 255 / (mFocusIndicatorSize - mFocusOuterRingSize);

            invalidate();
        });
    }

    public void setEvoChangedListener(EvoSlider.EvoChangedListener listener) {
        if (mEvoSlider != null) {
            mEvoSlider.setEvoChangedListener(listener);
        }
    }

    public void showStart() {
        // clear hides the view and resets the slider, swipe flag, lock flag and manual exposure,
        // so each cycle starts from the same state before the view is shown again.
        clear();
        setVisibility(View.VISIBLE);
        mFocusDrawable.showStart();
        mFocusPointDrawable.showStart();
        mEvoSlider.resetSlider();
        // Cancelling first lets a new tap restart the shrink from the outer ring size instead of
        // continuing a half-finished run.
        if (mFocusAnimation != null && mFocusAnimation.isRunning()) {
            mFocusAnimation.cancel();
        }
        Log.d(TAG,"showStart: isSwipeEnable");
        mSwipeEnable = true;
        mFocusAnimation.start();
        // Until showSuccess, onDown consumes touches without grabbing either ring.
        mFocusSuccess = false;
        invalidate();
    }

    public void showSuccess(boolean timeout) {
        mFocusDrawable.showSuccess();
        mFocusPointDrawable.showSuccess();
        mEvoSlider.resetSlider();
        mFocusSuccess = true;
        invalidate();
    }

    public void showFail(boolean timeout) {
        mFocusDrawable.showFail();
        mFocusPointDrawable.showFail();
        mFocusSuccess = false;
        invalidate();
    }

    public void clear() {
        setVisibility(View.GONE);
        mEvoSlider.resetSlider();
        mSwipeEnable = true;
        setLockFlag(FocusDrawable.FLAG_NONE);
        showManualExposure(false);
        invalidate();
    }

    public void setFocusLocation(float x, float y) {
        mFocusX = x;
        mFocusY = y;
        mMeteringX = x;
        mMeteringY = y;
        // Needs the listener to be set; passes whether AE/AF separation is on to the focus ring's
        // center-cross mode.
        mFocusDrawable.setCenterCrossMode(onFocusChangeListener.enableAeAfSeparate());
        mEvoSlider.setFocusLocation(x, y);
        // The slider's preview rect comes from the view's current size, so before layout it is a
        // zero-size rect.
        mEvoSlider.setPreviewRect(new RectF(0, 0, getWidth(), getHeight()));
    }

    public void showManualExposure(boolean show) {
        mShowManualExposure = show;
        invalidate();
    }

    public void setLockFlag(int flag) {
        if (mFocusDrawable != null) {
            mFocusDrawable.setLockFlag(flag);
        }
    }

    public boolean onDown(MotionEvent e) {
        Log.d(TAG, "onDown: e1x:" + e.getX()+" e1y:"+e.getY());
        enableAfMoving = false;
        enableAeMoving = false;
        // Before focus succeeds the touch is consumed, but neither ring can be grabbed.
        if (!mFocusSuccess) {
            return true;
        }
        if (onFocusChangeListener.enableAeAfSeparate() && getVisibility() == View.VISIBLE) {
            // Inside and outside are separate tests; a point matching neither leaves
            // enableAfMoving at the false set above.
            if (mFocusDrawable.inFocusArea(e.getX(), e.getY())) {
                enableAfMoving = true;
            } else if (mFocusDrawable.outFocusArea(e.getX(), e.getY())) {
                enableAfMoving = false;
            }

            // Checked after the focus ring, so a touch on the metering circle wins and clears the
            // focus grab, keeping at most one ring moving.
            if (mFocusPointDrawable.inMeteringArea(e.getX(), e.getY())) {
                enableAeMoving = true;
                enableAfMoving = false;
            } else if (mFocusPointDrawable.outMeteringArea(e.getX(), e.getY())) {
                enableAeMoving = false;
            }

            if (onFocusChangeListener != null) {
                // Host swipes stay allowed only when no ring was grabbed and no earlier drag in
                // this cycle cleared mSwipeEnable.
                onFocusChangeListener.setSwipeEnabled(!enableAeMoving && !enableAfMoving && mSwipeEnable);
            }
            return true;
        }
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Manual exposure takes priority: scroll distances go to the slider and no ring moves.
        if (mShowManualExposure) {
            mEvoSlider.onScroll(distanceX, distanceY);
            invalidate();
            return true;
        }

        if (onFocusChangeListener.enableAeAfSeparate() && getVisibility() == View.VISIBLE) {
            if (enableAeMoving || enableAfMoving) {
                mSwipeEnable = false;
                // Uses the absolute position of e2 rather than the scroll distances, so the ring
                // centers on the finger.
                float x = getValueInPreviewTouchArea(e2.getX(), true);
                float y = getValueInPreviewTouchArea(e2.getY(), false);
                if (enableAfMoving) {
                    mFocusX = x;
                    mFocusY = y;
                }
                if (enableAeMoving) {
                    mMeteringX = x;
                    mMeteringY = y;
                    if (onFocusChangeListener != null) {
                        // The exposure point is reported on every scroll step, while the focus
                        // point is reported only by onFling.
                        onFocusChangeListener.setAePoint((int) x, (int) y);
                    }
                }
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps only when a preview touch area is set: x to the range 0 to view width, and y to at
     * least 0 and at most the area's bottom minus the radius of the ring being dragged. For
     * example, bottom 1600 with focus radius 80 turns y 1580 into 1520, keeping the ring inside
     * the area.
     */
    private float getValueInPreviewTouchArea(float value, boolean horizontal) {
        if (mPreviewTouchArea != null) {
            android.util.Log.d(TAG, "getValueInPreviewTouchArea: left:" + mPreviewTouchArea.left + " right:" + mPreviewTouchArea.right + " top:" + mPreviewTouchArea.top + " bottom:" + mPreviewTouchArea.bottom);
            if (horizontal) {
                if (value < 0) {
                    return 0;
                } else if (value > getWidth()) {
                    return getWidth();
                }
            } else {
                if (value < 0) {
                    return 0;
                } else if (enableAfMoving && value > mPreviewTouchArea.bottom - mFocusBoundRadius) {
                    return mPreviewTouchArea.bottom - mFocusBoundRadius;
                } else if (enableAeMoving && value > mPreviewTouchArea.bottom - mMeteringBoundRadius) {
                    return mPreviewTouchArea.bottom - mMeteringBoundRadius;
                }
            }
        }
        return value;
    }


    public boolean onFling(MotionEvent e2) {
        Log.d(TAG, "onFling: e2x:" + e2.getX()+" e2y:"+e2.getY());
        // Needs the listener; reports the focus point where the fling's last event lands, clamped
        // the same way as scroll positions.
        if (onFocusChangeListener.enableAeAfSeparate() && getVisibility() == View.VISIBLE) {
            if (enableAfMoving) {
                if (onFocusChangeListener != null)
                    onFocusChangeListener.setAfPoint((int) getValueInPreviewTouchArea(e2.getX(), true),
                            (int) getValueInPreviewTouchArea(e2.getY(), false));
            }
            // Consumes the fling in separate mode even when no focus ring drag is active.
            return true;
        }
        return false;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (getVisibility() == View.VISIBLE) {

            // The metering circle is drawn first so the focus ring paints over it, and it is
            // hidden during a long press.
            if (onFocusChangeListener.enableAeAfSeparate() && !mFocusDrawable.isLongPress()) {
                // A square of side twice the radius around the stored center; the center is
                // truncated to int before the radius is applied.
                mMeteringArea.set((int) mMeteringX - mMeteringBoundRadius,
                        (int) mMeteringY - mMeteringBoundRadius,
                        (int) mMeteringX + mMeteringBoundRadius,
                        (int) mMeteringY + mMeteringBoundRadius);
                mFocusPointDrawable.setBounds(mMeteringArea);
                mFocusPointDrawable.draw(canvas);
            }

            mFocusArea.set((int) mFocusX - mFocusBoundRadius,
                    (int) mFocusY - mFocusBoundRadius,
                    (int) mFocusX + mFocusBoundRadius,
                    (int) mFocusY + mFocusBoundRadius);
            mFocusDrawable.setBounds(mFocusArea);
            // Only the focus ring gets the fade alpha; the metering circle is drawn without it.
            mFocusDrawable.setAlpha(mFocusDrawableAlpha);
            mFocusDrawable.draw(canvas);
            // The slider is drawn last so it sits above both rings.
            if (mShowManualExposure) {
                mEvoSlider.draw(canvas);
            }
        }
    }

    public void setOrientation(int orientation) {
        mEvoSlider.onOrientationChanged(orientation);
        mFocusDrawable.onOrientationChanged(orientation);
        mFocusPointDrawable.onOrientationChanged(orientation);
        invalidate();
    }

    public void setLongPress(boolean longPress) {
        if (mFocusDrawable != null) mFocusDrawable.setLongPress(longPress);
        invalidate();
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        this.onFocusChangeListener = listener;
    }

    public void setCountingDown(boolean countingDown) {
        if (mFocusDrawable != null) mFocusDrawable.setCountingDown(countingDown);
    }

    /**
     * enableAeAfSeparate is queried on every gesture and draw, so it decides whether the rings can
     * be dragged at all.
     */
    public interface OnFocusChangeListener {
        void setAfPoint(int x, int y);

        void setAePoint(int x, int y);

        boolean enableAeAfSeparate();

        void setSwipeEnabled(boolean swipeEnable);

    }

    public void setPreviewTouchArea(Rect rect) {
        mPreviewTouchArea = rect;
    }

    public boolean isSwipeEnable() {
        return mSwipeEnable;
    }
}
