/*
 * Supplies animation helpers for the camera UI: an integer fade that is returned unstarted, alpha
 * scaling of a Paint together with its shadow color, and a two-phase selfie screen flash. The
 * flash starts a 0-to-1 float animator that reports on-phase progress to a listener and returns a
 * closeable. Calling close() on it starts a second 0-to-1 animator that reports off-phase progress
 * and then calls onSelfieFlashOffEnd. Both phases share one listener and the same 700 ms duration,
 * and the off phase runs only when the returned closeable is closed.
 */
package eco.shift.camera.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Paint;

public class AnimUtils {

    /**
     * Receives flash progress as the animated fraction from 0 to 1 for each phase;
     * onSelfieFlashOffEnd is reached only from the off-phase animator's end callback.
     */
    public interface OnSelfieFlashUpdatedListener {
        void onSelfieFlashOnUpdated(ValueAnimator animator, float progress);

        void onSelfieFlashOffUpdated(ValueAnimator animator, float progress);

        void onSelfieFlashOffEnd();
    }

    /**
     * Duration in milliseconds of each flash phase; the on and off animators both use it.
     */
    public static final int INTERVAL_SELFIE_SCREEN_FLASH = 700;

    /**
     * Returns an unstarted animator from 255 to 0 that waits 3000 ms and then runs 1000 ms, so the
     * fade ends 4 s after start(); the caller attaches its own update listener and starts it.
     */
    public static ValueAnimator get3SecondFadeOutIntegerAnim() {
        ValueAnimator anim = ValueAnimator.ofInt(255, 0);
        anim.setDuration(1000L);
        anim.setStartDelay(3000L);

        return anim;
    }

    /**
     * Sets the paint alpha and scales the alpha of color by alpha/255 for the shadow; for example,
     * alpha 128 with an opaque color gives a shadow alpha of round(255 * 128/255) = 128.
     */
    public static void setAnimAlphaForPaintWithShadow(Paint paint, int color, int alpha) {
        paint.setAlpha(alpha);
        float ratio = alpha / 255.0f;
        int shadowColor = adjustAlpha(color, ratio);
        // Radius and offsets are read back because setShadowLayer replaces all four values, so
        // only the shadow color changes.
        float radius = paint.getShadowLayerRadius();
        float dx = paint.getShadowLayerDx();
        float dy = paint.getShadowLayerDy();
        paint.setShadowLayer(radius, dx, dy, shadowColor);
    }

    private static int adjustAlpha(int origColor, float ratio) {
        int alpha = Color.alpha(origColor);
        // Only the alpha channel is scaled and rounded; red, green and blue pass through
        // unchanged.
        int newAlpha = Math.round(alpha * ratio);
        int r = Color.red(origColor);
        int g = Color.green(origColor);
        int b = Color.blue(origColor);
        return Color.argb(newAlpha, r, g, b);
    }

    public static SafeCloseable setSelfieScreenFlashAnim(final OnSelfieFlashUpdatedListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(INTERVAL_SELFIE_SCREEN_FLASH);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = (float) animation.getAnimatedValue();
                listener.onSelfieFlashOnUpdated(animation, ratio);
            }
        });
        animator.start();

        // close() does not cancel the on-phase animator, so closing within 700 ms lets both phases
        // report progress at the same time.
        return getSelfieScreenFlashCloseable(listener);
    }

    public static SafeCloseable getSelfieScreenFlashCloseable(final OnSelfieFlashUpdatedListener listener) {
        return new SafeCloseable() {
            @Override
            public void close() {
                // flash off
                ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(INTERVAL_SELFIE_SCREEN_FLASH);
                // Each call to close() builds and starts a new off-phase animator.
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float ratio = (float) animation.getAnimatedValue();
                        listener.onSelfieFlashOffUpdated(animation, ratio);
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listener.onSelfieFlashOffEnd();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();
            }
        };
    }
}
