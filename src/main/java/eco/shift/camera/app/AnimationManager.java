package eco.shift.camera.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Builds the UI's move animations and keeps the ones it built, so they can all be cancelled.
 */
public class AnimationManager {
    // Weak, so animators their owners dropped do not pile up here.
    private static final Set<Animator> sAnimators =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Returns the animator unstarted: callers keep it and start it when needed.
     */
    public static Animator createMoveToAnimator(View view, Point from, Point to, int duration,
                                               AnimatorListenerAdapter listener) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.X, from.x, to.x),
                ObjectAnimator.ofFloat(view, View.Y, from.y, to.y));
        set.setDuration(duration);
        if (listener != null) {
            set.addListener(listener);
        }
        synchronized (sAnimators) {
            sAnimators.add(set);
        }
        return set;
    }

    public void cancelAnimations() {
        synchronized (sAnimators) {
            for (Animator animator : sAnimators) {
                if (animator.isRunning()) {
                    animator.cancel();
                }
            }
        }
    }
}
