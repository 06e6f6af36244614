/*
 * Draws an exposure slider beside the focus point: a vertical track with a brightness icon that
 * moves along it. Drag distances become a 0 to 1 progress that is sent to an EvoChangedListener.
 * The owner supplies the preview rectangle, the focus location and the orientation. draw reads
 * these on every frame through initProgressLine, so the track's position is never cached. onScroll
 * changes mStepValue and mDrawLine, which draw then reflects. resetSlider puts the icon back at
 * the middle and hides the track lines until the next accepted drag.
 */
package eco.shift.camera.ui.focus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import eco.shift.camera.R;

public class EvoSlider extends AicDrawable {
    private static final String TAG = "EvoSlider";
    private Paint mDashPaint;
    private Paint mSolidPaint;
    /**
     * Distance of the icon above the bottom end of the track, kept within 0 to SLIDER_LENGTH by
     * onScroll; larger values place the icon higher.
     */
    private float mStepValue;
    /**
     * Stays false after a reset, so only the icon is drawn; the first accepted scroll turns on the
     * track lines.
     */
    private boolean mDrawLine;
    private int mOrientation = 0;
    private final PointF mStartPoint;
    private final PointF mEndPoint;
    private final PointF mButtonPoint;
    private RectF mPreviewRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    private float mX, mY;
    private Drawable mExposureIconDrawable;
    private static final int ORIENTATION_0 = 0;
    private static final int ORIENTATION_90 = 90;
    private static final int ORIENTATION_180 = 180;
    private static final int ORIENTATION_270 = 270;

    private float SLIDER_LENGTH;
    private float TOUCH_GAP;
    /**
     * Scale of the integer progress; the listener receives progress divided by this, so values
     * step in hundredths.
     */
    private int EVO_SLIDER_MAX = 100;
    private float BUTTON_RADIUS;
    private float ICON_INTERVAL;
    private float PAINT_STROKE_WIDTH;
    private EvoChangedListener mEvoChangedListener = null;

    private final Resources mResources;

    /**
     * An interface for listening the exposure change.
     */
    public interface EvoChangedListener {
        void onProgressChanged(EvoSlider slider, float progress);
    }

    public EvoSlider(Context context) {
        mStartPoint = new PointF();
        mEndPoint = new PointF();
        mButtonPoint = new PointF();
        mResources = context.getResources();
        init();
    }

    private void init() {
        TOUCH_GAP = mResources.getDimension(R.dimen.evo_slider_gap);
        SLIDER_LENGTH = mResources.getDimension(R.dimen.evo_slider_length);
        BUTTON_RADIUS = mResources.getDimension(R.dimen.evo_slider_icon_radius);
        ICON_INTERVAL = mResources.getDimension(R.dimen.evo_slider_top_button);
        PAINT_STROKE_WIDTH = mResources.getDimension(R.dimen.evo_slider_line_width);
        mExposureIconDrawable = ResourcesCompat.getDrawable(mResources, R.drawable.ic_brightness_high, null);
        resetSlider();
    }

    /**
     * Builds a stroke paint for one track segment: true gives the focusing colour used above the
     * icon, false the success colour used below it.
     */
    private Paint initPaint(boolean isStartColor) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        int color = isStartColor ? ResourcesCompat.getColor(mResources, R.color.focus_start_color,
                null) : ResourcesCompat.getColor(mResources, R.color.focus_success_color, null);
        paint.setColor(color);
        paint.setStrokeWidth(PAINT_STROKE_WIDTH);
        return paint;
    }

    public void setEvoChangedListener(EvoChangedListener listener) {
        mEvoChangedListener = listener;
    }

    public void onOrientationChanged(int orientation) {
        mOrientation = orientation;
    }

    public void setPreviewRect(RectF previewRect) {
        mPreviewRect.set(previewRect);
    }

    public void setFocusLocation(float x, float y) {
        mX = x;
        mY = y;
    }

    public void resetSlider() {
        mStepValue = SLIDER_LENGTH / 2;
        mDrawLine = false;
    }

    @Override
    public void draw(Canvas canvas) {
        int saveCount = canvas.save();
        // Turns with the UI about the focus point, as the ring does; initProgressLine and onScroll
        // pick the track side and the drag axis in this turned frame.
        canvas.rotate(-mOrientation, mX, mY);
        // Paints are built on first draw; init has already read PAINT_STROKE_WIDTH by then.
        if (mDashPaint == null || mSolidPaint == null) {
            mDashPaint = initPaint(true);
            mSolidPaint = initPaint(false);
        }
        // Recomputed on every frame so that changes to the focus point, orientation, preview
        // rectangle or step value show up without any extra call.
        initProgressLine();
        Path dashPath = new Path();
        dashPath.moveTo(mStartPoint.x, mStartPoint.y);
        // Both segments stop ICON_INTERVAL short of the icon centre, leaving a gap around the
        // icon.
        dashPath.lineTo(mButtonPoint.x, mButtonPoint.y - ICON_INTERVAL);
        Path solidPath = new Path();
        solidPath.moveTo(mEndPoint.x, mEndPoint.y);
        solidPath.lineTo(mButtonPoint.x, mButtonPoint.y + ICON_INTERVAL);
        if (mDrawLine) {
            // A segment is skipped once the icon is within ICON_INTERVAL of that end, because the
            // path would otherwise run backwards past the track end.
            if ((mButtonPoint.y - ICON_INTERVAL) >= mStartPoint.y) {
                canvas.drawPath(dashPath, mDashPaint);
            }
            if ((mButtonPoint.y + ICON_INTERVAL) <= mEndPoint.y) {
                canvas.drawPath(solidPath, mSolidPaint);
            }
        }
        // The icon is a square of side 2 * BUTTON_RADIUS centred on the button point, truncated to
        // whole pixels.
        mExposureIconDrawable.setBounds(new Rect((int) (mButtonPoint.x - BUTTON_RADIUS)
                , (int) (mButtonPoint.y - BUTTON_RADIUS), (int) (mButtonPoint.x + BUTTON_RADIUS)
                , (int) (mButtonPoint.y + BUTTON_RADIUS)));
        mExposureIconDrawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Lays the track out vertically in the rotated frame: it is placed TOUCH_GAP to one side of
     * the focus point and centred on mY. Each orientation case checks the focus point, offset by
     * TOUCH_GAP, against one preview edge. If the offset passes that edge, the track moves to the
     * other side.
     */
    private void initProgressLine() {
        PointF originPoint = new PointF();
        float deltaLen;
        switch (mOrientation) {
            case ORIENTATION_180:
                deltaLen = mX - TOUCH_GAP;
                if (deltaLen < mPreviewRect.left) {
                    originPoint.x = mX - TOUCH_GAP;
                } else {
                    originPoint.x = mX + TOUCH_GAP;
                }
                break;
            case ORIENTATION_90:
                deltaLen = mY - TOUCH_GAP;
                if (deltaLen < mPreviewRect.top) {
                    originPoint.x = mX - TOUCH_GAP;
                } else {
                    originPoint.x = mX + TOUCH_GAP;
                }
                break;
            case ORIENTATION_0:
                deltaLen = mX + TOUCH_GAP;
                if (deltaLen > mPreviewRect.right) {
                    originPoint.x = mX - TOUCH_GAP;
                } else {
                    originPoint.x = mX + TOUCH_GAP;
                }
                break;
            case ORIENTATION_270:
                deltaLen = mY + TOUCH_GAP;
                if (deltaLen > mPreviewRect.bottom) {
                    originPoint.x = mX - TOUCH_GAP;
                } else {
                    originPoint.x = mX + TOUCH_GAP;
                }
                break;
            default:
                break;
        }
        originPoint.y = mY;
        mStartPoint.x = originPoint.x;
        mStartPoint.y = originPoint.y - SLIDER_LENGTH / 2;

        mEndPoint.x = originPoint.x;
        mEndPoint.y = originPoint.y + SLIDER_LENGTH / 2;

        // With SLIDER_LENGTH 200 and the reset step of 100, the icon sits at mY, the middle of the
        // track.
        mButtonPoint.x = mEndPoint.x;
        mButtonPoint.y = mEndPoint.y - mStepValue;
    }

    /**
     * The drag is halved and read from the screen axis that matches the orientation. For 180 and
     * 270 the sign is flipped, so the same finger direction moves the icon the same way in the
     * turned frame.
     */
    public void onScroll(float distanceX, float distanceY) {
        float deltaY = 0f;
        if (mOrientation == ORIENTATION_0) {
            deltaY = distanceY * (1 / 2f);
        } else if (ORIENTATION_90 == mOrientation) {
            deltaY = distanceX * (1 / 2f);
        } else if (ORIENTATION_180 == mOrientation) {
            distanceY = -distanceY;
            deltaY = distanceY * (1 / 2f);
        } else if (ORIENTATION_270 == mOrientation) {
            distanceX = -distanceX;
            deltaY = distanceX * (1 / 2f);
        }
        // A zero delta, including any orientation other than the four handled ones, changes
        // nothing and sends no callback.
        if ((deltaY) != 0) {
            // A move that would overshoot is dropped, not clamped. With a length of 200 and a step
            // of 190, a delta of 15 gives 205, so the icon stays at 190.
            if ((mStepValue + deltaY) > SLIDER_LENGTH || (mStepValue + deltaY) < 0) {
                return;
            }
            mStepValue += deltaY;
            // EVO_SLIDER_MAX / SLIDER_LENGTH is a float division. With a length of 200 and a step
            // of 150, this gives round(150 * 0.5) = 75, and the listener receives 0.75.
            int progress = Math.round(mStepValue * (EVO_SLIDER_MAX / SLIDER_LENGTH));
            notifyProgressChanged(progress);
            mDrawLine = true;
        }
    }

    private void notifyProgressChanged(int progress) {
        if (mEvoChangedListener != null) {
            mEvoChangedListener.onProgressChanged(this, (float) progress / EVO_SLIDER_MAX);
        }
    }
}
