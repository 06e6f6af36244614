/*
 * Flashes white over the preview when a picture is taken. startFlashAnimation sets the paint to a
 * peak alpha, shows the view and runs a ValueAnimator from that peak down to zero. Each frame sets
 * the paint alpha and invalidates, so onDraw fills the view with the fading white. When the
 * animator ends, the view is hidden again.
 */
package eco.shift.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The flash over the preview when a picture is taken: the view lights up white and fades out.
 */
public class CaptureAnimationOverlay extends View {
    /**
     * The short flash (burst, quick shots) is dimmer and quicker than the normal one.
     */
    private static final float SHORT_FLASH_MAX_ALPHA = 0.6f;
    private static final long SHORT_FLASH_DURATION_MS = 100L;
    private static final float FLASH_MAX_ALPHA = 0.85f;
    private static final long FLASH_DURATION_MS = 300L;

    private final Paint mPaint = new Paint();
    private ValueAnimator mFlashAnimator;

    public CaptureAnimationOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        // Hidden until a flash, so the preview is not covered.
        setVisibility(INVISIBLE);
    }

    /**
     * A flash still running is restarted.
     */
    public void startFlashAnimation(boolean shortFlash) {
        // Cancelling runs the old animator's end listener, which hides the view; the
        // setVisibility(VISIBLE) below comes after, so the new flash still shows.
        if (mFlashAnimator != null && mFlashAnimator.isRunning()) {
            mFlashAnimator.cancel();
        }
        float maxAlpha = shortFlash ? SHORT_FLASH_MAX_ALPHA : FLASH_MAX_ALPHA;
        mFlashAnimator = ValueAnimator.ofFloat(maxAlpha, 0f);
        mFlashAnimator.setDuration(shortFlash ? SHORT_FLASH_DURATION_MS : FLASH_DURATION_MS);
        mFlashAnimator.addUpdateListener(animation -> {
            // Fraction to 0..255, e.g. 0.85 gives (int) 216.75 = 216, 0.6 gives 153.
            mPaint.setAlpha((int) (255 * (float) animation.getAnimatedValue()));
            invalidate();
        });
        mFlashAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(INVISIBLE);
            }
        });
        mPaint.setAlpha((int) (255 * maxAlpha));
        setVisibility(VISIBLE);
        mFlashAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawPaint fills the whole canvas with the current alpha.
        canvas.drawPaint(mPaint);
    }
}
