/*
 * Draws a panorama capture guide: a background strip with a faint horizontal midline, the stitched
 * preview bitmap, a frame marking where the current camera view sits on it, and arrows and a tip
 * text that tell the user which way to move. Each result comes in through setPreviewImage. Under a
 * shared lock it stores the bitmap and detector state, then updatePosition maps the reported
 * center into strip coordinates to place the frame, and updateState compares the frame's height to
 * the strip's to find vertical drift. onDraw reads the same fields under that lock. setInputSize,
 * setOutputSize and setPreviewImageSize must be called before results arrive, or the frame cannot
 * be placed.
 */
package eco.shift.camera.module.panorama;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Size;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import eco.shift.camera.R;
import eco.shift.camera.debug.Log;
import eco.shift.camera.util.DimensUtil;

public class RearPanoramaView extends RelativeLayout {

    public static final String TAG = "RearPanoramaView";

    private static final float VERTICAL_THRESHOLD = 25F;
    /**
     * Static, so one lock is shared by every instance; it keeps onDraw from reading the bitmap,
     * center and states while setPreviewImage or reset is changing them.
     */
    private static final Object mLock = new Object();
    private static final int STATE_VERTICAL_NORMAL = 0;
    private static final int STATE_VERTICAL_TO_UP = 1;
    private static final int STATE_VERTICAL_TO_DOWN = 2;
    private TextView mCaptureTips;
    private TextView mDirectionTextview;
    private Bitmap mPreviewBitmap = null;
    /**
     * Frame center in strip coordinates, x then y, before the top margin is added.
     */
    private float[] mCenter = new float[2];
    /**
     * Last detector result; -1 means none yet, which reset restores, and RESULT_SLOW_DOWN turns
     * the frame red and swaps in the slow-down arrow and tip.
     */
    private int mProcessState = -1;
    // 0: 왼쪽 방향, 1: 오른쪽 방향
    private int mDirection = 1;
    private Size mInputSize = null;

    private int mOutputWidth = -1;
    private int mOutputHeight = -1;
    private int mPreviewImageWidth = -1;
    private int mPreviewImageHeight = -1;

    /**
     * Vertical drift of the frame, derived only in updateState and cleared by reset.
     */
    private int mVerticalState = STATE_VERTICAL_NORMAL;

    private Matrix mMatrix = new Matrix();
    private Drawable mBackgroundDrawable = null;
    private Paint mPaint;
    private Paint mLinePaint;

    /**
     * Recomputed on every draw in drawBackground, so tap hit tests and drift checks use the strip
     * bounds from the last draw, which are empty before the first one.
     */
    private Rect mPanoramaPreviewRect = new Rect();

    private RectF mFrameRect = new RectF();
    /**
     * Only its left and top are used, as the draw origin of the preview bitmap.
     */
    private RectF mBitmapRect = new RectF();

    private Drawable mArrowLeft = null;
    private Drawable mArrowLeftFast = null;
    private Drawable mArrowRight = null;
    private Drawable mArrowRightFast = null;
    private Drawable mArrowUp = null;
    private Drawable mArrowDown = null;
    private Drawable mArrowMoveLeft = null;
    private Drawable mArrowMoveRight = null;
    private Drawable mArrowMoveLeftUp = null;
    private Drawable mArrowMoveLeftDown = null;
    private Drawable mArrowMoveRightUp = null;
    private Drawable mArrowMoveRightDown = null;

    private int mArrowWidth;
    private int mArrowHeight;
    private int mArrowMargin;
    private int mViewWidth;
    private int mViewHeight;
    private int mDirectionTextMargin;

    private int mTopMargin;

    private Paint mRectPaint;

    /**
     * Controls only the frame's alpha: fully opaque while capturing, fully transparent otherwise.
     */
    private boolean mPanoramaCapturing = false;

    private Context mContext;

    private PanoramaModule.State mState;

    private AppCompatTextView mErrorMsgText;

    public RearPanoramaView(Context context) {
        super(context);
        initialize(context);
    }

    public RearPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RearPanoramaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Loads every drawable, dimension and paint once, so the draw methods allocate nothing but the
     * arrow Rects.
     */
    private void initialize(Context context) {
        this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mContext = context;
        mBackgroundDrawable = mContext.getDrawable(R.drawable.pano_progress_preview_bg);
        mArrowMoveLeft = mContext.getDrawable(R.drawable.ic_pano_pan_left);
        mArrowMoveRight = mContext.getDrawable(R.drawable.ic_pano_pan_right);
        mArrowMoveLeftUp = mContext.getDrawable(R.drawable.ic_pano_move_up_left);
        mArrowMoveLeftDown = mContext.getDrawable(R.drawable.ic_pano_move_down_left);
        mArrowMoveRightUp = mContext.getDrawable(R.drawable.ic_pano_move_up_right);
        mArrowMoveRightDown = mContext.getDrawable(R.drawable.ic_pano_move_down_right);
        mArrowLeft = mContext.getDrawable(R.drawable.ic_pano_right);
        mArrowLeftFast = mContext.getDrawable(R.drawable.ic_pano_right_slow_down);
        mArrowRight = mContext.getDrawable(R.drawable.ic_pano_left);
        mArrowRightFast = mContext.getDrawable(R.drawable.ic_pano_left_slow_down);
        mArrowUp = mContext.getDrawable(R.drawable.ic_pano_up);
        mArrowDown = mContext.getDrawable(R.drawable.ic_pano_down);

        Resources res = mContext.getResources();
        // Strip width is taken from the screen width rather than from this view's measured width.
        mViewWidth = DimensUtil.getScreenWidth();
        mViewHeight = res.getDimensionPixelSize(R.dimen.panorama_preview_height_back);
        mTopMargin = res.getDimensionPixelSize(R.dimen.panorama_preview_margin_top);

        mArrowWidth = res.getDimensionPixelSize(R.dimen.panorama_arrow_width);
        mArrowHeight = res.getDimensionPixelSize(R.dimen.panorama_arrow_height);
        mArrowMargin = res.getDimensionPixelSize(R.dimen.panorama_arrow_margin);

        mDirectionTextMargin = res.getDimensionPixelSize(R.dimen.panorama_direction_text_margin);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(2f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(2f);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setAlpha(60);

        mRectPaint = new Paint();
        mRectPaint.setAntiAlias(true);
        mRectPaint.setStrokeWidth(3f);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setColor(Color.RED);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCaptureTips = findViewById(R.id.pano_capture_tips);
        mDirectionTextview = findViewById(R.id.pano_direction_info_text);
    }

    public int getDirection() {
        return mDirection;
    }

    /**
     * A tap inside the strip flips the direction between 0 and 1 and returns true to consume it.
     * Nothing is invalidated here, so the new side shows on the next redraw, and the tips change
     * on the next setPreviewImage or updateCaptureTips call.
     */
    public boolean onSingleTapUp(MotionEvent event) {
        if (mPanoramaPreviewRect.contains((int) event.getRawX(), (int) event.getRawY())) {
            if (mDirection == 0) {
                mDirection = 1;
            } else {
                mDirection = 0;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // The background is drawn outside the lock because it uses only the fixed sizes.
        synchronized (mLock) {
            drawBitmap(canvas); // 합치기 화면 표시 부분.
            drawFrameRect(canvas); // 작은 직사각형으로된 시야각 표시 영역.
            drawArrowDrawableH(canvas);
            drawArrowDrawableV(canvas);
        }
    }

    private void drawBackground(Canvas canvas) {
        // Strip spans the full width and mViewHeight below mTopMargin; its midline is the
        // reference that updateState measures drift against.
        mPanoramaPreviewRect.set(0, mTopMargin,
                mViewWidth,mViewHeight + mTopMargin);
        mBackgroundDrawable.setBounds(mPanoramaPreviewRect);
        mBackgroundDrawable.draw(canvas);
        canvas.drawLine(0, mTopMargin + mViewHeight / 2,
                mViewWidth, mTopMargin + mViewHeight / 2, mLinePaint);// 파노라마 모드에서 상단에 나타나는 수평선 표시.
    }

    private void drawBitmap(Canvas canvas) {
        if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()) {
            canvas.drawBitmap(mPreviewBitmap, mBitmapRect.left, mBitmapRect.top, mPaint); // 합치기 화면 표시 부분.
        }
    }

    private void drawFrameRect(Canvas canvas) {
        // The slow-down state or any vertical drift turns the frame red.
        int frameColor = mProcessState != PositionDetector.RESULT_SLOW_DOWN ?
                Color.WHITE : Color.RED;
        frameColor = mVerticalState != STATE_VERTICAL_NORMAL ? Color.RED : frameColor;
        mRectPaint.setColor(frameColor);
        // Alpha is set after the color, because setColor also replaces the alpha.
        mRectPaint.setAlpha(mPanoramaCapturing ? 255 : 0);
        canvas.drawRect(mFrameRect, mRectPaint);// 작은 직사각형으로된 시야각 표시 영역.
    }

    private void drawArrowDrawableH(Canvas canvas) {
        Drawable arrow = null;
        Rect rect = new Rect();
        // Direction 0 puts the arrow left of the frame, direction 1 to its right; the slow-down
        // state swaps in the slow-down arrow.
        switch (mDirection) {
            case 0:
                arrow = mProcessState == PositionDetector.RESULT_SLOW_DOWN ?
                        mArrowLeftFast : mArrowLeft;
                rect.set((int) (mFrameRect.left - mArrowMargin - mArrowWidth), (int) (mFrameRect.centerY() - mArrowHeight / 2),
                        (int) (mFrameRect.left - mArrowMargin), (int) (mFrameRect.centerY() + mArrowHeight / 2));
                break;
            case 1:
                arrow = mProcessState == PositionDetector.RESULT_SLOW_DOWN ?
                        mArrowRightFast : mArrowRight;
                rect.set((int) (mFrameRect.right + mArrowMargin), (int) (mFrameRect.centerY() - mArrowHeight / 2),
                        (int) (mFrameRect.right + mArrowMargin + mArrowWidth), (int) (mFrameRect.centerY() + mArrowHeight / 2));
                break;
        }
        arrow.setBounds(rect);
        arrow.draw(canvas);
    }

    /**
     * Places the corrective arrow on the side the user must move toward: drift up (TO_UP) draws
     * the down arrow below the frame, drift down draws the up arrow above it, each half an arrow
     * margin away.
     */
    private void drawArrowDrawableV(Canvas canvas) {
        Drawable arrow = null;
        Rect rect = new Rect();
        switch (mVerticalState) {
            case STATE_VERTICAL_TO_UP:
                arrow = mArrowDown;
                rect.set((int) (mFrameRect.centerX() - mArrowWidth / 2), (int) (mFrameRect.bottom + mArrowMargin / 2),
                        (int) (mFrameRect.centerX() + mArrowWidth / 2), (int) (mFrameRect.bottom + mArrowMargin / 2 + mArrowHeight));
                break;
            case STATE_VERTICAL_TO_DOWN:
                arrow = mArrowUp;
                rect.set((int) (mFrameRect.centerX() - mArrowWidth / 2), (int) (mFrameRect.top - mArrowMargin / 2 - mArrowHeight),
                        (int) (mFrameRect.centerX() + mArrowWidth / 2), (int) (mFrameRect.top - mArrowMargin / 2));
                break;
        }
        // Nothing is drawn when there is no drift, or when the module state is anything other than
        // STARTED.
        if (arrow != null && mState == PanoramaModule.State.STARTED) {
            arrow.setBounds(rect);
            arrow.draw(canvas);
        }
    }

    /**
     * Vertical drift takes priority over speed. A drift tip shows one diagonal icon on the left, a
     * normal tip shows the same pan icon on both sides, and the slow-down tip shows none because
     * leftDrawable stays null.
     */
    public void updateCaptureTips() {
        if (mCaptureTips == null) {
            return;
        }
        int resId = 0;
        Drawable leftDrawable = null;
        Drawable rightDrawable = null;
        switch (mDirection) {
            case 0:
                if (mVerticalState == STATE_VERTICAL_TO_UP) {
                    resId = R.string.tip_for_move_down;
                    leftDrawable = mArrowMoveLeftDown;
                } else if (mVerticalState == STATE_VERTICAL_TO_DOWN) {
                    resId = R.string.tip_for_move_up;
                    leftDrawable = mArrowMoveLeftUp;
                } else {
                    if (mProcessState != PositionDetector.RESULT_SLOW_DOWN) {
                        resId = R.string.tip_for_move_left;
                        leftDrawable = mArrowMoveLeft;
                    } else {
                        resId = R.string.tip_for_move_slow;
                    }
                    // Outside a drift the icon is mirrored to both sides; in the slow-down case
                    // both are null.
                    rightDrawable = leftDrawable;
                }
                break;
            case 1:
                if (mVerticalState == STATE_VERTICAL_TO_UP) {
                    resId = R.string.tip_for_move_down;
                    leftDrawable = mArrowMoveRightDown;
                } else if (mVerticalState == STATE_VERTICAL_TO_DOWN) {
                    resId = R.string.tip_for_move_up;
                    leftDrawable = mArrowMoveRightUp;
                } else {
                    if (mProcessState != PositionDetector.RESULT_SLOW_DOWN) {
                        resId = R.string.tip_for_move_right;
                        leftDrawable = mArrowMoveRight;
                    } else {
                        resId = R.string.tip_for_move_slow;
                    }
                    rightDrawable = leftDrawable;
                }
                break;
        }
        mCaptureTips.setText(resId);
        mCaptureTips.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
    }

    public void setInputSize(Size size) {
        mInputSize = size;
    }

    public void setOutputSize(int width,int height){
        mOutputWidth = width;mOutputHeight = height;
    }

    public void setPreviewImageSize(int width,int height){
        mPreviewImageWidth = width;mPreviewImageHeight = height;
    }

    /**
     * Shows the tips and hides the direction hint; mCaptureTips is assumed inflated here, unlike
     * in reset and updateCaptureTips.
     */
    public void start() {
        if (mCaptureTips.getVisibility() == View.GONE) {
            mCaptureTips.setVisibility(View.VISIBLE);
        }
        if (mDirectionTextview != null) {
            mDirectionTextview.setVisibility(View.GONE);
        }
        mPanoramaCapturing = true;
    }

    /**
     * Hides the frame by emptying it (updateState then reports no drift) and restores the tips and
     * direction hint to their pre-capture visibility.
     */
    public void reset() {
        mPanoramaCapturing = false;
        if (mCaptureTips != null) {
            mCaptureTips.setVisibility(View.GONE);
        }
        if (mDirectionTextview != null) {
            mDirectionTextview.setVisibility(View.VISIBLE);
        }
        mFrameRect.setEmpty();
        synchronized (mLock) {
            mCenter[0] = mCenter[1] = 0f;
            mProcessState = -1;
            mVerticalState = STATE_VERTICAL_NORMAL;
        }
    }

    /**
     * Frame height is always the strip height and its width follows the input aspect ratio. With a
     * center, the point is scaled from output to preview-image coordinates and the bitmap fills
     * the strip. Without one, the frame is parked at the start edge for the current direction.
     */
    private void updatePosition(float[] center) {
        if (mInputSize == null) {
            Log.e(TAG, "updatePosition, mInputSize = " + mInputSize);
            return;
        }
        float height = mViewHeight;
        // Example: input 1920x1080 with a 300 px strip gives ratio 0.5625 and a frame 168.75 px
        // wide.
        float ratio = mInputSize.getHeight() / (float) mInputSize.getWidth();
        float width = mViewHeight * ratio;
        if (center != null && center.length == 2) {
            mMatrix.reset();
            // Example: output 4000x1000 and preview image 1000x250 give scale 0.25, so center
            // (2000, 500) maps to (500, 125).
            mMatrix.postScale(mPreviewImageWidth / (float) mOutputWidth,mPreviewImageHeight / (float) mOutputHeight);
            mMatrix.mapPoints(mCenter, center);
            mBitmapRect.set(0, mTopMargin,
                    mViewWidth, mTopMargin + mViewHeight);
        } else {
            if (mDirection == 1) {
                mCenter[0] = width / 2f;
                mBitmapRect.set(0, mTopMargin,
                        mViewWidth, mTopMargin + mViewHeight);
            } else if (mDirection == 0) {
                // Direction 0 parks the frame at the right edge. With the 168.75 px frame, its
                // center is 84.375 px in from getWidth() and the bitmap is drawn starting 168.75
                // px left of the strip's right end.
                mCenter[0] = getWidth() - width / 2f;
                mBitmapRect.set(mViewWidth - width, mTopMargin,
                        mViewWidth, mTopMargin + mViewHeight);
            }
            mCenter[1] = height / 2f;
        }

        mFrameRect.set(mCenter[0] - width / 2f,
                mCenter[1] - height / 2f,
                mCenter[0] + width / 2f,
                mCenter[1] + height / 2f);

        // The center was computed in strip-local coordinates, so the top margin is added last to
        // match the strip's on-screen position.
        mFrameRect.offset(0, mTopMargin);
    }

    /**
     * Classifies drift from the difference between the frame's center and the strip's center. The
     * 25 px band either way counts as level, and an empty frame counts as level too.
     */
    private void updateState() {
        mVerticalState = STATE_VERTICAL_NORMAL;
        if (mFrameRect == null || mFrameRect.isEmpty()) {
            return;
        }
        // Example: strip height 300, mapped center y 110; the offset is 110 - 150 = -40, below
        // -25, so TO_UP, which shows the down arrow and the move-down tip.
        float offset = mFrameRect.centerY() - mPanoramaPreviewRect.centerY();
        if (offset < -VERTICAL_THRESHOLD) {
            mVerticalState = STATE_VERTICAL_TO_UP;
        } else if (offset > VERTICAL_THRESHOLD) {
            mVerticalState = STATE_VERTICAL_TO_DOWN;
        }
    }

    /**
     * Per-result entry point: it updates all drawing state atomically under the lock, requests a
     * redraw, then refreshes the tips.
     */
    public void setPreviewImage(Bitmap bitmap, float[] center, int processState) {
        synchronized (mLock) {
            mPreviewBitmap = bitmap;
            mProcessState = processState;
            // A null center means no position yet: the frame is parked at the start edge but kept
            // invisible.
            mPanoramaCapturing = center != null;
            updatePosition(center);
            updateState();
            invalidate();
        }
        // Runs outside the lock and only reads the states just written, updating the TextView.
        updateCaptureTips();
    }

    /**
     * The error text is created and added at the top center only on the first call; later calls
     * just make it visible again.
     */
    public void showErrorMsg() {
        if (mErrorMsgText == null) {
            mErrorMsgText = new AppCompatTextView(getContext());
            mErrorMsgText.setText(R.string.panorama_guide_can_not_capture);
            mErrorMsgText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.panorama_error_text_size));
            mErrorMsgText.setTextColor(Color.WHITE);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.topMargin = getResources().getDimensionPixelSize(R.dimen.panorama_error_margin_top);
            mErrorMsgText.setLayoutParams(lp);
            addView(mErrorMsgText);
        }
        mErrorMsgText.setVisibility(View.VISIBLE);
    }

    public void hideErrorMsg() {
        if (mErrorMsgText != null && mErrorMsgText.getVisibility() == View.VISIBLE) {
            mErrorMsgText.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the strip height between the two preset dimensions; it takes effect on the next
     * updatePosition and draw, and the initial value matches the back camera.
     */
    public void setBackCamera(boolean isBackCamera) {
        Context context = mContext;
        if (isBackCamera) {
            mViewHeight = context.getResources().getDimensionPixelSize(R.dimen.panorama_preview_height_back);
        } else {
            mViewHeight = context.getResources().getDimensionPixelSize(R.dimen.panorama_preview_height_wide);
        }
    }

    /**
     * Only the vertical arrows depend on this state; they are drawn while it is STARTED.
     */
    public void setState(PanoramaModule.State state) {
        mState = state;
    }

    public void destroy(){
    }
}
