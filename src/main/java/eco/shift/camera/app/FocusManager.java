package eco.shift.camera.app;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.MotionEvent;

import eco.shift.camera.R;
import eco.shift.camera.debug.Log;
import eco.shift.camera.device.CustomHandler;
import eco.shift.camera.ui.focus.FocusDrawable;
import eco.shift.camera.ui.focus.FocusIndicatorView;
import eco.shift.camera.ui.preview.PreviewAreaHelper;
import eco.shift.camera.util.AutoFocusHelper;

/**
 * Touch focus and metering on the preview: a tap focuses and meters there, a long press also
 * locks AE/AF, a drag moves the exposure slider. Before a capture it locks focus (and runs the
 * flash pre-capture) and captures once AF has settled. Runs on the main thread; capture results
 * are posted to it.
 */
public class FocusManager implements MotionManager.MotionListener {
    private static final String TAG = "FocusManager";
    /**
     * A touch focus falls back to continuous AF this long after it settled.
     */
    private static final int RESET_TOUCH_FOCUS_DELAY_MS = 3000;
    /**
     * Longest wait for AF to settle; a lens that never reports is then treated as done.
     */
    private static final int FOCUS_TIMEOUT_MS = 1000;

    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_FOCUSED = 2;

    private final FocusListener mListener;
    private final FocusIndicatorView mIndicator;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mState = STATE_IDLE;
    private boolean mLongPress = false;
    private boolean mAeAfLocked = false;
    private boolean mSucceeded = false;
    private boolean mEvChanged = false;
    /**
     * Set while a capture waits for AF; the handler the capture goes out on.
     */
    private CustomHandler mCaptureHandler;
    private Integer mCapturePreviewIso;
    /**
     * Preview ISO of the newest result, taken before a flash pre-capture changes it.
     */
    private volatile Integer mPreviewIso;

    private final Runnable mResetTouchFocusRunnable = this::cancelAutoFocus;
    private final Runnable mFocusTimeoutRunnable = () -> onAfSettled(false);

    public interface FocusListener {
        void triggerAutoFocus(int afMode, float x, float y);

        void setAeRegion(float x, float y);

        void setAEAFLocked(boolean isLocked, boolean hasSurface);

        void cancelAutoFocus();

        void startFaceDetection();

        void stopFaceDetection();

        Range getAeCompensationRange();

        void setExposureCompensation(int value);

        void cameraCapture(boolean checkAfState, Integer prePreviewIso);

        String getFlashMode();

        boolean isCountingDown();

        boolean checkAfStateBeforeCapture();

        boolean isAutoFocusRegionSupported();

        boolean isAutoExposureRegionSupported();

        boolean isManualExposureSupport();

        boolean enableAeAfSeparate();

        void lockFocus();

        void triggerPreCapture();

        void setSwipeEnabled(boolean enabled);

        Rect getPreviewTouchArea();
    }

    public FocusManager(AppController controller, FocusListener listener) {
        mListener = listener;
        mIndicator = controller.getActivity().findViewById(R.id.focus_ring);
        mIndicator.setOnFocusChangeListener(new FocusIndicatorView.OnFocusChangeListener() {
            @Override
            public void setAfPoint(int x, int y) {
                float[] point = normalize(x, y);
                mListener.triggerAutoFocus(CaptureRequest.CONTROL_AF_MODE_AUTO, point[0], point[1]);
                rescheduleReset();
            }

            @Override
            public void setAePoint(int x, int y) {
                float[] point = normalize(x, y);
                mListener.setAeRegion(point[0], point[1]);
                rescheduleReset();
            }

            @Override
            public boolean enableAeAfSeparate() {
                return mListener.enableAeAfSeparate();
            }

            @Override
            public void setSwipeEnabled(boolean swipeEnable) {
                mListener.setSwipeEnabled(swipeEnable);
            }
        });
        mIndicator.setEvoChangedListener((slider, progress) -> {
            Range range = mListener.getAeCompensationRange();
            if (range != null) {
                int lower = (Integer) range.getLower();
                int upper = (Integer) range.getUpper();
                // Progress 0.5 is the middle of the slider, EV 0.
                mListener.setExposureCompensation(Math.round(lower + progress * (upper - lower)));
                mEvChanged = true;
                rescheduleReset();
            }
        });
    }

    /**
     * Tap position in the preview overlay, which lies over the preview area, to 0..1, as the
     * metering regions need.
     */
    private float[] normalize(float x, float y) {
        Rect area = PreviewAreaHelper.instance().getPreviewArea();
        if (area == null || area.isEmpty()) {
            area = new Rect(0, 0, mIndicator.getWidth(), mIndicator.getHeight());
        }
        float nx = x / Math.max(1, area.width());
        float ny = y / Math.max(1, area.height());
        return new float[]{Math.max(0f, Math.min(1f, nx)), Math.max(0f, Math.min(1f, ny))};
    }

    public void onSingleTapUp(int x, int y) {
        Log.d(TAG, "onSingleTapUp, x = " + x + ", y = " + y);
        if (mCaptureHandler != null) {
            return;
        }
        mHandler.removeCallbacks(mResetTouchFocusRunnable);
        // A new tap releases an earlier long-press lock.
        if (mAeAfLocked) {
            mAeAfLocked = false;
            mListener.setAEAFLocked(false, true);
        }
        mLongPress = false;
        mSucceeded = false;
        mState = STATE_FOCUSING;
        mListener.stopFaceDetection();
        mIndicator.setPreviewTouchArea(mListener.getPreviewTouchArea());
        mIndicator.setFocusLocation(x, y);
        mIndicator.showStart();
        mIndicator.showManualExposure(mListener.isManualExposureSupport());
        // The slider starts in the middle again, so the exposure does too.
        if (mEvChanged) {
            mEvChanged = false;
            mListener.setExposureCompensation(0);
        }
        float[] point = normalize(x, y);
        mListener.triggerAutoFocus(CaptureRequest.CONTROL_AF_MODE_AUTO, point[0], point[1]);
        mListener.setAeRegion(point[0], point[1]);
        mHandler.postDelayed(mFocusTimeoutRunnable, FOCUS_TIMEOUT_MS);
    }

    /**
     * Follows onSingleTapUp: a long press locks AE/AF once the focus settles.
     */
    public void setLongPress(boolean longPress) {
        mLongPress = longPress;
        mIndicator.setLongPress(longPress);
        if (longPress && mState == STATE_FOCUSED) {
            lockAeAf();
            mHandler.removeCallbacks(mResetTouchFocusRunnable);
        }
    }

    private void lockAeAf() {
        mAeAfLocked = true;
        mIndicator.setLockFlag(FocusDrawable.FLAG_AF_LOCK | FocusDrawable.FLAG_AE_LOCK);
        mListener.setAEAFLocked(true, true);
    }

    /**
     * Called on the camera thread with every preview result.
     */
    public void onCaptureCompleted(TotalCaptureResult result) {
        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        if (iso != null) {
            mPreviewIso = iso;
        }
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        // No AF state means a fixed-focus lens, which is always settled.
        boolean settled = afState == null
                || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
        if (settled) {
            boolean success = afState == null
                    || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            mHandler.post(() -> {
                if (mState == STATE_FOCUSING || mCaptureHandler != null) {
                    Log.d(TAG, "onCaptureCompleted, af settled: " + AutoFocusHelper.getAfState(afState));
                    onAfSettled(success);
                }
            });
        }
    }

    private void onAfSettled(boolean success) {
        mHandler.removeCallbacks(mFocusTimeoutRunnable);
        if (mState == STATE_FOCUSING) {
            mState = STATE_FOCUSED;
            mSucceeded = success;
            if (mLongPress) {
                lockAeAf();
            } else {
                rescheduleReset();
            }
            if (success) {
                mIndicator.showSuccess(false);
            } else {
                mIndicator.showFail(false);
            }
        }
        if (mCaptureHandler != null) {
            capture();
        }
    }

    private void rescheduleReset() {
        mHandler.removeCallbacks(mResetTouchFocusRunnable);
        if (mState == STATE_FOCUSED && !mAeAfLocked) {
            mHandler.postDelayed(mResetTouchFocusRunnable, RESET_TOUCH_FOCUS_DELAY_MS);
        }
    }

    /**
     * Captures once focus has settled. A touch focus or a lock already holds the lens where the
     * user wants it, so those capture at once.
     */
    public void focusAndCapture(CustomHandler handler) {
        mCaptureHandler = handler;
        mCapturePreviewIso = mPreviewIso;
        mHandler.removeCallbacks(mResetTouchFocusRunnable);
        String flash = mListener.getFlashMode();
        if ("on".equals(flash) || "auto".equals(flash)) {
            mListener.triggerPreCapture();
        }
        if (mAeAfLocked || mState == STATE_FOCUSED) {
            capture();
            return;
        }
        mListener.lockFocus();
        mHandler.postDelayed(mFocusTimeoutRunnable, FOCUS_TIMEOUT_MS);
    }

    private void capture() {
        CustomHandler handler = mCaptureHandler;
        Integer iso = mCapturePreviewIso;
        mCaptureHandler = null;
        mHandler.removeCallbacks(mFocusTimeoutRunnable);
        handler.postRunnable(() -> mListener.cameraCapture(false, iso));
    }

    /**
     * Back to continuous AF and auto exposure, also after every capture, which locked AE.
     */
    public void cancelAutoFocus() {
        clearTouchFocus();
        mListener.cancelAutoFocus();
        mListener.startFaceDetection();
    }

    /**
     * The session is going away; only the UI and state are dropped.
     */
    public void resetTouchFocus() {
        clearTouchFocus();
    }

    private void clearTouchFocus() {
        mHandler.removeCallbacks(mResetTouchFocusRunnable);
        mHandler.removeCallbacks(mFocusTimeoutRunnable);
        mState = STATE_IDLE;
        mSucceeded = false;
        mLongPress = false;
        mAeAfLocked = false;
        mCaptureHandler = null;
        mIndicator.clear();
        if (mEvChanged) {
            mEvChanged = false;
            mListener.setExposureCompensation(0);
        }
    }

    public void onPreviewStarted() {
        clearTouchFocus();
    }

    /**
     * A moved device sees another scene, so a touch focus made on the old one is dropped.
     */
    @Override
    public void onMoving() {
        if (mState != STATE_IDLE && !mAeAfLocked && mCaptureHandler == null) {
            cancelAutoFocus();
        }
    }

    public boolean getAeAfLock() {
        return mAeAfLocked;
    }

    public boolean isSucceeded() {
        return mState == STATE_FOCUSED && mSucceeded;
    }

    public boolean onDown(MotionEvent e) {
        return mIndicator.onDown(e);
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return mIndicator.onScroll(e1, e2, distanceX, distanceY);
    }

    public boolean onFling(MotionEvent e) {
        return mIndicator.onFling(e);
    }

    public void setOrientation(int orientation) {
        mIndicator.setOrientation(orientation);
    }
}
