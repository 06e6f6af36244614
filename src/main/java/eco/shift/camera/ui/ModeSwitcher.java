/*
 * Shows camera modes as a row of text labels that slides sideways so the selected label sits at
 * the horizontal centre. notifyDataSetChanged rebuilds the labels from the adapter into
 * mStereoGroup. onMeasure records each label's width and derives mTransX, the row's left offset,
 * from mCurrentModeIndex, and onDraw places every label from that offset. A horizontal swipe, or a
 * touch on a label, moves the index and animates mTransX with a ValueAnimator; when the animation
 * ends, the listeners hear which mode was chosen. A separate text-and-close-icon container stands
 * in for the row when the chosen mode is not in it. init must run before pause, resume or
 * initDefault can do their work, because they use the settings manager it stores.
 */
package eco.shift.camera.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eco.shift.camera.R;
import eco.shift.camera.debug.Log;
import eco.shift.camera.module.CameraMode;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.util.CameraUtil;
import eco.shift.camera.util.DimensUtil;
import eco.shift.camera.util.SoundPlayer;
import eco.shift.camera.util.VibratorUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A FrameLayout holding two children: the label row and, once a mode outside the row is shown, the
 * single-mode container. The settings listener is registered in resume and removed in pause.
 */
public class ModeSwitcher extends FrameLayout implements ModeSwitch,
        SettingsManager.OnSettingChangedListener, View.OnClickListener {

    private static final String TAG = "ModeSwitcher";
    /**
     * Both duration bounds are 200 ms, so trimDuration turns every computed duration into exactly
     * 200.
     */
    private static final int SCROLL_DURATION_LOWER = 200;
    private static final int SCROLL_DURATION_UPPER = 200;
    /**
     * Multiplies label width divided by swipe velocity to get a duration, before trimming.
     */
    private static final float SCROLL_FACTOR = 2.5f;
    private static final int DIRECTION_NONE = -1;
    /**
     * DIRECTION_RIGHT comes from a negative deltaX, a finger moving left, and advances to the next
     * index.
     */
    private static final int DIRECTION_RIGHT = 2;
    /**
     * DIRECTION_LEFT comes from a positive deltaX and steps back to the previous index.
     */
    private static final int DIRECTION_LEFT = 1;
    /**
     * An animation frame redraws only when mTransX moved more than this many pixels since the
     * frame before.
     */
    private static final int MIN_ANIMATED_TRANSX = 6;
    /**
     * mFlashOn and mBackground come from setBottomColor; when the flag is set, unselected labels
     * and the separator dots take the mBackground colour.
     */
    private int mBackground;
    private boolean mFlashOn;
    private int mForeground;
    /**
     * A move counts as horizontal when |deltaX / deltaY| is at least 1.1. deltaY of zero gives an
     * infinite ratio, which passes; zero in both gives NaN, which fails.
     */
    private static final float SCROLL_IMPACT_RATIO = 1.1f;

    /**
     * Static, so the dimension read in onFinishInflate replaces it for every instance.
     * mScrollThreshold copies it at construction, which happens before that read, and copies it
     * again in pause, resume and at animation end.
     */
    private static int SCROLL_DELTA_X_THRESHOLD = 20;
    private SettingsManager mSettingsManager;
    private ValueAnimator mScrollAnimator;
    /**
     * Left edge of the first label in this view's coordinates, recomputed in onMeasure and stepped
     * by the scroll animator.
     */
    private int mTransX;
    /**
     * Half the measured width; onDraw uses it only to skip placing labels before the first
     * measure.
     */
    private int mInitialTransX;

    private int mScrollingDirection = DIRECTION_NONE;
    /**
     * Minimum accumulated |deltaX| a gesture needs before mSwitchingRunnable switches. It drops to
     * 0 once a switch starts and is restored when the animation ends.
     */
    private int mScrollThreshold = SCROLL_DELTA_X_THRESHOLD;
    private SoundPlayer mSoundPlayer;
    private OnModeSwitchListener mModeIdListener;
    private OnOpenModeManagerListener mOpenMoreManagementListener;
    /**
     * Measured width of each label, by position; getPositionX and getTargetTranslationX sum these
     * values.
     */
    private final List<Integer> mChildrenWidths = new ArrayList<>();
    private int mWidth;
    private boolean mPaused = false;
    private boolean mIsFirstMove = true;
    /**
     * True until postScrolling records the first horizontal move of a gesture; ACTION_UP and
     * ACTION_CANCEL set it back.
     */
    private boolean mIsWaitingForScroll = true;
    /**
     * Running sum of horizontal movement for the current gesture. A value of zero also tells
     * checkMovementDuringTouchEvent to start the velocity observer.
     */
    private double mDeltaXInSingleTouch = 0;
    /**
     * Touch points of the current gesture, starting with the ACTION_DOWN point.
     */
    private List<PointF> mOperationHistory = new ArrayList<>();
    private VelocityObserver mVelocityObserver = new VelocityObserver();
    private List<ScrollHistory> mPendingIndexUpdateHistory = new LinkedList<>();
    private ModeSwitcherAdapter mModeSwitcherAdapter = null;
    private RelativeLayout mStereoGroup;
    private LinearLayout mLinearLayout;
    private TextView mSingleText;
    private ImageView mSingleImage;

    // cache
    private int mTransXPre = 0;
    /**
     * Adapter position of the selected mode. It is set to the target before any scroll animation
     * runs, so a measure pass in the middle of an animation already places the row at the end
     * position.
     */
    private int mCurrentModeIndex = 0;
    private float mModeSwitcherTextSize;
    /**
     * When true, every label takes the not-enabled colour, whatever its selection.
     */
    private boolean mEnableFilter = false;

    public ModeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The adapter must exist before measure and data calls; onMeasure, notifyDataSetChanged
        // and setCurrentModeWithModeIndex return early while it is null.
        mModeSwitcherAdapter = new ModeSwitcherAdapter();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops any layout attributes on that layout's root, so
        // addView below gives the group default FrameLayout parameters.
        mStereoGroup = (RelativeLayout) inflater.inflate(R.layout.stereo_group_layout, null);
        mStereoGroup.setGravity(Gravity.CENTER_VERTICAL);
        Resources resources = getResources();
        SCROLL_DELTA_X_THRESHOLD = resources.getDimensionPixelSize(R.dimen.modestrip_touch_delta_threshold);
        mModeSwitcherTextSize = resources.getDimension(R.dimen.mode_switcher_text_size);
        addView(mStereoGroup);
        setBackgroundColor(Color.TRANSPARENT);
        initSingleView();
    }

    /**
     * Builds the single-mode container: a centred horizontal row with the mode title and a 30 dp
     * square close icon, both routed to onClick. It starts GONE and is attached only by
     * showSingleModeView.
     */
    private void initSingleView() {
        mLinearLayout = new LinearLayout(getContext());
        mLinearLayout.setId(R.id.ll_mode_switcher_single_view);
        mLinearLayout.setGravity(Gravity.CENTER);
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        mSingleText = (TextView) View.inflate(getContext(), R.layout.stereo_text, null);
        mSingleText.setOnClickListener(this);
        mLinearLayout.addView(mSingleText);
        int closeIconSize = DimensUtil.dp2px(30);
        mSingleImage = new ImageView(getContext());
        mSingleImage.setLayoutParams(new FrameLayout.LayoutParams(closeIconSize, closeIconSize));
        mSingleImage.setImageResource(R.drawable.ic_close_mode);
        mSingleImage.setOnClickListener(this);
        mLinearLayout.setVisibility(GONE);
        mLinearLayout.addView(mSingleImage);
    }

    @Override
    public void setSingleModeIndex(CameraMode cameraMode) {
        // haptic feedback
        VibratorUtil.instance().vibrate();
        // Hides the label row and shows the container titled with the given mode. It closes the
        // mode manager and reports the mode as the new one, even though the mode has no label in
        // the row.
        showSingleModeView(cameraMode);
    }

    private void showSingleModeView(CameraMode cameraMode) {
        mStereoGroup.setVisibility(GONE);
        mLinearLayout.setVisibility(VISIBLE);
        mSingleText.setText(cameraMode.getTextId());
        // The container may already be attached from an earlier call; adding a view that already
        // has a parent would throw.
        if (mLinearLayout.getParent() == null) {
            addView(mLinearLayout);
        }
        if (mOpenMoreManagementListener != null) {
            mOpenMoreManagementListener.closeModeManager();
        }
        if (mModeIdListener != null) {
            mModeIdListener.onModeSwitchEnd(cameraMode.getModuleName());
        }
    }

    /**
     * Returns whether the container was visible, so onBackPressed can tell whether it consumed the
     * key. Unlike onClick, it leaves the container attached.
     */
    private boolean hideSingleModeView() {
        if (mLinearLayout != null && mLinearLayout.getVisibility() == VISIBLE) {
            mLinearLayout.setVisibility(View.GONE);
            mStereoGroup.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * True while the single-mode container is visible; onTouchEvent refuses touches in that state.
     */
    public boolean isMoreModeShowing() {
        return mLinearLayout != null && mLinearLayout.getVisibility() == VISIBLE;
    }

    @Override
    public void onClick(View v) {
        if (v == mSingleText || v == mSingleImage) {
            VibratorUtil.instance().vibrate();
            mStereoGroup.setVisibility(VISIBLE);
            // The container is detached here, while hideSingleModeView only hides it. Both paths
            // then restore photo mode when a mode listener is set.
            if (mLinearLayout.getParent() != null) {
                removeView(mLinearLayout);
            }
            if (mModeIdListener != null) {
                setCurrentModeWithModeIndex("photomodule", false);
                mModeIdListener.onModeSwitchEnd("photomodule");
            }
        }
    }

    @Override
    public void init(SettingsManager settingsManager, SoundPlayer soundPlayer) {
        // The cast requires this view's parent to be a RelativeLayout. The bottom margin is the
        // helper's margin minus this view's own height dimension.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) getLayoutParams();
        param.bottomMargin = DimensUtil.getModeSwitcherBottomMargin() - getResources().getDimensionPixelSize(R.dimen.module_switcher_height);
        setLayoutParams(param);
        mSettingsManager = settingsManager;
        mSoundPlayer = soundPlayer;
        ArrayList<Integer> modeIds = ModeManagerHelper.instance().getMainActivityList(mSettingsManager);
        // With no saved main list, initDefault writes the default modes back to settings before
        // showing them.
        if (modeIds == null || modeIds.isEmpty()) {
            initDefault();
        } else {
            ArrayList<ModeSwitcherAdapter.ModuleHolder> initialModes = ModeManagerHelper.instance().getModeActivityData(
                    mSettingsManager);
            setNewModeData(initialModes);
        }
        // Starts on photo mode without animation. The index is stored here, and the relayout
        // caused by notifyDataSetChanged lets onMeasure move the row.
        setCurrentModeWithModeIndex("photomodule", false);
    }

    /**
     * Collects every mode flagged as a default, in enum order, saves their ids as JSON under the
     * main-list key, and shows them. It does nothing before init has supplied the settings
     * manager.
     */
    public void initDefault() {
        if (mSettingsManager == null) {
            return;
        }
        ArrayList<ModeSwitcherAdapter.ModuleHolder> defaultModes = new ArrayList<>();
        ArrayList<Integer> modeIds = new ArrayList<>();
        for (CameraMode cameraMode : CameraMode.values()) {
            if (cameraMode.isDefValue()) {
                defaultModes.add(new ModeSwitcherAdapter.ModuleHolder(cameraMode));
                modeIds.add(cameraMode.getModuleId());
            }
        }
        mSettingsManager.set("main_mode_management_text", CameraUtil.toJson(modeIds));
        setNewModeData(defaultModes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // stop a running animation before measuring
        if (mScrollAnimator != null && mScrollAnimator.isRunning()) {
            mScrollAnimator.end();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mModeSwitcherAdapter == null) {
            return;
        }
        mWidth = getMeasuredWidth();
        // Measures the label group so each label's measured width is current before the widths are
        // copied.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        mChildrenWidths.clear();
        for (int index = 0; index < mStereoGroup.getChildCount(); ++index) {
            mChildrenWidths.add(mStereoGroup.getChildAt(index).getMeasuredWidth());
        }
        Log.w(TAG, "stereoGroup size is " + mStereoGroup.getChildCount());
        mInitialTransX = mWidth / 2;
        // Recomputes the offset from the stored index, so any size change re-centres the selected
        // label.
        mTransX = getTargetTranslationX(mCurrentModeIndex);
        Log.w(TAG, "mTransX is " + mTransX);
        invalidate();
    }

    /**
     * Returns the centre x of a label given the row's left offset: the offset plus the widths of
     * all earlier labels plus half its own width. With widths [100, 120, 80] and offset 380, index
     * 1 gives 380 + 100 + 60 = 540.
     */
    private int getPositionX(int centerX, int index) {
        int width = 0;
        int childCount = mChildrenWidths.size();
        if (childCount == 0) {
            return 0;
        }
        for (int i = 0; i < index; i++) {
            width = width + mChildrenWidths.get(i);
        }
        return centerX + width + mChildrenWidths.get(index) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mWidth == 0 || mInitialTransX == 0) {
            super.onDraw(canvas);
            return;
        }
        float minDistanceToCenter = -1;
        for (int index = 0; index < mStereoGroup.getChildCount(); ++index) {
            View child = mStereoGroup.getChildAt(index);
            if (child == null) {
                continue;
            }
            int positionX = getPositionX(mTransX, index);
            // Translation is the label's centre minus half its width, i.e. its left edge.
            child.setTranslationX(positionX - child.getMeasuredWidth() / 2f);
            float itemDistanceToCenter = positionX - mWidth / 2;
            itemDistanceToCenter = Math.abs(itemDistanceToCenter);
            // if this center is closer to horizontal center
            if (minDistanceToCenter < 0 || itemDistanceToCenter < minDistanceToCenter) {
                minDistanceToCenter = itemDistanceToCenter;
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void onSettingChanged(SettingsManager settings, String key) {
        // While paused, changes to the main list are ignored; nothing here re-reads them on
        // resume.
        if (!isPaused() && "main_mode_management_text".equals(key)) {
            setNewModeData(ModeManagerHelper.instance().getModeActivityData(mSettingsManager));
        }
    }

    /**
     * Returns true when the single-mode container was showing. In that case it is hidden, and if a
     * mode listener is set, photo mode is selected and reported.
     */
    public boolean onBackPressed() {
        if (hideSingleModeView()) {
            if (mModeIdListener != null) {
                setCurrentModeWithModeIndex("photomodule", false);
                mModeIdListener.onModeSwitchEnd("photomodule");
            }
            return true;
        }
        return false;
    }

    /**
     * Reports the label row's visibility, which is GONE while the single-mode container is shown.
     */
    public int getSwitcherVisibility() {
        return mStereoGroup.getVisibility();
    }

    /**
     * Stores the flash state and colours, then rebuilds the labels so the new colours apply.
     */
    public void setBottomColor(boolean isFlashOn, int foreground, int background) {
        mFlashOn = isFlashOn;
        mForeground = foreground;
        mBackground = background;
        notifyDataSetChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent = " + event.getAction() + ", isEnabled = " + isEnabled());
        // Returning false here, including on ACTION_DOWN, refuses the gesture, so the view
        // receives no further events from it.
        if ((mLinearLayout != null && mLinearLayout.getVisibility() == VISIBLE) ||
                mPaused || !isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mOperationHistory.clear();
            mOperationHistory.add(new PointF(event.getX(), event.getY()));
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Log.d(TAG, "ACTION_MOVE isEnabled = " + isEnabled());
            mOperationHistory.add(new PointF(event.getX(), event.getY()));
            // Defensive; after an ACTION_DOWN the list already holds two points on the first move.
            if (mOperationHistory.size() < 2) {
                mScrollingDirection = DIRECTION_NONE;
                return true;
            }
            // Each move is compared with the previous point, not with the down point.
            PointF lastEvent = mOperationHistory.get(mOperationHistory.size() - 2);
            // current event with last event
            double deltaX = event.getX() - lastEvent.x;
            double deltaY = event.getY() - lastEvent.y;
            double ratio = deltaX / deltaY;
            Log.d(TAG, "scroll orientation ratio is " + Math.abs(ratio));
            // if orientation doesn't match
            // regard as ineffective scroll
            if (Math.abs(ratio) >= SCROLL_IMPACT_RATIO && mIsFirstMove) {
                // first move,user should touch mode switcher to scroll
                mIsFirstMove = false;
                if (!checkMovementDuringTouchEvent(deltaX, false)) {
                    return false;
                }
            } else {
                mScrollingDirection = DIRECTION_NONE;
            }
            Log.w(TAG, "ScrollingDirection is " + mScrollingDirection);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d(TAG, "on action up");
            mIsFirstMove = true;
            profileHistoryOperation(mOperationHistory);
            // there is just a single touch , there is no move event
            if (mOperationHistory.size() == 1) {
                PointF lastEvent = mOperationHistory.get(0);
                double deltaX = event.getX() - lastEvent.x;
                // current event with last event
                double deltaY = event.getY() - lastEvent.y;
                double ratio = deltaX / deltaY;
                Log.d(TAG, "scroll orientation ratio is " + Math.abs(ratio));
                if (Math.abs(ratio) >= SCROLL_IMPACT_RATIO) {
                    checkMovementDuringTouchEvent(deltaX, true);
                }
            }
            mOperationHistory.clear();
            mScrollingDirection = DIRECTION_NONE;
            mIsWaitingForScroll = true;
            mDeltaXInSingleTouch = 0;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            Log.d(TAG, "on action cancle");
            mIsFirstMove = true;
            // As on ACTION_UP, the next gesture starts from a fresh delta.
            mIsWaitingForScroll = true;
            mDeltaXInSingleTouch = 0;
        }
        return true;
    }

    /**
     * Adds deltaX to the gesture's running sum, sets the direction from the sign of this move,
     * records the first move through postScrolling, and hands the sum to mSwitchingRunnable.
     * Example: a label width of 150 and a velocity of 0.5 give 150 / 0.5 × 2.5 = 750, which
     * trimDuration cuts to 200. It always returns true.
     */
    private boolean checkMovementDuringTouchEvent(double deltaX, boolean isUpAction) {
        if (mDeltaXInSingleTouch == 0) {
            mVelocityObserver.start();
        }
        mDeltaXInSingleTouch += deltaX;
        mVelocityObserver.record();
        // positive deltaX moves towards the previous mode
        mScrollingDirection = deltaX > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
        if (mIsWaitingForScroll) {
            Log.d(TAG, "start one single scroll");
            Log.w(TAG, "deltaX is " + mDeltaXInSingleTouch);
            float velocity = mVelocityObserver.getVelocityX(
                    (float) Math.abs(mDeltaXInSingleTouch));
            // on action up, velocity is zero
            postScrolling(mScrollingDirection, (isUpAction ? 0f : velocity), mDeltaXInSingleTouch);
        }
        ConditionalRunnable scroller = mSwitchingRunnable;
        if (scroller != null) {
            Log.w(TAG, "clear directions");
            mPendingIndexUpdateHistory.clear();
            float realVelocity = mVelocityObserver.getVelocityX(
                    (float) Math.abs(mDeltaXInSingleTouch));
            // Zero velocity falls back to the lower bound, which also avoids dividing by zero.
            int duration = (realVelocity == 0) ? SCROLL_DURATION_LOWER :
                    (int) (mChildrenWidths.get(mCurrentModeIndex) / realVelocity * SCROLL_FACTOR);
            duration = trimDuration(duration);
            scroller.run(mDeltaXInSingleTouch, duration);
        }
        return true;
    }

    private void profileHistoryOperation(List<PointF> history) {
        StringBuilder builder = new StringBuilder("operation history : ");
        for (PointF point : history) {
            builder.append(point.x).append(",").append(point.y).append("; ");
        }
        Log.d(TAG, builder.toString());
    }

    @Override
    public void setCurrentModeWithModeIndex(String setting) {
        setCurrentModeWithModeIndex(setting, true);
    }

    /**
     * Maps a module name to its adapter position by module id. A mode outside the row opens the
     * single-mode container; a mode in the row hides that container and scrolls to it. The index
     * is updated right after the animator starts, and the labels are rebuilt so the selected
     * colour moves.
     */
    public void setCurrentModeWithModeIndex(String setting, boolean isAnimator) {
        if (TextUtils.isEmpty(setting) || mModeSwitcherAdapter == null) {
            return;
        }
        CameraMode cameraMode = ModeManagerHelper.instance().getModeName(setting);
        int modeId = cameraMode.getModuleId();
        Log.w(TAG, "set " + modeId + " to be current mode");
        boolean found = false;
        int targetModeIndex = -1;
        for (int index = 0; index < mModeSwitcherAdapter.getCount(); ++index) {
            if (mModeSwitcherAdapter.getItemId(index) == modeId) {
                targetModeIndex = index;
                found = true;
                break;
            }
        }
        if (!found) {
            showSingleModeView(cameraMode);
        } else {
            hideSingleModeView();
            switchToMode(mCurrentModeIndex, targetModeIndex, SCROLL_DURATION_UPPER, isAnimator);
            mCurrentModeIndex = targetModeIndex;
        }
        notifyDataSetChanged();
    }

    @Override
    public void setOnModeSwitchListener(OnModeSwitchListener listener) {
        mModeIdListener = listener;
    }

    @Override
    public void setOnOpenMoreManagementListener(OnOpenModeManagerListener openListener) {
        mOpenMoreManagementListener = openListener;
    }

    /**
     * Accepts directions 0 to 2; DIRECTION_NONE and anything outside that range are dropped. Each
     * accepted call queues one ScrollHistory.
     */
    public void postScrolling(int direction, float velocity, double deltaX) {
        if (direction < DIRECTION_NONE || direction > DIRECTION_RIGHT ||
                direction == DIRECTION_NONE) {
            return;
        }
        // set to false ,wait until one single scrolling finished
        mIsWaitingForScroll = false;
        Log.d(TAG, "cancel wait for scroll");
        Log.w(TAG, "add direction " + direction);
        ScrollHistory history = new ScrollHistory();
        history.direction = direction;
        history.velocityX = velocity;
        history.deltaX = deltaX;
        Log.w(TAG, "velocity is " + velocity * 1000);
        mPendingIndexUpdateHistory.add(history);
    }

    /**
     * Animates mTransX from the current label's centred offset to the target's. Same, negative or
     * out-of-range targets do nothing. Before the first measure it only stores the index, and
     * onMeasure places the row later.
     */
    private void switchToMode(int currentIndex, int targetIndex, int duration,
                              boolean isAnimator) {
        Log.d(TAG, String.format("from %d to %d", currentIndex, targetIndex));
        if (currentIndex == targetIndex || mModeSwitcherAdapter == null ||
                targetIndex < 0 || targetIndex >= mModeSwitcherAdapter.getCount()) {
            return;
        }
        if (mWidth == 0) {
            mCurrentModeIndex = targetIndex;
            Log.d(TAG, "width ==0 , start modeChanged");
            Log.d(TAG, "mCurrentModeIndex = " + mCurrentModeIndex);
            return;
        }
        int currentTransX = getTargetTranslationX(currentIndex);
        Log.d(TAG, " start scroll animation ,currentTransX is " + currentTransX);
        int targetTransX = getTargetTranslationX(targetIndex);
        mScrollAnimator = ValueAnimator.ofInt(currentTransX, targetTransX);
        mScrollAnimator.setDuration(duration);
        Log.w(TAG, "duration is " + duration);
        // Without the update listener the started animator does not change mTransX, and without
        // the lifecycle listener no start or end callbacks fire.
        if (isAnimator) {
            mScrollAnimator.addUpdateListener(mAnimatorUpdateListener);
            mScrollAnimator.addListener(mAnimatorLifecycleListener);
        } else {
            mScrollAnimator.removeUpdateListener(mAnimatorUpdateListener);
            mScrollAnimator.removeListener(mAnimatorLifecycleListener);
        }
        Log.d(TAG, "started animation currentModeIndex:" + mCurrentModeIndex);
        mScrollAnimator.start();
    }

    /**
     * Offset that puts the label's centre at the view's centre: half the measured width, minus
     * half the label's width, minus all earlier widths. With width 1080 and widths [100, 120, 80],
     * index 1 gives 540 − 60 − 100 = 380. Positions outside the recorded widths give 0.
     */
    private int getTargetTranslationX(int targetIndex) {
        if (targetIndex >= mChildrenWidths.size() || targetIndex < 0) {
            return 0;
        }
        int targetTransX = getMeasuredWidth() / 2 - mChildrenWidths.get(targetIndex) / 2;
        int index = 0;
        while (index < targetIndex) {
            targetTransX = targetTransX - mChildrenWidths.get(index).intValue();
            index++;
        }
        return targetTransX;
    }

    @Override
    public void setNewModeData(ArrayList<ModeSwitcherAdapter.ModuleHolder> moduleHolders) {
        mModeSwitcherAdapter.setNewModeData(moduleHolders);
        notifyDataSetChanged();
    }

    /**
     * filter greys out every label, whether or not it is enabled. The single-mode views are
     * touched here, so onFinishInflate must have run.
     */
    public void setEnabled(boolean enabled, boolean filter) {
        super.setEnabled(enabled);
        mEnableFilter = filter;
        mLinearLayout.setEnabled(enabled);
        mSingleText.setEnabled(enabled);
        mSingleImage.setEnabled(enabled);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        if (mModeSwitcherAdapter == null) {
            return;
        }
        // remove all views once data changed
        mStereoGroup.removeAllViews();
        for (int index = 0; index < mModeSwitcherAdapter.getCount(); index++) {
            if (mModeSwitcherAdapter.getView(index, null, null) instanceof TextView) {
                TextView item = (TextView) mModeSwitcherAdapter.getView(index, null, null);
                // The tag holds the module id; the touch listener below reads it to find the
                // touched mode.
                item.setTag((int) mModeSwitcherAdapter.getItemId(index));
                item.setEnabled(isEnabled());
                // Colour precedence: filter, then selected, then normal. With the flash flag set,
                // mBackground replaces the normal colour.
                if (mEnableFilter) {
                    item.setTextColor(ResourcesCompat.getColor(getResources(), R.color.mode_title_normal_no_enabled, null));
                } else if (index == mCurrentModeIndex) {
                    item.setTextColor(ResourcesCompat.getColor(getResources(), R.color.mode_title_normal_select, null));
                } else {
                    item.setTextColor(ResourcesCompat.getColor(getResources(), R.color.mode_title_normal, null));
                    if (mFlashOn) {
                        item.setTextColor(mBackground);
                    }
                }
                // Any touch event on a label marks a switch start. When the label is not the
                // current mode, it selects that mode with animation. Returning false leaves the
                // event to normal handling.
                item.setOnTouchListener((v, e) -> {
                    if (mModeIdListener != null) {
                        mModeIdListener.onModeSwitchStart();
                    }
                    if ((int) mModeSwitcherAdapter.getItemId(mCurrentModeIndex) != (Integer) v.getTag()) {
                        setCurrentModeWithModeIndex(ModeManagerHelper.instance().getCameraMode((Integer) v.getTag()).getModuleName());
                    }
                    return false;
                });
                item.setGravity(Gravity.CENTER);
                item.setCompoundDrawablePadding(DimensUtil.dp2px(8));
                // Every label except the last gets a trailing dot as a separator.
                if (index != mModeSwitcherAdapter.getCount() - 1) {
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.shutter_point_icon, null);
                    if (drawable != null) {
                        drawable.setTint(mFlashOn ? mBackground : Color.WHITE);
                        item.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                    }
                }
                // The dimension was read in pixels, so it is applied in pixels to avoid scaling it
                // twice.
                item.setTextSize(TypedValue.COMPLEX_UNIT_PX, mModeSwitcherTextSize);
                mStereoGroup.addView(item);
            }
        }
        postInvalidate();
    }

    /**
     * Stops reacting to touches and setting changes, and drops queued scroll records. It needs
     * init to have set the settings manager.
     */
    @Override
    public void pause() {
        mPaused = true;
        mScrollThreshold = SCROLL_DELTA_X_THRESHOLD;
        mPendingIndexUpdateHistory.clear();
        mSettingsManager.removeListener(this);
    }

    @Override
    public void resume() {
        // Re-registers for setting changes and restores the swipe threshold. Changes made while
        // paused are not re-read here.
        mPaused = false;
        mScrollThreshold = SCROLL_DELTA_X_THRESHOLD;
        mSettingsManager.addListener(this);
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Clamps to [SCROLL_DURATION_LOWER, SCROLL_DURATION_UPPER]; with both at 200, every input
     * returns 200.
     */
    private int trimDuration(int duration) {
        if (duration > SCROLL_DURATION_UPPER) {
            return SCROLL_DURATION_UPPER;
        }
        if (duration < SCROLL_DURATION_LOWER) {
            return SCROLL_DURATION_LOWER;
        }
        return duration;
    }

    private final Animator.AnimatorListener mAnimatorLifecycleListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            Log.d(TAG, "Start scrolling");
            // The check compares the adapter position with MORE's module id, so the start callback
            // is skipped when the two numbers are equal.
            if ((mModeIdListener != null) && (mModeIdListener != null) &&
                    mCurrentModeIndex != CameraMode.MORE.getModuleId()) {
                mModeIdListener.onModeSwitchStart();
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            Log.d(TAG, "scroll animation end");
            VibratorUtil.instance().vibrate();
            // Detaches both listeners so a later non-animated start of the same animator reports
            // nothing.
            mScrollAnimator.removeListener(mAnimatorLifecycleListener);
            mScrollAnimator.removeAllUpdateListeners();
            // Restores the threshold that mSwitchingRunnable set to 0, so the next swipe again
            // needs the full distance.
            mScrollThreshold = SCROLL_DELTA_X_THRESHOLD;
            Log.d(TAG, "mCurrentModeIndex = " + mCurrentModeIndex);
            // Rebuilds the labels so the newly selected one gets the selected colour.
            notifyDataSetChanged();
            if (mOpenMoreManagementListener != null) {
                // The same position-versus-module-id comparison decides between opening the mode
                // manager and reporting the new mode. The new mode is reported only when the
                // manager listener is set.
                if (mCurrentModeIndex == CameraMode.MORE.getModuleId()) {
                    // Posted, as onMeasure may end the animation: the manager shown inside the
                    // parent's measure pass would miss its layout.
                    post(mOpenMoreManagementListener::openModeManager);
                } else {
                    mOpenMoreManagementListener.closeModeManager();
                    if (mModeIdListener != null) {
                        mModeIdListener.onModeSwitchEnd(
                                mModeSwitcherAdapter.getItem(mCurrentModeIndex).getCameraMode().getModuleName());
                    }
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            Log.d(TAG, "mCurrentModeIndex =" + mCurrentModeIndex);
            // end() on a running animator reports through onAnimationEnd, so only a real cancel
            // reaches this path.
            mScrollAnimator.removeListener(this);
            mScrollAnimator.removeAllUpdateListeners();
        }
    };
    private final ConditionalRunnable mSwitchingRunnable = new ConditionalRunnable() {

        @Override
        public void run() {
        }

        // Switches by at most one label per call, in mScrollingDirection, once |deltaX| reaches
        // mScrollThreshold. At either end of the row the index stays put and nothing animates:
        // with four modes at index 3, a right swipe leaves it at 3.
        @Override
        public void run(double deltaX, int duration) {
            if (Math.abs(deltaX) < mScrollThreshold) {
                return;
            }
            Log.d(TAG, "start scroll , scrollThreshold is " + mScrollThreshold + " duration is " +
                    duration + " deltaX is " + deltaX);
            // set default scroll threshold before real scrolling
            mScrollThreshold = 0;
            int currentModeIndex = mCurrentModeIndex;
            Log.d(TAG, "CurrentModeIndex is " + currentModeIndex);
            if (mScrollingDirection == DIRECTION_LEFT && mCurrentModeIndex > 0) {
                mCurrentModeIndex -= 1;
            }
            if (mScrollingDirection == DIRECTION_RIGHT && mCurrentModeIndex <
                    (mModeSwitcherAdapter.getCount() - 1)) {
                mCurrentModeIndex += 1;
            }
            // mCurrentModeIndex already holds the target, before the animation starts.
            int nextModeIndex = mCurrentModeIndex;
            Log.d(TAG, "TargetModeIndex is " + nextModeIndex);
            if (currentModeIndex != nextModeIndex && mModeSwitcherAdapter != null) {
                if (nextModeIndex >= 0 && nextModeIndex < mModeSwitcherAdapter.getCount()) {
                    switchToMode(currentModeIndex, nextModeIndex, duration, true);
                }
            }
            // reset
            mScrollingDirection = DIRECTION_NONE;
        }
    };

    private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator
            .AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // mTransXPre is updated on every frame, so only frames moving more than six pixels
            // redraw. A 7 px step redraws and a 5 px step does not.
            mTransX = (Integer) animation.getAnimatedValue();
            if (Math.abs(mTransXPre - mTransX) > MIN_ANIMATED_TRANSX) {
                invalidate();
            }
            mTransXPre = mTransX;
        }
    };

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        Log.d(TAG, "setVisibility");
    }

    /**
     * Adds a call that carries the gesture's accumulated delta and the chosen duration; the plain
     * run() does nothing here.
     */
    private interface ConditionalRunnable extends Runnable {
        /**
         * deltaX is the accumulated horizontal delta in px, and duration is in ms.
         */
        void run(double deltaX, int duration);
    }

    /**
     * One recorded swipe: its direction constant, the velocity passed to postScrolling (0 on
     * ACTION_UP), and the accumulated deltaX.
     */
    private class ScrollHistory {
        int direction;
        float velocityX;
        double deltaX;
    }
}
