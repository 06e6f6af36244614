package eco.shift.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import eco.shift.camera.R;

/**
 * The shutter. A tap is a click; holding it past the long-press timeout is a long press (burst),
 * and lifting the finger after that reports the release instead of a click. Its icon follows the
 * shutter state, and a ring around it shows the progress of long captures.
 */
public class ShutterButton extends ImageView {
    private static final String TAG = "ShutterButton";

    /**
     * States set by CameraAppUI and the modules: photo, countdown running (a tap cancels it),
     * video ready, and recording or panorama running (a tap stops it).
     */
    public static final int STATE_PHOTO = 0;
    public static final int STATE_COUNTING_DOWN = 1;
    public static final int STATE_VIDEO = 2;
    public static final int STATE_RECORDING = 3;

    /**
     * Progress types of startShutterAnim: 0 fills the ring once over the duration (exposure,
     * recording); 1 spins an arc while the work goes on (processing, panorama sweep).
     */
    public static final int ANIM_TYPE_PROGRESS = 0;
    public static final int ANIM_TYPE_SPIN = 1;
    /**
     * The spinning arc moves one step of 6 degrees per duration, one turn per 60 steps.
     */
    private static final int SPIN_STEPS = 60;
    private static final float SPIN_SWEEP = 90f;
    private static final float RING_WIDTH_RATIO = 0.06f;

    public interface OnShutterButtonListener {
        void onShutterButtonClick();

        void onShutterButtonLongPressed();

        void onShutterButtonLongPressedReleased();
    }

    private OnShutterButtonListener mListener;
    private int mShutterBottomState = STATE_PHOTO;
    private boolean mLongPressed = false;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingRect = new RectF();
    private ValueAnimator mShutterAnimator;
    private int mAnimType = ANIM_TYPE_PROGRESS;
    private float mAnimValue = 0f;

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mRingPaint.setColor(Color.WHITE);
        setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onShutterButtonClick();
            }
        });
        setOnLongClickListener(v -> {
            mLongPressed = true;
            if (mListener != null) {
                mListener.onShutterButtonLongPressed();
            }
            return true;
        });
        updateShutterIcon();
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    /**
     * A consumed long press suppresses the click, so the finger lifted after it only reports the
     * release (also when the gesture is cancelled).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mLongPressed = false;
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mLongPressed) {
            mLongPressed = false;
            if (mListener != null) {
                mListener.onShutterButtonLongPressedReleased();
            }
        }
        return handled;
    }

    public void setOrientation(int degree, boolean animation) {
        RotateImageView.rotate(this, degree, animation);
    }

    public int getShutterBottomState() {
        return mShutterBottomState;
    }

    public void setShutterBottomState(int state) {
        mShutterBottomState = state;
        updateShutterIcon();
    }

    private void updateShutterIcon() {
        switch (mShutterBottomState) {
            case STATE_COUNTING_DOWN:
                setImageResource(R.drawable.ic_shutter_cancel);
                break;
            case STATE_VIDEO:
                setImageResource(R.drawable.ic_video_button_normal);
                break;
            case STATE_RECORDING:
                setImageResource(R.drawable.ic_shot_video);
                break;
            case STATE_PHOTO:
            default:
                setImageResource(R.drawable.ic_shutter_button);
                break;
        }
        setContentDescription(getResources().getString(R.string.accessibility_shutter_button));
    }

    /**
     * type 0 fills the ring over duration ms; type 1 spins an arc one 6 degree step per duration
     * ms. hold keeps the animation after it ends (a full ring, or the spin repeating) until
     * stopShutterAnim; without it the ring goes away at the end.
     */
    public void startShutterAnim(int type, long duration, boolean hold) {
        stopShutterAnim();
        mAnimType = type;
        mShutterAnimator = ValueAnimator.ofFloat(0f, 360f);
        if (type == ANIM_TYPE_SPIN) {
            mShutterAnimator.setDuration(duration * SPIN_STEPS);
            if (hold) {
                mShutterAnimator.setRepeatCount(ValueAnimator.INFINITE);
            }
        } else {
            mShutterAnimator.setDuration(duration);
        }
        mShutterAnimator.setInterpolator(new LinearInterpolator());
        mShutterAnimator.addUpdateListener(animation -> {
            mAnimValue = (float) animation.getAnimatedValue();
            invalidate();
        });
        mShutterAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled && !hold) {
                    mShutterAnimator = null;
                    invalidate();
                }
            }
        });
        mShutterAnimator.start();
    }

    public void pauseShutterAnim() {
        if (mShutterAnimator != null) {
            mShutterAnimator.pause();
        }
    }

    public void resumeShutterAnim() {
        if (mShutterAnimator != null) {
            mShutterAnimator.resume();
        }
    }

    public void stopShutterAnim() {
        if (mShutterAnimator != null) {
            ValueAnimator animator = mShutterAnimator;
            mShutterAnimator = null;
            animator.cancel();
        }
        mAnimValue = 0f;
        invalidate();
    }

    /**
     * With the front screen flash the bottom bar turns white, so the ring takes bg. The icon of
     * each state keeps its own colours.
     */
    public void setBottomColor(int color, int bg) {
        mRingPaint.setColor(bg);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShutterAnimator == null) {
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        float stroke = size * RING_WIDTH_RATIO;
        mRingPaint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        mRingRect.set(left, top, left + size - stroke, top + size - stroke);
        if (mAnimType == ANIM_TYPE_SPIN) {
            canvas.drawArc(mRingRect, mAnimValue - 90f, SPIN_SWEEP, false, mRingPaint);
        } else {
            canvas.drawArc(mRingRect, -90f, mAnimValue, false, mRingPaint);
        }
    }
}
