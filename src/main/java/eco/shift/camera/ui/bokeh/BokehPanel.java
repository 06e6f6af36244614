/*
 * Builds and drives the bokeh-mode overlay. A blur-level icon, when tapped, slides and scales onto
 * a label slot and then reveals a 0 to 75 seek bar with its label and its min, max and current
 * value texts. The constructor inflates the layout into the module layout and sets the collapsed
 * state. showBlurLevel runs the show animator and showDefault runs the hide animator; each cancels
 * the other after removing its listeners, so a stale end callback cannot fire. mCurrentViewType,
 * mCurrentViewRect and mTargetViewRect are shared by both per-frame callbacks, and seek bar moves
 * are saved under the blur-level settings key and mirrored in the icon.
 */
package eco.shift.camera.ui.bokeh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import eco.shift.camera.R;
import eco.shift.camera.debug.Log;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.util.DimensUtil;

/**
 * Registered as its own seek bar's change listener in the constructor; touch tracking start and
 * stop are ignored.
 */
public class BokehPanel implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "BokehPanel";
    private static final int ANIMATION_DURATION = 500;

    /**
     * Upper end of the seek bar range and the text shown as the maximum; MIN is the lower end and
     * the starting blur level.
     */
    private static final int MAX_BLUR_LEVEL = 75;

    private static final int MIN = 0;
    private SettingsManager mSettingsManager;
    private View baseLayout;

    private View mLabelPositionView;

    private ImageView mBlurLevelView;

    private AppCompatSeekBar mProgressSeekBar;
    private TextView mBokehLabelText;
    private TextView mMinValueText;
    private TextView mMaxValueText;
    private TextView mCurrentValueText;

    private static final String BLUR_LEVEL_LABEL = "Blur";

    private static final String BLUR_SHAPE_LABEL = "Shape";
    private static final String COARSE_LEVEL_LABEL = "Coarse";

    private ValueAnimator mShowAnimator;
    private ValueAnimator mHideAnimator;

    private RectF mLabelRect;
    private RectF mBlurLevelRect;
    private RectF mBlurShapeRect;

    private RectF mCoarseLevelRect;

    /**
     * Which control is expanded, with null meaning collapsed. showDefault uses it to choose
     * between animating back and resetting at once, and the frame callbacks use it to pick the
     * view to move.
     */
    private String mCurrentViewType;

    /**
     * Cached blur level, refreshed from settings by setImageResource and used as the seek bar's
     * starting progress.
     */
    private int blurLevel = MIN;

    /**
     * Start and end bounds of the expand animation, in the icon's and label's layout coordinates.
     */
    private RectF mCurrentViewRect;
    private RectF mTargetViewRect;


    public BokehPanel(Activity activity, SettingsManager settingsManager) {
        Log.d(TAG, "BokehPanel, Init E");
        mSettingsManager = settingsManager;

        FrameLayout moduleLayout = activity.findViewById(R.id.module_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) moduleLayout.getLayoutParams();
        // Keeps the module layout's bottom edge above the navigation bar height and bottom control
        // height combined.
        params.bottomMargin = DimensUtil.getNavigationBarHeight() + DimensUtil.getBottomControlHeight();
        moduleLayout.setLayoutParams(params);
        baseLayout = View.inflate(activity, R.layout.bokeh_mode_layout, null);

        mBlurLevelView = baseLayout.findViewById(R.id.bokeh_blur_level_image);
        mBlurLevelView.setOnClickListener(this::showBlurLevel);

        mLabelPositionView = baseLayout.findViewById(R.id.bokeh_label_image);

        mProgressSeekBar = baseLayout.findViewById(R.id.bokeh_seekbar);
        mProgressSeekBar.setOnSeekBarChangeListener(this);

        mBokehLabelText = baseLayout.findViewById(R.id.bokeh_label_text);
        mMinValueText = baseLayout.findViewById(R.id.bokeh_min_value_text);
        mMaxValueText = baseLayout.findViewById(R.id.bokeh_max_value_text);
        mCurrentValueText = baseLayout.findViewById(R.id.bokeh_current_value_text);

        moduleLayout.addView(baseLayout);

        // Runs while mCurrentViewType is still null, so only the immediate branch executes; that
        // branch never touches the animators, which are created only below.
        showDefault(null);

        mShowAnimator = ValueAnimator.ofFloat(0, 1f);
        mShowAnimator.setDuration(ANIMATION_DURATION);
        mShowAnimator.addUpdateListener(animation -> showSeekBar((float) animation.getAnimatedValue()));
        mShowAnimator.cancel();

        mHideAnimator = ValueAnimator.ofFloat(1, 0f);
        mHideAnimator.setDuration(ANIMATION_DURATION);
        mHideAnimator.addUpdateListener(animation -> hideSeekBar((float) animation.getAnimatedValue()));
        mHideAnimator.cancel();
    }

    private void setImageResource() {
        // A value above 0 selects the highlighted icon, and 0 selects the plain one.
        blurLevel = mSettingsManager.getInt("key_camera_bokeh_blur_level");
        Log.d(TAG, "setImageResource, blurLevel = " + blurLevel);
        mBlurLevelView.setImageResource(blurLevel > 0?R.drawable.ic_level_blur_selected:R.drawable.ic_level_blur_unselected);
    }

    public void showDefault(View v) {
        Log.d(TAG, "showDefault E, mCurrentViewType = " + mCurrentViewType);
        mProgressSeekBar.setVisibility(View.INVISIBLE);

        mBokehLabelText.setVisibility(View.INVISIBLE);
        mMinValueText.setVisibility(View.INVISIBLE);
        mMaxValueText.setVisibility(View.INVISIBLE);
        mCurrentValueText.setVisibility(View.INVISIBLE);

        // With a control expanded, the icon is animated back and the reset waits for the hide
        // animation to end; otherwise the reset happens at once.
        if(mCurrentViewType != null) {
            // An expand still running must not show the seek bar once this collapse has begun.
            mShowAnimator.removeAllListeners();
            mShowAnimator.cancel();
            // Only the listener added next is kept, so repeated collapses do not stack end
            // callbacks.
            mHideAnimator.removeAllListeners();
            mHideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setImageResource();
                    baseLayout.setVisibility(View.VISIBLE);
                    mBlurLevelView.setVisibility(View.VISIBLE);

                    mBokehLabelText.setText(null);

                    // Clears translation, scale and mCurrentViewType, so the next showDefault
                    // takes the immediate branch.
                    resetLevelView();
                }
            });
            mHideAnimator.start();
        } else {
            setImageResource();
            baseLayout.setVisibility(View.VISIBLE);
            mBlurLevelView.setVisibility(View.VISIBLE);

            mBokehLabelText.setText(null);

            resetLevelView();
        }
    }

    public void showBlurLevel(View v) {

        // The rects come from the views' current left, top, right and bottom, so they must be read
        // after layout; once non-null they are kept, and later layout changes are not picked up.
        setDefaultRect();

        mCurrentViewType = BLUR_LEVEL_LABEL;
        mTargetViewRect = mLabelRect;
        mCurrentViewRect = mBlurLevelRect;

        mBlurLevelView.setVisibility(View.VISIBLE);

        // A collapse still running would reset the type and the icon under this expand.
        mHideAnimator.removeAllListeners();
        mHideAnimator.cancel();
        mShowAnimator.removeAllListeners();
        mShowAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Range and progress are set while the seek bar is still invisible, so
                // onProgressChanged ignores them and nothing is written back to settings.
                mProgressSeekBar.setMin(MIN);
                mProgressSeekBar.setMax(MAX_BLUR_LEVEL);
                mProgressSeekBar.setProgress(blurLevel);
                mProgressSeekBar.setVisibility(View.VISIBLE);

                mBokehLabelText.setVisibility(View.VISIBLE);
                mMinValueText.setVisibility(View.VISIBLE);
                mMaxValueText.setVisibility(View.VISIBLE);
                mCurrentValueText.setVisibility(View.VISIBLE);

                // onProgressChanged decides what to store by this text, so it must equal
                // BLUR_LEVEL_LABEL.
                mBokehLabelText.setText(BLUR_LEVEL_LABEL);
                mMinValueText.setText(String.valueOf(MIN));
                mMaxValueText.setText(String.valueOf(MAX_BLUR_LEVEL));
                mCurrentValueText.setText(String.valueOf(blurLevel));
            }
        });
        mShowAnimator.start();
    }

    private void setDefaultRect() {

        if(mLabelRect == null) {
            mLabelRect = new RectF(mLabelPositionView.getLeft(), mLabelPositionView.getTop(),
                    mLabelPositionView.getRight(), mLabelPositionView.getBottom());
        }

        if(mBlurLevelRect == null) {
            mBlurLevelRect = new RectF(mBlurLevelView.getLeft(), mBlurLevelView.getTop(),
                    mBlurLevelView.getRight(), mBlurLevelView.getBottom());
        }
        Log.d(TAG, "setDefaultRect, mLabelRect = " + mLabelRect + ", mBlurLevelRect = " + mBlurLevelRect
            + ", mBlurShapeRect = " + mBlurShapeRect + ", mCoarseLevelRect = " + mCoarseLevelRect);
    }

    /**
     * Per-frame update for the hide animator, with value going from 1 to 0. It places the icon
     * that fraction of the way from its own rect (0) to the label rect (1).
     */
    private void hideSeekBar(Float value) {
        float translationX;
        float translationY;
        View view = null;

        // Only the blur-level type picks a view; the shape and coarse cases leave it null.
        switch (mCurrentViewType) {
            case BLUR_LEVEL_LABEL:
                view = mBlurLevelView;
                break;
            case BLUR_SHAPE_LABEL:
                break;
            case COARSE_LEVEL_LABEL:
                break;
        }
        // The offset is the centre difference plus a quarter of the size difference. Example: a
        // label 100x40 centred at (300,50) and an icon 50x50 centred at (100,50) give translationX
        // = 200 + 50/4 = 212.5 and translationY = 0 - 10/4 = -2.5.
        translationX = mTargetViewRect.centerX() - mCurrentViewRect.centerX() + (mTargetViewRect.width() -  mCurrentViewRect.width())/2/2;
        translationY = mTargetViewRect.centerY() - mCurrentViewRect.centerY() + (mTargetViewRect.height() -  mCurrentViewRect.height())/2/2;

        view.setTranslationX(translationX * value);
        view.setTranslationY(translationY * value);

        int time = 10;
        // Multiplying and dividing by time cancels out in float math, leaving the size ratio minus
        // one. For the example above, extraScaleX = 100/50 - 1 = 1 and extraScaleY = 40/50 - 1 =
        // -0.2, so at value 1 the icon is scaled 2 wide by 0.8 high.
        float extraScaleX = mTargetViewRect.width() * time / mCurrentViewRect.width()/time - 1;
        float extraScaleY = mTargetViewRect.height() * time / mCurrentViewRect.height()/time - 1;

        Log.d(TAG, "hideSeekBar, translationX = " + translationX + ", translationY = " + translationY + ", scaleX = " + extraScaleX + ", scaleY = " + extraScaleY);
        view.setScaleX(1 + extraScaleX * value);
        view.setScaleY(1 + extraScaleY * value);
    }

    /**
     * Same geometry as hideSeekBar, driven by the show animator from 0 to 1, so at the end the
     * icon sits at the full label offset and scale.
     */
    private void showSeekBar(Float value) {
        float translationX;
        float translationY;
        View view = null;

        switch (mCurrentViewType) {
            case BLUR_LEVEL_LABEL:
                view = mBlurLevelView;
                break;
            case BLUR_SHAPE_LABEL:
                break;
            case COARSE_LEVEL_LABEL:
                break;
        }
        translationX = mTargetViewRect.centerX() - mCurrentViewRect.centerX() + (mTargetViewRect.width() - mCurrentViewRect.width())/2/2;
        translationY = mTargetViewRect.centerY() - mCurrentViewRect.centerY() + (mTargetViewRect.height() - mCurrentViewRect.height())/2/2;

        view.setTranslationX(translationX * value);
        view.setTranslationY(translationY * value);

        int time = 10;
        float extraScaleX = mTargetViewRect.width() * time / mCurrentViewRect.width()/time - 1;
        float extraScaleY = mTargetViewRect.height() * time / mCurrentViewRect.height()/time - 1;

        Log.d(TAG, "showSeekBar, translationX = " + translationX + ", translationY = " + translationY + ", scaleX = " + extraScaleX + ", scaleY = " + extraScaleY);
        view.setScaleX(1 + extraScaleX * value);
        view.setScaleY(1 + extraScaleY * value);
    }

    /**
     * Starts and returns a 500 ms set that moves view from an offset based on the label view's
     * centre back to zero translation, and from the label size divided by scaleX and scaleY back
     * to scale 1. The halves use integer division, so a width of 45 puts centerX 22 past getX().
     */
    public AnimatorSet getHideAnimation(View view, float translationX, float translationY, int scaleX, int scaleY) {
        int targetWidth = mLabelPositionView.getWidth();
        int targetHeight = mLabelPositionView.getHeight();
        float centerX = mLabelPositionView.getX() + targetWidth / 2;
        float centerY = mLabelPositionView.getY() + targetHeight / 2;
        ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(
                view, "translationY", centerY - translationY, 0);
        ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(
                view, "translationX", centerX - translationX, 0);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(
                view, "scaleY", targetHeight * 1.0f / scaleY, 1.0f);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(
                view, "scaleX", targetWidth * 1.0f / scaleX, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(ANIMATION_DURATION);
        animatorSet.playTogether(translationXAnim, translationYAnim, scaleYAnim, scaleXAnim);
        animatorSet.start();
        return animatorSet;
    }

    private void resetLevelView() {
        mBlurLevelView.setTranslationX(0);
        mBlurLevelView.setTranslationY(0);
        mBlurLevelView.setScaleX(1);
        mBlurLevelView.setScaleY(1);
        // Marks the panel collapsed for showDefault and the frame callbacks.
        mCurrentViewType = null;
    }

    /**
     * Hides the whole overlay and clears the label, so a stray progress change stores nothing.
     */
    public void unInit() {
        mBokehLabelText.setText(null);
        baseLayout.setVisibility(View.GONE);
    }

    /**
     * Collapses any expanded control the same way a showDefault call does.
     */
    public void pause() {
        showDefault(null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Gated on visibility, so the setProgress done during setup while the bar is hidden is not
        // saved.
        if(mProgressSeekBar.getVisibility() == View.VISIBLE) {
            Log.d(TAG, "onProgressChanged, mBokehLabelText = " + mBokehLabelText.getText().toString() + ", progress = " + progress);
            // Only the Blur label stores a value; any other text, including the empty text after a
            // reset, just updates the value text and the icon.
            switch (mBokehLabelText.getText().toString()) {
                case BLUR_LEVEL_LABEL:
                    blurLevel = progress;
                    mSettingsManager.set("key_camera_bokeh_blur_level", progress);
                    break;
            }
            mCurrentValueText.setText(String.valueOf(progress));
            // Re-reads blurLevel from settings and switches the icon between selected and
            // unselected as the level crosses 0.
            setImageResource();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
