package eco.shift.camera.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import eco.shift.camera.R;
import eco.shift.camera.debug.Log;

import java.util.Locale;

/**
 * The self-timer: shows the seconds left in the middle of the screen and ticks the listener once
 * a second until the capture is due.
 */
public class CountDownView extends FrameLayout {
    private static final String TAG = "CountDownView";
    private static final long ONE_SECOND = 1000L;
    private static final float NUMBER_TEXT_SIZE_SP = 120f;
    /**
     * Each new number starts this large and shrinks to its size within the second.
     */
    private static final float NUMBER_START_SCALE = 1.5f;
    private static final int NUMBER_ANIM_DURATION = 300;

    public interface OnCountDownStatusListener {
        /**
         * Called with the seconds left, first with the starting value, then once a second down
         * to 1.
         */
        void onRemainingSecondsChanged(int remainSeconds);

        void onCountDownFinished();
    }

    private final TextView mRemainingSecondsView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnCountDownStatusListener mListener;
    private int mRemainingSeconds = 0;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            remainingSecondsChanged(mRemainingSeconds - 1);
        }
    };

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRemainingSecondsView = new TextView(context);
        mRemainingSecondsView.setId(R.id.remaining_seconds);
        mRemainingSecondsView.setTextColor(Color.WHITE);
        mRemainingSecondsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, NUMBER_TEXT_SIZE_SP);
        mRemainingSecondsView.setGravity(Gravity.CENTER);
        addView(mRemainingSecondsView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    public void setCountDownStatusListener(OnCountDownStatusListener listener) {
        mListener = listener;
    }

    public boolean isCountingDown() {
        return mRemainingSeconds > 0;
    }

    public void setOrientation(int orientation) {
        RotateImageView.rotate(mRemainingSecondsView, orientation, true);
    }

    /**
     * A countdown already running is replaced. sec 0 or less finishes at once.
     */
    public void startCountDown(int sec) {
        Log.d(TAG, "startCountDown " + sec);
        mHandler.removeCallbacks(mTick);
        if (sec <= 0) {
            remainingSecondsChanged(0);
            return;
        }
        setVisibility(VISIBLE);
        remainingSecondsChanged(sec);
    }

    /**
     * Stops without reporting the end, so nothing is captured.
     */
    public void cancelCountDown() {
        Log.d(TAG, "cancelCountDown at " + mRemainingSeconds);
        mHandler.removeCallbacks(mTick);
        mRemainingSeconds = 0;
        setVisibility(GONE);
    }

    private void remainingSecondsChanged(int newVal) {
        mRemainingSeconds = newVal;
        if (newVal <= 0) {
            setVisibility(GONE);
            if (mListener != null) {
                mListener.onCountDownFinished();
            }
            return;
        }
        mRemainingSecondsView.setText(String.format(Locale.getDefault(), "%d", newVal));
        mRemainingSecondsView.setScaleX(NUMBER_START_SCALE);
        mRemainingSecondsView.setScaleY(NUMBER_START_SCALE);
        mRemainingSecondsView.animate().scaleX(1f).scaleY(1f)
                .setDuration(NUMBER_ANIM_DURATION).start();
        if (mListener != null) {
            mListener.onRemainingSecondsChanged(newVal);
        }
        mHandler.postDelayed(mTick, ONE_SECOND);
    }
}
