/*
 * Shows three transient overlays on a root ViewGroup: an icon below the settings menu, a one-line
 * text hint near the top and a two-line text hint above the bottom controls. Public calls queue
 * show and hide messages on a main-looper Handler, and each call first removes any pending copy of
 * the same message so that only the latest request runs. handleMessage swaps the icon image or
 * starts the alpha fades. Each text hint is closed by a delayed auto-close message DELAY_MILLIS
 * after its last request. Views are created on first need, the icon in the constructor, and after
 * destroy the next show call builds them again.
 */
package eco.shift.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import eco.shift.camera.R;
import eco.shift.camera.util.DimensUtil;

/**
 * Every hint view gets RelativeLayout params, so the root passed in is expected to be a
 * RelativeLayout.
 */
public class CameraScreenHint {
    private static final String TAG = "CameraScreenHint";

    /**
     * Icon hint shown near the top of the screen, below the setting menu.
     */
    private static final int MSG_ICON_SHOW = 10001;
    private static final int MSG_ICON_HIDE = 10002;
    /**
     * Text hint shown near the top of the screen, below the setting menu; it closes
     * automatically after a delay.
     */
    private static final int MSG_HINT_TOP_AUTO_CLOSE = 20000;
    private static final int MSG_HINT_TOP_SHOW = 20001;
    private static final int MSG_HINT_TOP_HIDE = 20002;
    /**
     * Text hint shown above the bottom controls; it can be shown, hidden or closed
     * automatically after a delay.
     */
    private static final int MSG_HINT_BOTTOM_AUTO_CLOSE = 30000;
    private static final int MSG_HINT_BOTTOM_SHOW = 30001;
    private static final int MSG_HINT_BOTTOM_HIDE = 30002;

    /**
     * Used as the length, in milliseconds, of every fade, and also as the delay before the top
     * hint is set GONE, so GONE arrives just as its fade-out ends.
     */
    private static final int DURATION = 200;
    /**
     * Auto-close delay, in milliseconds, shared by both text hints.
     */
    private static final int DELAY_MILLIS = 3000;

    private final Activity mContext;
    /**
     * Parent of all three hint views; destroy removes them from it.
     */
    private final ViewGroup mAppRootView;

    private RotateImageView mScreenHintIcon;
    private ObjectAnimator mScreenHintTopAnim;
    private AppCompatTextView mScreenHintTopView;

    /**
     * The bottom hint uses two fixed animators, while the top hint reuses one animator whose
     * values are reset before each run.
     */
    private ObjectAnimator mScreenHintBottomShowAnim;
    private ObjectAnimator mScreenHintBottomHideAnim;
    private AppCompatTextView mScreenHintBottomView;

    public CameraScreenHint(Activity context, ViewGroup rootViewGroup) {
        mContext = context;
        mAppRootView = rootViewGroup;
        initScreenHintIcon();
    }

    /**
     * Tied to the main looper, so the view work happens on the UI thread and runs on a later loop
     * pass than the public call that queued it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_ICON_SHOW: {
                    if (mScreenHintIcon != null) {
                        // obj holds the boxed resource id put there by showCameraScreenIcon.
                        mScreenHintIcon.setImageResource((int) msg.obj);
                    }
                    break;
                }
                case MSG_ICON_HIDE:
                    if (mScreenHintIcon != null) {
                        // Resource 0 clears the image, and the icon view's visibility stays the
                        // same.
                        mScreenHintIcon.setImageResource(0);
                    }
                    break;
                case MSG_HINT_TOP_SHOW:
                    if (mScreenHintTopView != null) {
                        mScreenHintTopView.setVisibility(View.VISIBLE);
                        // The values are reset because hideTopHint leaves the shared animator set
                        // to fade from 1 to 0.
                        mScreenHintTopAnim.setFloatValues(0f, 1f);
                        mScreenHintTopAnim.start();
                    }
                    break;
                case MSG_HINT_TOP_HIDE:
                    if (mScreenHintTopView != null) {
                        mScreenHintTopView.setVisibility(View.GONE);
                    }
                    break;
                case MSG_HINT_TOP_AUTO_CLOSE:
                    hideTopHint();
                    break;
                case MSG_HINT_BOTTOM_AUTO_CLOSE:
                    hideBottomHint();
                    break;
                case MSG_HINT_BOTTOM_SHOW:
                    // Skipping when the hint is already VISIBLE stops the fade from restarting at
                    // alpha 0 while the hint is on screen.
                    if (mScreenHintBottomView != null && mScreenHintBottomView.getVisibility() != View.VISIBLE) {
                        mScreenHintBottomShowAnim.start();
                    }
                    break;
                case MSG_HINT_BOTTOM_HIDE:
                    // The null check covers the animator being cleared by destroy.
                    if (mScreenHintBottomHideAnim != null) {
                        mScreenHintBottomHideAnim.start();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Zero is ignored. Removing the pending show means that two calls, A then B, made before the
     * looper runs apply only B.
     */
    public void showCameraScreenIcon(int resource) {
        if (resource == 0) {
            return;
        }
        if (mScreenHintIcon == null) {
            initScreenHintIcon();
        }
        mHandler.removeMessages(MSG_ICON_SHOW);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ICON_SHOW, resource));
    }

    /**
     * Only clears the image, and only while the icon view is VISIBLE.
     */
    public void hideCameraScreenIcon() {
        if (mScreenHintIcon != null && mScreenHintIcon.getVisibility() == View.VISIBLE) {
            mHandler.removeMessages(MSG_ICON_HIDE);
            mHandler.sendEmptyMessage(MSG_ICON_HIDE);
        }
    }

    /**
     * Applied directly, with no message, so it can run before a queued icon change.
     */
    public void setHintIconVisibility(int visibility) {
        if (mScreenHintIcon != null) {
            mScreenHintIcon.setVisibility(visibility);
        }
    }

    public void setOrientation(int degree, boolean needAnimation) {
        if (mScreenHintIcon != null) {
            mScreenHintIcon.setOrientation(degree, needAnimation);
        }
    }

    /**
     * The text changes at once, but a fade-in is queued only if the view is hidden or fading out.
     * Every call restarts the auto-close timer: calls at 0 s and 2 s start the hide at 5 s.
     */
    public void showTopHint(int strRes) {
        if (strRes == 0) {
            return;
        }
        if (mScreenHintTopView == null) {
            initScreenHintTopView();
        }
        mScreenHintTopView.setText(strRes);
        if (mScreenHintTopView.getVisibility() == View.GONE
            || mScreenHintTopView.getVisibility() == View.INVISIBLE
            || mHandler.hasMessages(MSG_HINT_TOP_HIDE)) {
            // A pending hide would set the view GONE under the new hint.
            mHandler.removeMessages(MSG_HINT_TOP_HIDE);
            if (mScreenHintTopAnim.isRunning()) {
                mScreenHintTopAnim.cancel();
            }
            mHandler.removeMessages(MSG_HINT_TOP_SHOW);
            mHandler.sendEmptyMessage(MSG_HINT_TOP_SHOW);
        }
        mHandler.removeMessages(MSG_HINT_TOP_AUTO_CLOSE);
        mHandler.sendEmptyMessageDelayed(MSG_HINT_TOP_AUTO_CLOSE, DELAY_MILLIS);
    }

    /**
     * The view stays VISIBLE during the fade-out, so a second call within DURATION comes back
     * here. Dropping the old pending hide leaves just one delayed GONE. A hint that is already
     * GONE is left alone.
     */
    public void hideTopHint() {
        if (mScreenHintTopView != null && mScreenHintTopView.getVisibility() == View.VISIBLE) {
            if (mHandler.hasMessages(MSG_HINT_TOP_HIDE)) {
                // A hide is already pending: drop it and stop the running animation.
                mHandler.removeMessages(MSG_HINT_TOP_HIDE);
                if (mScreenHintTopAnim.isRunning()) {
                    mScreenHintTopAnim.cancel();
                }
            }
            mScreenHintTopAnim.setFloatValues(1f, 0f);
            mScreenHintTopAnim.start();
            mHandler.sendEmptyMessageDelayed(MSG_HINT_TOP_HIDE, DURATION);
        }
    }

    /**
     * A null message is ignored; otherwise the text is replaced at once and the fade-in is queued
     * through updateBottomMsg.
     */
    public void showBottomHint(CharSequence hintMsg, boolean autoClose) {
        if (hintMsg == null) {
            return;
        }
        if (mScreenHintBottomView == null) {
            initScreenHintBottomView();
        }
        mScreenHintBottomView.setText(hintMsg);
        updateBottomMsg(autoClose);
    }

    public void showBottomHint(int hintRes, boolean autoClose) {
        if (hintRes == 0) {
            return;
        }
        if (mScreenHintBottomView == null) {
            initScreenHintBottomView();
        }
        mScreenHintBottomView.setText(hintRes);
        updateBottomMsg(autoClose);
    }

    /**
     * Needs the bottom view's animators, which exist only after showBottomHint or hideBottomHint
     * has built the view. With autoClose false, an earlier timer is kept. For example, showing a
     * hint with true at 0 s and then another with false at 1 s still hides the second hint at 3 s.
     */
    public void updateBottomMsg(boolean autoClose) {
        if (autoClose) {
            mHandler.removeMessages(MSG_HINT_BOTTOM_AUTO_CLOSE);
            mHandler.sendEmptyMessageDelayed(MSG_HINT_BOTTOM_AUTO_CLOSE, DELAY_MILLIS);
        }
        if (mHandler.hasMessages(MSG_HINT_BOTTOM_HIDE)) {
            mHandler.removeMessages(MSG_HINT_BOTTOM_HIDE);
        }
        // Cancelling still fires onAnimationEnd, which sets the view GONE. The queued SHOW then
        // finds it not VISIBLE and fades it in from 0.
        if (mScreenHintBottomHideAnim.isRunning()) {
            mScreenHintBottomHideAnim.cancel();
        }
        mHandler.removeMessages(MSG_HINT_BOTTOM_SHOW);
        mHandler.sendEmptyMessage(MSG_HINT_BOTTOM_SHOW);
    }

    /**
     * Builds the view if needed so that the animators below exist. The HIDE message fades the hint
     * out even when it is already GONE; the end listener then just sets GONE again.
     */
    public void hideBottomHint() {
        if (mScreenHintBottomView == null) {
            initScreenHintBottomView();
        }
        if (mHandler.hasMessages(MSG_HINT_BOTTOM_SHOW)) {
            mHandler.removeMessages(MSG_HINT_BOTTOM_SHOW);
        }
        // Its onAnimationStart has already made the view VISIBLE, and the hide animator then runs
        // from alpha 1 to 0.
        if (mScreenHintBottomShowAnim.isRunning()) {
            mScreenHintBottomShowAnim.cancel();
        }
        mHandler.removeMessages(MSG_HINT_BOTTOM_HIDE);
        mHandler.sendEmptyMessage(MSG_HINT_BOTTOM_HIDE);
    }

    /**
     * Pending messages are cleared first so that no queued show or hide reaches a view after
     * removal. The fields are cleared so the lazy init methods rebuild the hints on the next show.
     */
    public void destroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mAppRootView != null) {
            if (mScreenHintIcon != null && mScreenHintIcon.getParent() != null) {
                mAppRootView.removeView(mScreenHintIcon);
                mScreenHintIcon = null;
            }
            if (mScreenHintTopView != null && mScreenHintTopView.getParent() != null) {
                mAppRootView.removeView(mScreenHintTopView);
                mScreenHintTopView = null;
            }
            if (mScreenHintBottomView != null && mScreenHintBottomView.getParent() != null) {
                mAppRootView.removeView(mScreenHintBottomView);
                mScreenHintBottomView = null;
            }
        }
        if (mScreenHintTopAnim != null) {
            mScreenHintTopAnim = null;
        }
        if (mScreenHintBottomShowAnim != null) {
            mScreenHintBottomShowAnim = null;
        }
        if (mScreenHintBottomHideAnim != null) {
            mScreenHintBottomHideAnim = null;
        }
    }

    private void initScreenHintIcon() {
        if (mScreenHintIcon == null) {
            mScreenHintIcon = new RotateImageView(mContext);
            if (mScreenHintIcon.getParent() == null) {
                mAppRootView.addView(mScreenHintIcon);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                Resources res = mContext.getResources();
                // getDimension returns float pixels, and the cast truncates the sum. For example,
                // 16.5 + 48.25 + 24.5 = 89.25 gives a margin of 89 px.
                int topMargin = (int) (res.getDimension(R.dimen.screen_hint_icon_margin_top)
                            + res.getDimension(R.dimen.camera_setting_menu_item_height)
                            + res.getDimension(R.dimen.camera_setting_menu_top));
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.topMargin = topMargin;
                mScreenHintIcon.setLayoutParams(lp);
            }
        }
    }

    private void initScreenHintBottomView() {
        if (mScreenHintBottomView == null) {
            mScreenHintBottomView = new AppCompatTextView(mContext);
            mScreenHintBottomView.setVisibility(View.GONE);
            mScreenHintBottomView.setTextColor(Color.WHITE);
            mScreenHintBottomView.setAllCaps(false);
            // The padding is in raw pixels, while the text size below is given in dp.
            mScreenHintBottomView.setPadding(32, 18, 32, 18);
            mScreenHintBottomView.setGravity(Gravity.CENTER);
            mScreenHintBottomView.setMaxLines(2);
            Drawable background = ResourcesCompat.getDrawable(
                    mContext.getResources(), R.drawable.hint_bottom_view_bg, null);
            mScreenHintBottomView.setBackground(background);
            mScreenHintBottomView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mScreenHintBottomShowAnim = ObjectAnimator.ofFloat(
                    mScreenHintBottomView, "alpha", 0f, 1f);
            mScreenHintBottomShowAnim.setDuration(DURATION);
            // The view becomes VISIBLE when the fade starts, so the fade-in is seen from alpha 0.
            mScreenHintBottomShowAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mScreenHintBottomView.setVisibility(View.VISIBLE);
                }
            });

            mScreenHintBottomHideAnim = ObjectAnimator.ofFloat(
                    mScreenHintBottomView, "alpha", 1f, 0f);
            mScreenHintBottomHideAnim.setDuration(DURATION);
            mScreenHintBottomHideAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mScreenHintBottomView != null) {
                        mScreenHintBottomView.setVisibility(View.GONE);
                    }
                }
            });
            if (mScreenHintBottomView.getParent() == null) {
                mAppRootView.addView(mScreenHintBottomView);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                int marginBottom = mContext.getResources().
                        getDimensionPixelSize(R.dimen.hint_margin_bottom);
                // The first two terms match the height BottomBar gives its bar, so the hint sits
                // marginBottom above it. For example, 48 + 200 + 24 gives 272 px.
                lp.bottomMargin = DimensUtil.getNavigationBarHeight()
                        + DimensUtil.getBottomControlHeight() + marginBottom;
                mScreenHintBottomView.setLayoutParams(lp);
            }
        }
    }

    private void initScreenHintTopView() {
        if (mScreenHintTopView == null) {
             mScreenHintTopView = new AppCompatTextView(mContext);
             mScreenHintTopView.setVisibility(View.GONE);
             mScreenHintTopView.setTextColor(Color.WHITE);
             mScreenHintTopView.setAllCaps(false);
             mScreenHintTopView.setPadding(68, 34, 68, 34);
             mScreenHintTopView.setGravity(Gravity.CENTER);
             mScreenHintTopView.setMaxLines(1);
             Drawable background = ResourcesCompat.getDrawable(
                     mContext.getResources(), R.drawable.hint_top_view_bg, null);
             mScreenHintTopView.setBackground(background);
             mScreenHintTopView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
             // The initial values 0 to 1 are overwritten before every show and hide.
             mScreenHintTopAnim = ObjectAnimator.ofFloat(mScreenHintTopView, "alpha", 0f, 1f);
             mScreenHintTopAnim.setDuration(DURATION);
             if (mScreenHintTopView.getParent() == null) {
                 mAppRootView.addView(mScreenHintTopView);
                 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                         RelativeLayout.LayoutParams.WRAP_CONTENT,
                         RelativeLayout.LayoutParams.WRAP_CONTENT);

                 lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                 lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                 int marginTop = mContext.getResources().
                         getDimensionPixelSize(R.dimen.hint_margin_top);
                 // Places the hint hint_margin_top pixels below the settings menu height given by
                 // DimensUtil.
                 lp.topMargin = DimensUtil.getSettingMenuHeight() + marginTop;
                 mScreenHintTopView.setLayoutParams(lp);
             }
        }
    }
}
