/*
 * Draws a shallow arc slider: a background circle whose top 30 degrees span the padded width,
 * small and large tick dots, an auto icon at the left end, a reset icon at the right end and a
 * pointer drawable at the current angle. Angles run from START_ANGLE on the left to END_ANGLE on
 * the right, and every point is placed at the centre minus the radius times the cos and sin of its
 * angle. setTitleList sets the tick spacing from the number of titles and puts the pointer on the
 * given index. Drags then move sweepAngle away from lastAngle by the horizontal finger travel and
 * report index changes, and a release either handles a reset or auto tap or snaps the pointer to
 * the nearest tick. onDraw recomputes mRadius from the width, and the touch code and both hit
 * rectangles reuse that cached value.
 */
package eco.shift.camera.ui.pro;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import eco.shift.camera.R;
import eco.shift.camera.util.CameraUtil;
import eco.shift.camera.util.VibratorUtil;

import java.util.ArrayList;

public class ArcSeekBar extends View {

    private static final String TAG = "ArcSeekBar";

    private float mArcSeekBarBgWidth;
    private float mLeftPadding;
    private float mRightPadding;
    private float mPadding;
    private int mArcSeekBarBg;
    private float mArcSeekBarMinRadius;
    private float mArcSeekBarMaxRadius;
    private float mArcSeekBarSlideWidth;
    private float mArcSeekBarAutoWidth;

    private final float START_ANGLE = 75.0f;
    private final float SWEEP_ANGLE = 30.0f;
    private final float END_ANGLE = START_ANGLE + SWEEP_ANGLE;
    /**
     * (75 + 105) / 2 - 75 = 15 degrees, half the sweep. The radius formula uses it to put the arc
     * ends at the padded edges, and the auto icon is tilted by it.
     */
    private final float HALF_SWEEP_ANGLE = (START_ANGLE + END_ANGLE) / 2.0f - START_ANGLE;
    /**
     * Angle the pointer held when the last gesture ended or setTitleList ran. Each move adds the
     * finger travel to this value, not to sweepAngle.
     */
    private float lastAngle = START_ANGLE;// 75.0f
    /**
     * Current pointer angle in degrees. The touch code keeps it between START_ANGLE and END_ANGLE
     * - mStepN.
     */
    private float sweepAngle = START_ANGLE;// 75.0f
    /**
     * Cached by onDraw and setTitleList. The hit rectangles and the drag conversion read it, so
     * they use whatever width the last computation saw.
     */
    private float mRadius;
    /**
     * Spacing of the small tick dots in degrees; setTitleList replaces it.
     */
    private float mStep = 0.5882353f;
    /**
     * Spacing of the major marks and of the snap positions. It stays 0 until setTitleList runs,
     * and no major marks are drawn until then.
     */
    private float mStepN = 0.0f;
    /**
     * Drag anchor in view pixels; drags are measured from startX only.
     */
    private float startX;
    private float startY;
    private Drawable mIndicator;
    private Drawable mAutoIcon;
    private Drawable mResetIcon;

    /**
     * Drags report the index, and a release reports a reset or auto tap.
     */
    public interface OnArcSeekBarValueChangedListener {
        void onArcSeekBarValueChanged(int index);
        void onArcSeekBarResetValueClick();
        void onArcSeekBarAutoClick();
    }

    private OnArcSeekBarValueChangedListener mOnArcSeekBarValueChangedListener;
    private Paint mPaintBg;
    private Paint mArcIndicatorPaint;
    private int mIndicatorColor;
    private ArrayList<String> mTitleList;
    /**
     * Last index reported to the listener, so moves that stay within one index send nothing.
     */
    private int mIndex;

    public ArcSeekBar(Context context) {
        this(context, null);
    }

    public ArcSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributeSet(context, attrs);
        initialize();
    }

    private void initAttributeSet(Context context, AttributeSet attributeSet) {
        // The padding attributes default to -1 to mark them unset. The colours fall back to white
        // for the ticks and pointer ring paint and red for the background ring.
        try (TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ArcSeekBar)) {
            mLeftPadding = typedArray.getDimensionPixelSize(R.styleable.ArcSeekBar_left_padding, -1);
            mRightPadding = typedArray.getDimensionPixelSize(R.styleable.ArcSeekBar_right_padding, -1);
            mIndicatorColor = typedArray.getColor(R.styleable.ArcSeekBar_indicator_color, Color.WHITE);
            mArcSeekBarBg = typedArray.getColor(R.styleable.ArcSeekBar_arc_seek_bar_background, Color.RED);
        }
    }

    /**
     * 初始化数据
     */
    private void initialize() {
        mArcSeekBarBgWidth = getResources().getDimension(R.dimen.manual_seekbar_width);
        // The dimensions stand in only for padding the layout leaves unset (-1).
        mLeftPadding = mLeftPadding >= 0 ? mLeftPadding : getResources().getDimension(R.dimen.manual_seekbar_padding_left);
        mRightPadding = mRightPadding >= 0 ? mRightPadding : getResources().getDimension(R.dimen.manual_seekbar_padding_right);
        mArcSeekBarMinRadius = getResources().getDimension(R.dimen.manual_seekbar_min_radius);
        mArcSeekBarMaxRadius = getResources().getDimension(R.dimen.manual_seekbar_max_radius);
        mArcSeekBarSlideWidth = getResources().getDimension(R.dimen.manual_seekbar_slide_width);
        mArcSeekBarAutoWidth = getResources().getDimension(R.dimen.manual_seekbar_auto_width);
        mIndicator = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_manual_pointer, null);
        mResetIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_manual_auto_inactive, null);
        mAutoIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_manual_auto_location, null);

        // Only this sum is used, in the radius formula.
        mPadding = mLeftPadding + mRightPadding;

        mArcIndicatorPaint = new Paint();
        mArcIndicatorPaint.setStyle(Paint.Style.FILL);
        mArcIndicatorPaint.setAntiAlias(true);
        mArcIndicatorPaint.setColor(mIndicatorColor);

        // The background is a stroked circle, so mArcSeekBarBgWidth is the thickness of its band.
        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.STROKE);
        mPaintBg.setColor(mArcSeekBarBg);
        mPaintBg.setStrokeWidth(mArcSeekBarBgWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is fixed at twice the ring's stroke width, whatever the parent offers.
        int heightSize = Math.round(2.0f * mArcSeekBarBgWidth);
        setMeasuredDimension(widthMeasureSpec, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the padded width divided by sin 15 degrees puts the 75 and 105 degree points
        // exactly at the padded edges. For a width of 1080 and padding of 80, r = 500 / 0.2588 ≈
        // 1932.
        mRadius = (float) (((getWidth() - mPadding) / 2.0f) / Math.sin(Math.toRadians(HALF_SWEEP_ANGLE)));

        final float centerX = getWidth() / 2.0f;
        // Placing the centre one radius plus half the stroke below the top makes the ring's outer
        // edge touch y = 0 at 90 degrees.
        final float centerY = mArcSeekBarBgWidth / 2.0f + mRadius;
        // The ring is drawn first and the pointer last, so the pointer sits on top of the icons
        // and ticks.
        drawBackGround(canvas, centerX, centerY, mRadius);

        drawResetIcon(canvas, centerX, centerY, mRadius);

        drawAutoIcon(canvas, centerX, centerY, mRadius);

        drawArcGraduation(canvas, centerX, centerY, mRadius);

        float currentX = (float) (centerX - mRadius * Math.cos(Math.toRadians(sweepAngle)));
        float currentY = (float) (centerY - mRadius * Math.sin(Math.toRadians(sweepAngle)));
        drawIndicator(canvas, currentX, currentY);
    }

    private void drawAutoIcon(Canvas canvas, float centerX, float centerY, float radius) {
        canvas.save();

        // The auto icon sits at START_ANGLE, the left end of the arc.
        float autoX = (float) (centerX - radius * Math.cos(Math.toRadians(START_ANGLE)));
        float autoY = (float) (centerY - radius * Math.sin(Math.toRadians(START_ANGLE)));

        RectF rect = new RectF(autoX - mArcSeekBarAutoWidth, autoY - mArcSeekBarAutoWidth, autoX + mArcSeekBarAutoWidth, autoY + mArcSeekBarAutoWidth);
        mAutoIcon.setBounds(CameraUtil.rectFToRect(rect));
        // Rotating by -15 degrees about the icon's own centre tilts it counterclockwise to follow
        // the arc, which rises to the right at that end.
        canvas.rotate(- HALF_SWEEP_ANGLE, autoX, autoY);
        mAutoIcon.draw(canvas);
        canvas.restore();
    }

    private void drawResetIcon(Canvas canvas, float centerX, float centerY, float radius) {
        canvas.save();

        // The reset icon sits at END_ANGLE, the right end, and is drawn without rotation.
        float resetX = (float) (centerX - radius * Math.cos(Math.toRadians(END_ANGLE)));
        float resetY = (float) (centerY - radius * Math.sin(Math.toRadians(END_ANGLE)));

        RectF rect = new RectF(resetX - mArcSeekBarAutoWidth, resetY - mArcSeekBarAutoWidth, resetX + mArcSeekBarAutoWidth, resetY + mArcSeekBarAutoWidth);
        mResetIcon.setBounds(CameraUtil.rectFToRect(rect));
        mResetIcon.draw(canvas);
        canvas.restore();
    }

    private void drawIndicator(Canvas canvas, float currentX, float currentY) {
        canvas.save();

        // The pointer is a square with sides of 2 * mArcSeekBarSlideWidth, centred on its point on
        // the arc.
        RectF rect = new RectF(
                currentX - mArcSeekBarSlideWidth,
                currentY - mArcSeekBarSlideWidth,
                currentX + mArcSeekBarSlideWidth,
                currentY + mArcSeekBarSlideWidth);
        mIndicator.setBounds(CameraUtil.rectFToRect(rect));
        mIndicator.draw(canvas);

        canvas.restore();
    }

    private void drawArcGraduation(Canvas canvas, float centerX, float centerY, float radius) {
        canvas.save();
        // Small dots run from one mStep past the start up to one snap step before the end, so none
        // falls on the auto icon. Dots that land on snap positions are drawn over by the next
        // loop. For 10 titles, mStep is 0.75 and mStepN is 3, giving dots at 75.75, 76.5 and so on
        // up to 102.
        for(float angle = START_ANGLE + mStep; angle <= END_ANGLE - mStepN; angle += mStep) {
            float indicatorCenterX = (float) (centerX - radius * Math.cos(Math.toRadians(angle)));
            float indicatorCenterY = (float) (centerY - radius * Math.sin(Math.toRadians(angle)));
            canvas.drawCircle(indicatorCenterX, indicatorCenterY, mArcSeekBarMinRadius, mArcIndicatorPaint);
        }
        // Without the mStepN > 0 test, a zero step would never advance angle and the loop would
        // not end.
        for (float angle = START_ANGLE + mStepN; mStepN > 0 && angle <= END_ANGLE; angle += mStepN) {
            float indicatorCenterX = (float) (centerX - radius * Math.cos(Math.toRadians(angle)));
            float indicatorCenterY = (float) (centerY - radius * Math.sin(Math.toRadians(angle)));
            canvas.drawCircle(indicatorCenterX, indicatorCenterY, mArcSeekBarMaxRadius, mArcIndicatorPaint);
        }
        canvas.restore();
    }

    /**
     * @param canvas
     * @param centerX x坐标
     * @param centerY y坐标
     * @param radius  半径
     */
    private void drawBackGround(Canvas canvas, float centerX, float centerY, float radius) {
        canvas.save();
        canvas.drawCircle(centerX, centerY, radius, mPaintBg);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed only while the view is VISIBLE; otherwise they go to View's default
        // handling.
        if (getVisibility() == View.VISIBLE) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // (0, 0) means there is no drag anchor. setTitleList leaves the anchor on the
                    // indicator position, so the first drag after it is measured from there rather
                    // than from the finger.
                    if (startX == 0.0f && startY == 0.0f) {
                        startX = event.getX();
                        startY = event.getY();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Only horizontal travel counts; vertical movement is ignored.
                    float moveX = event.getX() - startX;
                    // Travel becomes arc angle as moveX / r radians, converted to degrees. With r
                    // = 1932, a 100 px move adds about 2.97 degrees to lastAngle.
                    sweepAngle = (float) (lastAngle + (moveX * 180) / (mRadius * Math.PI));
                    // The upper clamp is the last snap position, START + (count - 1) * mStepN, for
                    // example 102 degrees for 10 titles. Before setTitleList, mStepN is 0 and the
                    // clamp is END_ANGLE.
                    if (sweepAngle > END_ANGLE - mStepN) {
                        sweepAngle = END_ANGLE - mStepN;
                    }
                    if(sweepAngle < START_ANGLE) {
                        sweepAngle = START_ANGLE;
                    }
                    // The listener fires only when the rounded index changes, and only after
                    // setTitleList has given a list.
                    if (null != mOnArcSeekBarValueChangedListener && null != mTitleList) {
                        if (mIndex != getIndex(sweepAngle)) {
                            mIndex = getIndex(sweepAngle);
                            mOnArcSeekBarValueChangedListener.onArcSeekBarValueChanged(mIndex);
                        }
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    // A release over the reset icon resets the value and skips snapping. The
                    // vibration and the callback run only when a listener is set.
                    if (getResetRectF().contains(event.getX(), event.getY())) {
                        resetValue2Default();
                        if (null != mOnArcSeekBarValueChangedListener) {
                            VibratorUtil.instance().vibrate();
                            mOnArcSeekBarValueChangedListener.onArcSeekBarResetValueClick();
                        }
                        return true;
                    }
                    // An auto tap only notifies the listener; the code below still snaps the
                    // pointer.
                    if (getAutoRectF().contains(event.getX(), event.getY())
                            && null != mOnArcSeekBarValueChangedListener) {
                        mOnArcSeekBarValueChangedListener.onArcSeekBarAutoClick();
                    }
                    // The distance from START_ANGLE is split into whole steps and a remainder,
                    // rounding up when the remainder is more than half a step. With mStepN 3 and
                    // sweepAngle 80, the 5 degree distance gives 1 step with remainder 2 > 1.5, so
                    // the pointer snaps to 81. While mStepN is 0, the step count times 0 leaves
                    // START_ANGLE.
                    float angleLength = (float) Math.toRadians(sweepAngle - START_ANGLE);
                    float stepRadians = (float) Math.toRadians(mStepN);
                    int angleCount = (int) (angleLength / stepRadians);
                    float remainder = angleLength % stepRadians;
                    sweepAngle = remainder > stepRadians / 2.0f ? START_ANGLE + (angleCount + 1) * mStepN : START_ANGLE + angleCount * mStepN;
                    if (sweepAngle > END_ANGLE - mStepN) {
                        sweepAngle = END_ANGLE - mStepN;
                    }
                    if (sweepAngle < START_ANGLE) {
                        sweepAngle = START_ANGLE;
                    }
                    // The snapped angle becomes the base for the next drag. Clearing the anchor
                    // lets the next ACTION_DOWN take the finger position.
                    lastAngle = sweepAngle;
                    startX = 0.0f;
                    startY = 0.0f;
                    invalidate();
                    return true;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Hit square for the reset icon, with the same geometry as drawResetIcon but built from the
     * cached mRadius.
     */
    public RectF getResetRectF() {
        float centerX = getWidth() / 2.0f;
        float centerY = mArcSeekBarBgWidth / 2.0f + mRadius;
        float resetX = (float) (centerX - mRadius * Math.cos(Math.toRadians(END_ANGLE)));
        float resetY = (float) (centerY - mRadius * Math.sin(Math.toRadians(END_ANGLE)));
        float left = resetX - mArcSeekBarAutoWidth;
        float top = resetY - mArcSeekBarAutoWidth;
        float right = resetX + mArcSeekBarAutoWidth;
        float bottom = resetY + mArcSeekBarAutoWidth;
        return new RectF(left, top, right, bottom);
    }

    /**
     * Hit square for the auto icon at START_ANGLE; unlike the drawn icon, it is not rotated.
     */
    public RectF getAutoRectF() {
        float centerX = getWidth() / 2.0f;
        float centerY = mArcSeekBarBgWidth / 2.0f + mRadius;
        float startXAuto = (float) (centerX - mRadius * Math.cos(Math.toRadians(START_ANGLE)));
        float startYAuto = (float) (centerY - mRadius * Math.sin(Math.toRadians(START_ANGLE)));
        float left = startXAuto - mArcSeekBarAutoWidth;
        float top = startYAuto - mArcSeekBarAutoWidth;
        float right = startXAuto + mArcSeekBarAutoWidth;
        float bottom = startYAuto + mArcSeekBarAutoWidth;
        return new RectF(left, top, right, bottom);
    }

    /**
     * Rounds to the nearest step count: 80 degrees with mStepN 3 gives round(1.67) = 2. While
     * mStepN is 0, the distance is divided by 1, so the index is the rounded number of degrees.
     */
    private int getIndex(float sweepAngle) {
        return Math.round((sweepAngle - START_ANGLE) / (0.0f == mStepN ? 1.0f : mStepN));
    }

    /**
     * The 300 ms alpha fade starts only when the view is not VISIBLE at the call. Hiding a visible
     * bar therefore switches it to GONE at once.
     */
    public void setVisibility(boolean visible) {
        if (this.getVisibility() != VISIBLE) {
            ObjectAnimator animator;
            if (visible) {
                animator = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f);
            } else {
                animator = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
            }
            animator.setDuration(300);
            animator.start();
        }

        setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitleList(ArrayList<String> titleList, int titleValueIndex) {
        this.mTitleList = titleList;

        // A null list falls back to 40 positions.
        int count = (null != titleList ? titleList.size() : 40);
        // For 10 titles: step is 3 and multiply is 4, so mStep = 30 / 40 = 0.75 and mStepN = 4 *
        // 0.75 = 3, giving four small steps per snap step. mStepN always works out to SWEEP_ANGLE
        // / count.
        float step = SWEEP_ANGLE / count;
        int multiply = Math.round(step) + 1;
        mStep = SWEEP_ANGLE / (count * multiply);
        mStepN = multiply * mStep;

        // Above 30 positions the steps fall under one degree, and small and large dots share one
        // spacing; 60 titles give 0.5 for both.
        if (count > SWEEP_ANGLE) {
            mStep = step;
            mStepN = step;
        }

        // The given index becomes the base angle and the last reported index, so nothing is
        // reported until a drag leaves it.
        sweepAngle = (START_ANGLE + titleValueIndex * mStepN);
        lastAngle = sweepAngle;
        mIndex = titleValueIndex;

        // Repeats onDraw's radius formula with the current width.
        mRadius = (float) (((getWidth() - mPadding) / 2.0f) / Math.sin(Math.toRadians(HALF_SWEEP_ANGLE)));
        final float centerX = getWidth() / 2.0f;
        final float centerY = mArcSeekBarBgWidth / 2.0f + mRadius;
        startX = (float) (centerX - mRadius * Math.cos(Math.toRadians(sweepAngle)));
        startY = (float) (centerY - mRadius * Math.sin(Math.toRadians(sweepAngle)));
        invalidate();
    }

    /**
     * Returns the pointer to index 0 without calling the listener; onTouchEvent sends the reset
     * callback itself.
     */
    private void resetValue2Default() {
        sweepAngle = (START_ANGLE);
        lastAngle = sweepAngle;
        mIndex = 0;
        startX = 0.0f;
        startY = 0.0f;
        invalidate();
    }

    public void setOnArcSeekBarValueChangedListener(OnArcSeekBarValueChangedListener listener) {
        this.mOnArcSeekBarValueChangedListener = listener;
    }
}
