/*
 * Drives a camera zoom control made of three parts: a row of preset buttons (0.6X, 1.0X, 2.0X), a
 * ruler slide bar, and pinch gestures fed through a ScaleGestureDetector. Button clicks, ruler
 * callbacks, pinch steps and lock/unlock all end in onZoomBarChange. That method clamps the ratio,
 * asks the listener for camera "2" below 1 and "0" otherwise, reports ratios of 1 or more,
 * relabels the selection and moves the ruler. Which buttons are shown decides the zoom mode, and
 * the mode decides clamping, ruler tick offsets and where the selection label sits. Opening the
 * slide bar starts a 2 second timer, posted on the zoom bar, that switches back to the buttons.
 */
package eco.shift.camera.app;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import eco.shift.camera.R;
import eco.shift.camera.ui.RotateTextView;
import eco.shift.camera.ui.zoom.ZoomTurntableView;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Implements the turntable's listener, so ruler drags arrive through onZoomValueAdd and
 * onZoomBarChange. Every path touches views directly, so calls belong on the UI thread.
 */
public class ZoomManager implements ZoomTurntableView.ZoomBarChangeListener {
    private static final String TAG = "ZoomBarManager";
    private Activity mActivity;

    /**
     * Lowest ratio in the modes that snap below mMinRatio instead of stopping at it; it is also
     * the value held for the 0.6X slot.
     */
    private static final float MIN_COUNT_RATIO = 0.6f;
    private static final String UNIT_X = "X";

    private RelativeLayout mZoomBar;
    private RotateTextView mZoomBarText;
    private RelativeLayout mZoomSlideBar;
    private RelativeLayout mZoomBtnBody;
    private RotateTextView mZoomText_06;
    private RotateTextView mZoomText_1;
    private RotateTextView mZoomText_2;
    /**
     * Highlighted label drawn over the selected button's slot; the button under it has its own
     * text blanked.
     */
    private RotateTextView mSelectZoomText;

    private static final int ZOOM_WIDE_CAMERA_VIEW_COUNT = 1;
    private static final String ZOOM_TEXT_06 = "0.6X";
    private static final String ZOOM_TEXT_1 = "1.0X";
    private static final String ZOOM_TEXT_2 = "2.0X";

    /**
     * getZoomMode derives these from the mShowBtn flags: 0.6X and 1X without 2X is ONLY_06_1, and
     * 1X and 2X without 0.6X is ONLY_1_2. Every other mix is DEFAULT.
     */
    private static final int ZOOM_MODE_DEFAULT = 1;
    private static final int ZOOM_MODE_ONLY_06_1 = 2;
    private static final int ZOOM_MODE_ONLY_1_2 = 3;

    /**
     * Which preset buttons are shown; set by setZoomBtnView and read by getZoomMode,
     * updateZoomBtnBodyUI and the selection layout.
     */
    private boolean mShowBtn_06 = true;
    private boolean mShowBtn_1 = true;
    private boolean mShowBtn_2 = true;

    private ZoomTurntableView mTurntableView;

    /**
     * Posted on mZoomBar to go from the slide bar back to the buttons; it is removed before each
     * re-post, so at most one is pending.
     */
    private Runnable mCountdownRunnable;

    /**
     * Ruler tick count, 30 until calculateZoomBarRulerScale derives it from the ratio span; the
     * next two hold the tick indexes of 1X and 2X.
     */
    private int mZoomBarCountRulerScale = 30;
    private int mZoomBarOnceRulerScale = 0;
    private int mZoomBarDoubleRulerScale = 0;

    /**
     * Range from setupZoom: onZoomBarChange caps ratios at mMaxRatio, and mMinRatio is the ruler's
     * zero point.
     */
    private float mMinRatio = 1.0f;

    private float mMaxRatio = 8.0f;
    /**
     * onZoomBarChange and the sync methods keep mCurrentZoomRatio at 1 or more. The copy keeps the
     * displayed ratio (0.6 when the wide slot is selected), and steps and re-applies start from
     * the copy.
     */
    private float mCurrentZoomRatio = 1.0f;
    private float mCurrentZoomRatioCopy = 1.0f;
    /**
     * Last selection label and slot index (-1 for 0.6X, 1 or 2), kept so
     * changeZoomBtnSelectedCurrent can redraw it after the button set changes.
     */
    private String mSelectTextValue = ZOOM_TEXT_1;

    private int mSelectIndexValue = 1;
    private ScaleGestureDetector mScaleDetector = null;
    private boolean mScaleGestureEnabled = true;
    private OnZoomChangedListener mOnZoomChangedListener;
    /**
     * Minimum gap between pinch steps, so each ±0.1 step happens at most about 30 times a second.
     */
    private static final long ZOOM_MINIMUM_WAIT_MILLIS = 33;

    /**
     * Starts false: until setEnable(true), clicks, pinches and touch forwarding are ignored,
     * though the constructor's reset still draws the initial state.
     */
    private boolean mIsEnable;
    private boolean mIsShowSeekZoomBar = true;
    private String mCameraMode;
    private boolean mSupportZoom;
    private boolean mSupportWide;
    private boolean mSupportDouble;
    private boolean mScaleGesture;

    /**
     * onZoomValueChanged only receives ratios of 1 or more. Below 1 the manager only asks
     * changeCameraSwitch for camera "2", and for "0" otherwise.
     */
    public interface OnZoomChangedListener {
        public void onZoomValueChanged(float newZoomValue);
        public void onZoomStart();
        public void onZoomEnd();
        public void changeCameraSwitch(String cameraId);
        public String getCurrentCameraId();
    }

    /**
     * Turns a pinch into discrete ±0.1 steps rather than following the scale factor continuously.
     */
    private class ZoomProcessor implements ScaleGestureDetector.OnScaleGestureListener {
        private long touchMovingTimeStamp = 0;

        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false leaves the detector accumulating the scale factor instead of
            // treating the event as handled.
            if (!mIsEnable) {
                return false;
            }
            if (!mScaleGestureEnabled) {
                return false;
            }
            float scaleFactor = detector.getScaleFactor();
            // The timestamp is zero only on the very first scale event, which therefore never
            // steps. It is not cleared at gesture end, so a later gesture can step on its first
            // event.
            if (touchMovingTimeStamp == 0) {
                touchMovingTimeStamp = System.currentTimeMillis();
            }
            if ((System.currentTimeMillis() - touchMovingTimeStamp) >= ZOOM_MINIMUM_WAIT_MILLIS) {
                if (scaleFactor > 1.0f) {
                    onZoomValueAdd(1);
                } else if (scaleFactor < 1.0f) {
                    onZoomValueAdd(-1);
                }
                // The timer restarts after every eligible event, including one with a factor of
                // exactly 1 that changes nothing; the slide bar is shown either way.
                touchMovingTimeStamp = System.currentTimeMillis();
                switchZoomUI(1);
            }
            return true;
        }

        /**
         * Returns true even when zoom is disabled, so the gesture still begins and onScale then
         * ignores it.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!mIsEnable) {
                return true;
            }
            if (!mScaleGestureEnabled) {
                return true;
            }
            if (mOnZoomChangedListener != null) {
                mOnZoomChangedListener.onZoomStart();
            }
            return true;
        }

        /**
         * Reports the end of every gesture, whatever mIsEnable and mScaleGestureEnabled were at
         * its start.
         */
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mOnZoomChangedListener != null) {
                mOnZoomChangedListener.onZoomEnd();
            }
        }
    }

    /**
     * The activity must already hold a layout with these ids, because initialize dereferences the
     * views directly. reset then runs with no listener, so it only draws the 1.0X state without
     * notifying anyone.
     */
    public ZoomManager(Activity activity) {
        mActivity = activity;
        initialize();
        mScaleDetector = new ScaleGestureDetector(mActivity, new ZoomProcessor());
        reset();
    }

    private void initialize() {
        mZoomBar = mActivity.findViewById(R.id.zoom_bar);
        mZoomBarText = mActivity.findViewById(R.id.zoom_bar_text);
        mTurntableView = mActivity.findViewById(R.id.zoom_bar_view);
        mZoomSlideBar = mActivity.findViewById(R.id.zoom_slide_bar);
        mZoomBtnBody = mActivity.findViewById(R.id.zoom_btn_body);
        mZoomText_06 = mActivity.findViewById(R.id.unselect_text_zoom6);
        mZoomText_1 = mActivity.findViewById(R.id.unselect_text_zoom1);
        mZoomText_2 = mActivity.findViewById(R.id.unselect_text_zoom2);
        mSelectZoomText = mActivity.findViewById(R.id.select_text_zoom);
        mZoomText_06.setOnClickListener(this::onZoomBtnClick);
        mZoomText_1.setOnClickListener(this::onZoomBtnClick);
        mZoomText_2.setOnClickListener(this::onZoomBtnClick);
        mZoomText_06.setOnLongClickListener(this::onZoomBtnLongClick);
        mZoomText_1.setOnLongClickListener(this::onZoomBtnLongClick);
        mZoomText_2.setOnLongClickListener(this::onZoomBtnLongClick);
        mTurntableView.setZoomBarChangeListener(this);
        // The countdown always returns to the button row, whatever was shown.
        mCountdownRunnable = () -> switchZoomUI(2);
    }

    /**
     * True hides every zoom view and cancels the pending auto-hide. False shows the bar only when
     * setZoomConfig enabled zoom, then falls back to the button row.
     */
    public void setZoomBarVisibility(boolean hide) {
        Log.d(TAG, "setZoomBarVisibility, isHide: " + hide);
        if (mZoomSlideBar == null || mTurntableView == null || mZoomBtnBody == null) {
            return;
        }
        if (hide) {
            mZoomBar.setVisibility(View.GONE);
            mZoomBtnBody.setVisibility(View.GONE);
            mZoomSlideBar.setVisibility(View.GONE);
            mTurntableView.setVisibility(View.GONE);
            mZoomBar.removeCallbacks(mCountdownRunnable);
        } else {
            if (mSupportZoom) {
                mZoomBar.setVisibility(View.VISIBLE);
            }
            switchZoomUI(2);
        }
    }

    /**
     * Replaces all four margins, leaving only the bottom one; the cast needs the bar's parent to
     * be a RelativeLayout.
     */
    public void setViewMarginBottom(int bottom) {
        if (mZoomBar != null) {
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mZoomBar.getLayoutParams();
            layout.setMargins(0, 0, 0, bottom);
            mZoomBar.setLayoutParams(layout);
        }
    }

    /**
     * mIsEnable gates button clicks, pinch steps and onTouchEvent; the views are disabled as well,
     * so they stop responding.
     */
    public void setEnable(boolean enable) {
        Log.d(TAG, "setEnable: " + enable);
        mIsEnable = enable;
        if (mTurntableView != null) {
            mTurntableView.setEnabled(enable);
        }
        if (mZoomText_06 != null) {
            mZoomText_06.setEnabled(enable);
        }
        if (mZoomText_1 != null) {
            mZoomText_1.setEnabled(enable);
        }
        if (mZoomText_2 != null) {
            mZoomText_2.setEnabled(enable);
        }
    }

    public void setOrientation(int orientation) {
        if (mZoomBarText != null) {
            mZoomBarText.setOrientation(orientation, true);
        }
        if (mZoomText_06 != null) {
            mZoomText_06.setOrientation(orientation, true);
        }
        if (mZoomText_1 != null) {
            mZoomText_1.setOrientation(orientation, true);
        }
        if (mZoomText_2 != null) {
            mZoomText_2.setOrientation(orientation, true);
        }
        if (mSelectZoomText != null) {
            mSelectZoomText.setOrientation(orientation, true);
        }
    }

    /**
     * Ratio meant for the camera; it is at least 1 after onZoomBarChange even while 0.6X is shown.
     */
    public float getCurrentZoomRatio() {
        return mCurrentZoomRatio;
    }

    /**
     * Sets both fields to the same value without clamping or touching the UI.
     */
    public void setCurrentZoomRatio(float currentZoomRatio) {
        mCurrentZoomRatio = currentZoomRatio;
        mCurrentZoomRatioCopy = currentZoomRatio;
    }

    /**
     * The 0.6X button passes 0, which onZoomBarChange lifts to 0.6 in the modes that snap to
     * MIN_COUNT_RATIO. onZoomBarChange also replaces the draw index set just before it with the
     * one it computes.
     */
    private void onZoomBtnClick(View v) {
        if (mIsEnable) {
            int id = v.getId();
            if (id == R.id.unselect_text_zoom6) {
                mTurntableView.setZoomDrawIndex(0);
                onZoomBarChange(0.0f);
            } else if (id == R.id.unselect_text_zoom1) {
                mTurntableView.setZoomDrawIndex(mZoomBarOnceRulerScale);
                onZoomBarChange(1);
            } else if (id == R.id.unselect_text_zoom2) {
                mTurntableView.setZoomDrawIndex(mZoomBarDoubleRulerScale);
                onZoomBarChange(2);
            }
        }
    }

    /**
     * Camera "2" is the one chosen for ratios below 1, and while it is active the whole control is
     * hidden and disabled. Otherwise the 0.6X button is dropped (ONLY_1_2 mode), and re-applying
     * the copied ratio clamps it to mMinRatio and switches to camera "0".
     */
    public void lockVideoMode() {
        Log.d(TAG, "lockVideoMode: ");
        if (mOnZoomChangedListener != null && "2".equals(mOnZoomChangedListener.getCurrentCameraId())) {
            setZoomBarVisibility(true);
            setEnable(false);
            return;
        }
        // The flags must change before updateZoomBtnBodyUI, which reads them to rebuild widths and
        // ticks. onZoomBarChange comes last so it maps the ratio onto the new tick scale.
        setZoomBtnView(false, true, true);
        updateZoomBtnBodyUI();
        changeZoomBtnSelectedCurrent();
        onZoomBarChange(mCurrentZoomRatioCopy);
    }

    public void setShowSeekZoomBar(boolean show) {
        mIsShowSeekZoomBar = show;
    }

    public void setScaleGesture(boolean scaleGesture) {
        mScaleGestureEnabled = scaleGesture;
    }

    /**
     * Restores all three buttons. Re-applying the copied ratio switches back to camera "2" if the
     * copy is still below 1, as happens when lockVideoMode returned early.
     */
    public void unlockVideoMode() {
        Log.d(TAG, "unlockVideoMode: ");
        setEnable(true);
        setZoomBtnView(true, true, true);
        updateZoomBtnBodyUI();
        changeZoomBtnSelectedCurrent();
        setZoomBarVisibility(false);
        onZoomBarChange(mCurrentZoomRatioCopy);
    }

    /**
     * Only stores the flags, and the UI follows once updateZoomBtnBodyUI runs. Returns true when
     * any flag differs, so a caller can tell whether a rebuild is needed.
     */
    public boolean setZoomBtnView(boolean btn06x, boolean btn1x, boolean btn2x) {
        boolean isChange = (mShowBtn_06 != btn06x || mShowBtn_1 != btn1x || mShowBtn_2 != btn2x);
        mShowBtn_06 = btn06x;
        mShowBtn_1 = btn1x;
        mShowBtn_2 = btn2x;
        Log.d(TAG, "setZoomBtnView, btn06x: " + btn06x + ", btn1x: " + btn1x + ", btn2x: " + btn2x + ", isChange: " + isChange);
        return isChange;
    }

    /**
     * Each shown button adds the dimen_40dp width, truncated to whole pixels. With 0.6X shown the
     * ruler gets one extra tick at index 0, which puts the 1X tick at index 1.
     */
    public void updateZoomBtnBodyUI() {
        int width = 0;
        ViewGroup.LayoutParams lp = mZoomBtnBody.getLayoutParams();
        mZoomText_06.setVisibility(View.GONE);
        mZoomText_1.setVisibility(View.GONE);
        mZoomText_2.setVisibility(View.GONE);
        if (mShowBtn_06){
            mZoomText_06.setVisibility(View.VISIBLE);
            width += (int) mActivity.getResources().getDimension(R.dimen.dimen_40dp);
        }
        if (mShowBtn_1){
            mZoomText_1.setVisibility(View.VISIBLE);
            width += (int) mActivity.getResources().getDimension(R.dimen.dimen_40dp);
        }
        if (mShowBtn_2){
            mZoomText_2.setVisibility(View.VISIBLE);
            width += (int) mActivity.getResources().getDimension(R.dimen.dimen_40dp);
        }
        // Must run before setZoomFixedCount, which uses the freshly derived tick count.
        calculateZoomBarRulerScale();
        if (!mShowBtn_06){
            mTurntableView.setZoomFixedCount(mZoomBarCountRulerScale);
        }else {
            mTurntableView.setZoomFixedCount(mZoomBarCountRulerScale + 1);
        }
        lp.width = width;
        mZoomBtnBody.setLayoutParams(lp);
    }

    /**
     * Long-pressing any preset opens the slide bar and consumes the event, so no click follows.
     */
    private boolean onZoomBtnLongClick(View v) {
        switchZoomUI(1);
        return true;
    }

    /**
     * A step up from below mMinRatio (such as from 0.6 with a minimum of 1) jumps straight to 1.0.
     * Otherwise value/10 is rounded to one decimal away from zero and added in decimal, e.g. 1.3
     * plus 1 gives exactly 1.4 with no float drift in the label. 1.0 minus 1 gives 0.9, which
     * onZoomBarChange then clamps.
     */
    @Override
    public void onZoomValueAdd(int value) {
        if(value > 0 && mCurrentZoomRatioCopy < mMinRatio) {
            onZoomBarChange(1.0f); // 1.0x
        } else {
            BigDecimal currentRatio = new BigDecimal(String.valueOf(mCurrentZoomRatioCopy));
            BigDecimal steps = new BigDecimal(String.valueOf(value));
            BigDecimal newRatio = currentRatio.add(steps.divide(new BigDecimal("10"), 1, RoundingMode.UP));
            onZoomBarChange(newRatio.floatValue());
        }
    }

    @Override
    public void onZoomBarChange(float zoomRatio) {
        Log.d(TAG, "onZoomBarChange, zoomRatio: " + zoomRatio);
        int zoomMode = getZoomMode();
        // Below mMinRatio, DEFAULT and ONLY_06_1 snap to 0.6 (0.9 becomes 0.6 with a minimum of
        // 1), while ONLY_1_2 stops at the minimum.
        if(zoomMode == ZOOM_MODE_DEFAULT || zoomMode == ZOOM_MODE_ONLY_06_1) {
            if (zoomRatio < mMinRatio){
                zoomRatio = MIN_COUNT_RATIO;
            }
        }else if (zoomMode == ZOOM_MODE_ONLY_1_2) {
            if (zoomRatio < mMinRatio) {
                zoomRatio = mMinRatio;
            }
        }
        if(zoomRatio > mMaxRatio) {
            zoomRatio = mMaxRatio;
        }
        // The camera only receives ratios of 1 or more; 0.6 is reached by changeCamera selecting
        // camera "2" instead.
        if (zoomRatio >= 1) {
            if (mOnZoomChangedListener != null) {
                mOnZoomChangedListener.onZoomValueChanged(zoomRatio);
            }
        }
        changeCamera(zoomRatio);
        int index = getBtnShowIndex(zoomRatio);
        // The label is the ratio plus X, e.g. 1.4 becomes "1.4X".
        changeZoomBtnSelected(zoomRatio + UNIT_X, index);
        // Every change restarts the 2 second timer, so the slide bar stays open while zooming
        // continues.
        resetCountdownZoomBarShowing();
        mCurrentZoomRatio = Math.max(zoomRatio, 1);
        mCurrentZoomRatioCopy = zoomRatio;
        int rulerScale = 0;
        // Example with min 1, max 8 and 28 ticks: 2.0 gives round(1 × 28/7) = 4, plus 1 for the
        // 0.6X tick, so 5, matching mZoomBarDoubleRulerScale. 0.6 is below the minimum and stays
        // at tick 0.
        if (zoomRatio >= mMinRatio) {
            rulerScale = Math.round((zoomRatio - mMinRatio) * (mZoomBarCountRulerScale / (mMaxRatio - mMinRatio)));
            if (zoomMode == ZOOM_MODE_DEFAULT || zoomMode == ZOOM_MODE_ONLY_06_1){
                rulerScale = rulerScale + 1;
            }
        }
        Log.d(TAG, "onZoomBarChange, rulerScale: " + rulerScale);
        mTurntableView.setZoomDrawIndex(rulerScale);
    }

    /**
     * Slot for the selection label: -1 below 1, 1 for 1 up to 2, and 2 from 2 up. ONLY_1_2 has no
     * -1 slot.
     */
    private int getBtnShowIndex(float zoomRatio) {
        int zoomMode = getZoomMode();
        if (zoomMode == ZOOM_MODE_DEFAULT || zoomMode == ZOOM_MODE_ONLY_06_1) {
            if (zoomRatio < 1) {
                return -1;
            } else if (zoomRatio >= 1 && zoomRatio < 2) {
                return 1;
            } else {
                return 2;
            }
        } else if (zoomMode == ZOOM_MODE_ONLY_1_2) {
            if (zoomRatio >= 1 && zoomRatio < 2) {
                return 1;
            } else {
                return 2;
            }
        }else {
            return 0;
        }
    }

    /**
     * In DEFAULT and ONLY_06_1 this asks for camera "2" below 1 and "0" from 1 up; ONLY_1_2 always
     * asks for "0". It is sent on every change, even when the id stays the same.
     */
    private void changeCamera(float zoomRatio) {
        if (mOnZoomChangedListener != null) {
            int zoomMode = getZoomMode();
            if (zoomMode == ZOOM_MODE_DEFAULT || zoomMode == ZOOM_MODE_ONLY_06_1) {
                mOnZoomChangedListener.changeCameraSwitch(zoomRatio < 1 ? "2" : "0");
            } else if(zoomMode == ZOOM_MODE_ONLY_1_2) {
                mOnZoomChangedListener.changeCameraSwitch("0");
            }
        }
    }

    /**
     * Any combination other than the two exact patterns, such as all three buttons or 1X alone,
     * counts as DEFAULT.
     */
    public int getZoomMode() {
        int zoomMode = ZOOM_MODE_DEFAULT;
        if (mShowBtn_06 && mShowBtn_1 && !mShowBtn_2){
            zoomMode = ZOOM_MODE_ONLY_06_1;
        }
        if (!mShowBtn_06 && mShowBtn_1 && mShowBtn_2){
            zoomMode = ZOOM_MODE_ONLY_1_2;
        }
        Log.d(TAG, "getZoomMode, zoomMode: " + zoomMode);
        return zoomMode;
    }

    /**
     * Example with min 1 and max 8: the span is 7 and the total is 28. That gives once = 1 and
     * double = 28/7 + 1 = 5 in the modes with 0.6X, or 0 and 4 in ZOOM_MODE_ONLY_1_2. The span is
     * truncated to an int, and is at least 1.
     */
    private void calculateZoomBarRulerScale() {
        int zoomSpaceRatio = Math.max(1, (int) (mMaxRatio - mMinRatio));
        mZoomBarCountRulerScale = calculateDivisibleTotal(zoomSpaceRatio);
        int zoomMode = getZoomMode();
        if (zoomMode == ZOOM_MODE_DEFAULT || zoomMode == ZOOM_MODE_ONLY_06_1){
            mZoomBarOnceRulerScale = 1;
            mZoomBarDoubleRulerScale = (mZoomBarCountRulerScale / zoomSpaceRatio) + 1;
        } else if(zoomMode == ZOOM_MODE_ONLY_1_2) {
            mZoomBarOnceRulerScale = 0;
            mZoomBarDoubleRulerScale = (mZoomBarCountRulerScale / zoomSpaceRatio);
        }
        Log.d(TAG, "calculateZoomBarRulerScale, zoomBarCountRulerScale: " + mZoomBarCountRulerScale + ", zoomBarOnceRulerScale: " + mZoomBarOnceRulerScale + ", zoomBarDoubleRulerScale: " + mZoomBarDoubleRulerScale);
    }

    /**
     * Draws 1.0X in the 1X slot without touching the ratio or the ruler.
     */
    public void changeZoomBtnSelectedDefault() {
        changeZoomBtnSelected(ZOOM_TEXT_1, 1);
    }

    /**
     * Redraws the stored selection; lock and unlock call it after the button set changes, so the
     * label moves to its slot for the new mode.
     */
    public void changeZoomBtnSelectedCurrent() {
        changeZoomBtnSelected(mSelectTextValue, mSelectIndexValue);
    }

    /**
     * Rebuilds the selection from the listener's active camera id; with no listener the id is
     * null, so only the copied ratio decides.
     */
    public void changeZoomBtnSelectedCurrentCamera() {
        String cameraId = mOnZoomChangedListener != null ? mOnZoomChangedListener.getCurrentCameraId() : null;
        syncZoomUIFromCameraIdAndRatio(cameraId, mCurrentZoomRatioCopy);
    }

    public void syncZoomUIFromCameraId(String cameraId) {
        syncZoomUIFromCameraIdAndRatio(cameraId, mCurrentZoomRatioCopy);
    }

    /**
     * Updates labels and ruler only, and never notifies the listener or switches camera. Camera
     * "2" or a ratio below 1 selects the 0.6X state, with the camera ratio held at 1.
     */
    public void syncZoomUIFromCameraIdAndRatio(String cameraId, float displayRatio) {
        if ("2".equals(cameraId) || displayRatio < 1.0f) {
            mSelectIndexValue = -1;
            mSelectTextValue = ZOOM_TEXT_06;
            mCurrentZoomRatio = 1.0f;
            mCurrentZoomRatioCopy = 0.6f;
            if (mTurntableView != null) {
                mTurntableView.setZoomDrawIndex(0);
            }
        } else {
            mCurrentZoomRatio = Math.max(displayRatio, 1.0f);
            mCurrentZoomRatioCopy = Math.max(displayRatio, 1.0f);
            mSelectIndexValue = getBtnShowIndex(mCurrentZoomRatioCopy);
            // Ratios within 0.05 of a preset snap to its label: 1.97 shows "2.0X", while 1.5 shows
            // "1.5X".
            if (Math.abs(mCurrentZoomRatioCopy - 2.0f) < 0.05f) {
                mSelectTextValue = ZOOM_TEXT_2;
            } else if (Math.abs(mCurrentZoomRatioCopy - 1.0f) < 0.05f) {
                mSelectTextValue = ZOOM_TEXT_1;
            } else {
                mSelectTextValue = mCurrentZoomRatioCopy + UNIT_X;
            }
            if (mTurntableView != null) {
                int zoomMode = getZoomMode();
                // Same mapping as onZoomBarChange, with the span floored at 1 to avoid a zero
                // divisor. Near-preset ratios then snap to the stored 1X or 2X tick, and the index
                // is kept at 0 or above.
                float scalePerUnit = mZoomBarCountRulerScale / Math.max(mMaxRatio - mMinRatio, 1.0f);
                int rulerScale = zoomMode == ZOOM_MODE_DEFAULT || zoomMode == ZOOM_MODE_ONLY_06_1
                        ? Math.round((mCurrentZoomRatioCopy - mMinRatio) * scalePerUnit) + 1
                        : Math.round((mCurrentZoomRatioCopy - mMinRatio) * scalePerUnit);
                if (Math.abs(mCurrentZoomRatioCopy - 2.0f) < 0.05f) {
                    rulerScale = mZoomBarDoubleRulerScale;
                } else if (Math.abs(mCurrentZoomRatioCopy - 1.0f) < 0.05f) {
                    rulerScale = mZoomBarOnceRulerScale;
                }
                mTurntableView.setZoomDrawIndex(Math.max(rulerScale, 0));
            }
        }
        changeZoomBtnSelected(mSelectTextValue, mSelectIndexValue);
    }

    /**
     * Clears all three alignment rules (addRule with 0 removes a rule) before adding the one for
     * the chosen slot. Every button label is rewritten first so a previously blanked one returns;
     * then the chosen button's label is blanked so the highlighted text is not drawn twice.
     */
    private void changeZoomBtnSelected(String showValue, int index) {
        mSelectTextValue = showValue;
        mSelectIndexValue = index;
        RelativeLayout.LayoutParams layoutParams;
        layoutParams = (RelativeLayout.LayoutParams) mSelectZoomText.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        mZoomBarText.setText(showValue);
        mSelectZoomText.setText(showValue);
        mZoomText_06.setText(ZOOM_TEXT_06);
        mZoomText_1.setText(ZOOM_TEXT_1);
        mZoomText_2.setText(ZOOM_TEXT_2);
        int zoomMode = getZoomMode();
        Log.d(TAG, "changeZoomBtnSelected, showValue: " + showValue + ", index: " + index + ", zoomMode: " + zoomMode);
        if (zoomMode == ZOOM_MODE_DEFAULT){
            switch (index) {
                case -1:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    mZoomText_06.setText("");
                    break;
                case 1:
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    mZoomText_1.setText("");
                    break;
                case 2:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    mZoomText_2.setText("");
                    break;
                default:
                    break;
            }
        }else if (zoomMode == ZOOM_MODE_ONLY_06_1){
            switch (index) {
                case -1:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    mZoomText_06.setText("");
                    break;
                case 1:
                case 2:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    mZoomText_1.setText("");
                    break;
                default:
                    break;
            }
        }else if (zoomMode == ZOOM_MODE_ONLY_1_2){
            switch (index) {
                case 2:
                    mZoomText_2.setText("");
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    break;
                default:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    mZoomText_1.setText("");
                    break;
            }
        }
        mSelectZoomText.setLayoutParams(layoutParams);
    }

    // Mode 1 shows the slide bar, any other mode shows the zoom buttons.
    private void switchZoomUI(int mode) {

        if (mode == 1) {
            // When setShowSeekZoomBar turned the slide bar off, mode 1 changes nothing, not even
            // the timer.
            if (mIsShowSeekZoomBar) {
                mZoomBtnBody.setVisibility(View.GONE);
                mZoomSlideBar.setVisibility(View.VISIBLE);
                mTurntableView.setVisibility(View.VISIBLE);
                resetCountdownZoomBarShowing();
            }
        } else {
            mZoomSlideBar.setVisibility(View.GONE);
            mTurntableView.setVisibility(View.GONE);
            mZoomBtnBody.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters: updateZoomBtnBodyUI recomputes the ticks before the ruler is set and before
     * onZoomBarChange(1.0) maps 1.0 onto them. With a listener set, 1.0 is reported and camera "0"
     * is requested.
     */
    public void reset() {
        Log.d(TAG, "reset");
        switchZoomUI(2);
        mZoomBar.removeCallbacks(mCountdownRunnable);
        updateZoomBtnBodyUI();
        mTurntableView.setZoomDrawIndex(mZoomBarOnceRulerScale);
        onZoomBarChange(1.0f);
        changeZoomBtnSelectedDefault();
    }

    /**
     * Returns to the button row and drops any pending auto-hide, leaving ratio and selection as
     * they were.
     */
    public void onResume() {
        switchZoomUI(2);
        mZoomBar.removeCallbacks(mCountdownRunnable);
    }

    /**
     * Removing first keeps a single pending hide, so the 2000 ms always count from the latest
     * call.
     */
    synchronized private void resetCountdownZoomBarShowing() {
        mZoomBar.removeCallbacks(mCountdownRunnable);
        mZoomBar.postDelayed(mCountdownRunnable, 2000);
    }

    /**
     * Stores the range and listener only; cameraId is just logged. The ticks keep the old span
     * until updateZoomBtnBodyUI or reset recomputes them.
     */
    public void setupZoom(float minRatio, float maxRatio, String cameraId, OnZoomChangedListener listener) {
        Log.d(TAG, "setupZoom, minRatio: " + minRatio + ", maxRatio: " + maxRatio + ", cameraId: " + cameraId);
        mMaxRatio = maxRatio;
        mMinRatio = minRatio;
        mOnZoomChangedListener = listener;
    }

    /**
     * Only stores settings. If wide or zoom is unsupported, both ratios fall back to 1, which
     * shows on the next re-apply or sync.
     */
    public void setZoomConfig(String cameraMode, boolean zoom, boolean wide, boolean double_, boolean scaleGesture) {
        Log.d(TAG, "setZoomConfig, cameraMode: " + cameraMode + ", zoom: " + zoom + ", wide: " + wide + ", supportDouble: " + double_ + ", scaleGesture: " + scaleGesture);
        mCameraMode = cameraMode;
        mSupportZoom = zoom;
        mSupportWide = wide;
        mSupportDouble = double_;
        mScaleGesture = scaleGesture;
        if (!wide || !zoom) {
            mCurrentZoomRatio = 1.0f;
            mCurrentZoomRatioCopy = 1.0f;
        }
    }

    // Picks a ruler tick count around 30 that the zoom span divides evenly.
    private int calculateDivisibleTotal(int zoomSpaceRatio) {
        int defaultTotal = 30;
        int nearestTotal = defaultTotal;
        // Example: a span of 7 does not divide 30, so the scan from 25 stops at 28, the lowest
        // match. If nothing from 25 to 35 divides the span, as for 12 or any span over 35, 30 is
        // kept.
        if (defaultTotal % zoomSpaceRatio == 0) {
            return defaultTotal;
        }
        for (int test = 25; test <= 35; test++) {
            if (test % zoomSpaceRatio == 0) {
                nearestTotal = test;
                break;
            }
        }
        if ((35 % zoomSpaceRatio == 0) && (Math.abs(35 - defaultTotal) < Math.abs(nearestTotal - defaultTotal))) {
            return 35;
        }
        return nearestTotal;
    }

    /**
     * Feeds the detector only when zoom is enabled and a listener is set, so pinches do nothing
     * before setupZoom; returns the detector's result.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsEnable) {
            return false;
        }
        if (mOnZoomChangedListener == null) {
            Log.d(TAG, "onTouchEvent, mOnZoomChangedListener is null");
            return false;
        }
        if (mScaleDetector != null) {
            return mScaleDetector.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Clearing the listener first means reset's onZoomBarChange(1.0) neither reports a ratio nor
     * switches camera, and a later setupZoom must supply a listener again. Returns false, so the
     * back press is never reported as consumed.
     */
    public boolean onBackPressed() {
        mOnZoomChangedListener = null;
        reset();
        return false;
    }

}
