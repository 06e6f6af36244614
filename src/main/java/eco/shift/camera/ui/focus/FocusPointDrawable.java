/*
 * Draws the metering marker as an anti-aliased filled circle whose color follows the focus state,
 * with a small center dot, rotated against the device orientation. FocusIndicatorView sets its
 * bounds each frame and uses the bounds-based hit tests to decide whether a touch grabs the
 * circle.
 */
package eco.shift.camera.ui.focus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import eco.shift.camera.R;

/**
 * Draws the metering point: a filled circle colored by the focus state, with a center dot.
 */
public class FocusPointDrawable extends AicDrawable {

    private final Resources mResources;

    private final int mFocusedColor;
    private final int mFocusFailColor;
    private final int mMeteringColor;
    private final Paint mMoveCirclePaint;
    private final Paint mMoveCenterPaint;

    /**
     * Used as the center dot's radius, not as a stroke width.
     */
    private float mStrokeWidth;

    private int mOrientation;

    public FocusPointDrawable(Context context) {
        mResources = context.getResources();

        mMeteringColor = mResources.getColor(R.color.metering_start_color);
        mFocusedColor = mResources.getColor(R.color.focus_success_color);
        mFocusFailColor = mResources.getColor(R.color.focus_fail_color);
        mStrokeWidth = mResources.getDimension(R.dimen.focus_drawable_width);

        mMoveCirclePaint = new Paint();
        mMoveCirclePaint.setAntiAlias(true);
        mMoveCirclePaint.setStyle(Paint.Style.FILL);

        mMoveCenterPaint = new Paint();
        mMoveCenterPaint.setAntiAlias(true);
        mMoveCenterPaint.setStyle(Paint.Style.FILL);
        mMoveCenterPaint.setColor(mResources.getColor(R.color.focus_start_color));
    }

    @Override
    public void draw(Canvas canvas) {

        Rect bounds = getBounds();
        // Radius is half the shorter side and the center is measured from the top-left, so
        // non-square bounds draw in their top-left square; for example, 100 by 60 bounds give
        // radius 30 centered at left+30, top+30.
        float circleRadius = Math.min(bounds.right - bounds.left, bounds.bottom - bounds.top)
                / 2.0f;
        float circleCenterX = bounds.left + circleRadius;
        float circleCenterY = bounds.top + circleRadius;

        // Empty or inverted bounds, such as before the first setBounds, draw nothing.
        if (circleRadius <= 0) return ;

        canvas.save();
        // Rotation is around the circle's own center, and save/restore keeps it from carrying over
        // to later drawing on the shared canvas.
        canvas.rotate(-mOrientation, circleCenterX, circleCenterY);
        canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, mMoveCirclePaint);
        canvas.drawCircle(circleCenterX, circleCenterY, mStrokeWidth, mMoveCenterPaint);
        canvas.restore();
    }

    public boolean inMeteringArea(float x, float y) {
        Rect rect = getBounds();
        return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
    }

    /**
     * Also strict, so it is not the negation of inMeteringArea: a point exactly on an edge returns
     * false from both, and onDown then leaves enableAeMoving at false.
     */
    public boolean outMeteringArea(float x, float y) {
        Rect rect = getBounds();
        return x < rect.left || x > rect.right || y < rect.top || y > rect.bottom;
    }

    public void setLockFlag(int flag) {

    }

    public void setTapCapture(boolean tapCapture) {

    }


    /**
     * Each state changes only the circle color; the center dot keeps the start color set in the
     * constructor.
     */
    public void showStart() {
        // just color change
        mMoveCirclePaint.setColor(mMeteringColor);
        invalidateSelf();
    }

    public void showSuccess() {
        mMoveCirclePaint.setColor(mFocusedColor);
        invalidateSelf();
    }


    public void showFail() {
        mMoveCirclePaint.setColor(mFocusFailColor);
        invalidateSelf();
    }

    public void onOrientationChanged(int orientation) {
        mOrientation = orientation;
    }
}
