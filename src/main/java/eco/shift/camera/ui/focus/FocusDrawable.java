/*
 * Draws the tap-to-focus ring: a stroked circle with four inward ticks, or a centre cross in cross
 * mode. When a lock flag is set, it also draws a lock label with a lock icon under the circle. The
 * owner sets the bounds and calls showStart, showSuccess or showFail to recolour the ring and
 * redraw it. setLockFlag, onOrientationChanged and setCenterCrossMode only store their values,
 * which take effect on the next draw. mCirclePaint is shared by the ring and the label, so draw
 * switches its style between stroke and fill on each frame. The owner can use inFocusArea and
 * outFocusArea to hit-test touches against the current bounds.
 */
package eco.shift.camera.ui.focus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import eco.shift.camera.R;
import eco.shift.camera.util.VibratorUtil;

public class FocusDrawable extends AicDrawable {
    private static final String TAG = "FocusDrawableKun";
    public static final int FLAG_NONE = 0;
    /**
     * The lock flags are bits and may be combined; both set means AF and AE are locked together.
     */
    public static final int FLAG_AF_LOCK = 2;
    public static final int FLAG_AE_LOCK = 4;
    private int mLockFlag = FLAG_NONE;

    private final Paint mCirclePaint;
    private final Paint mCenterCrossPaint;
    private final float mLineLength;
    private final Resources mResources;
    private final int mFocusingColor;
    private final int mFocusedColor;
    private final int mFocusFailColor;
    private final Drawable mLockDrawable;
    private final float mTextSize;
    private final float mTextMargin;
    private final float mLockDrawableSize;
    private final float mAELockMargin;
    private String mAeAfLockText;
    private float mStrokeWidth;
    private boolean mLongPress;
    private int mOrientation;
    private boolean isCenterCrossMode = false;
    private boolean isCountingDown = false;

    public FocusDrawable(Context context) {
        mResources = context.getResources();
        mLockDrawable = ResourcesCompat.getDrawable(mResources,
                R.drawable.ic_afae_lock, null);
        mFocusingColor = mResources.getColor(R.color.focus_start_color);
        mFocusedColor = mResources.getColor(R.color.focus_success_color);
        mFocusFailColor = mResources.getColor(R.color.focus_fail_color);
        mStrokeWidth = mResources.getDimension(R.dimen.focus_drawable_width);
        mAeAfLockText = mResources.getString(R.string.ae_af_lock);
        mTextSize = mResources.getDimension(R.dimen.focus_lock_text_size);
        mTextMargin = mResources.getDimension(R.dimen.focus_lock_margin);
        float width = mResources.getDimension(R.dimen.focus_lock_drawable_width);
        float height = mResources.getDimension(R.dimen.focus_lock_drawable_height);
        mLockDrawableSize = Math.max(height, width);
        mLineLength = mResources.getDimension(R.dimen.focus_drawable_circle_line_length);
        mAELockMargin = mResources.getDimension(R.dimen.focus_ae_lock_margin);
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(mStrokeWidth);

        mCenterCrossPaint = new Paint();
        mCenterCrossPaint.setAntiAlias(true);
        mCenterCrossPaint.setStyle(Paint.Style.STROKE);
        mCenterCrossPaint.setStrokeWidth(mStrokeWidth);
        mCenterCrossPaint.setColor(mFocusingColor);
    }

    @Override
    public void draw(Canvas canvas) {
        // The ring fits inside the smaller side of the bounds, inset by half the stroke so the
        // stroke stays within the bounds. For 100 by 80 bounds with a stroke of 4, halfWidth is 38
        // and the centre is at left + 40, top + 40.
        final Rect bounds = getBounds();
        final float halfWidth = (Math.min(bounds.right - bounds.left - mStrokeWidth,
                bounds.bottom - bounds.top - mStrokeWidth) / 2);
        final float offsetX = bounds.left + halfWidth + mStrokeWidth / 2;
        final float offsetY = bounds.top + halfWidth + mStrokeWidth / 2;
        // Bounds no larger than the stroke width give no radius, so nothing is drawn.
        if (halfWidth <= 0) {
            return;
        }
        final int saveCount = canvas.save();
        // The ring and label turn with the UI about the ring centre, so the label stays under the
        // ring as seen by the user.
        canvas.rotate(-mOrientation, offsetX, offsetY);
        drawCircle(canvas, halfWidth, offsetX, offsetY);
        drawLockDrawable(canvas, halfWidth, offsetX, offsetY);
        canvas.restoreToCount(saveCount);
    }

    private void drawCircle(Canvas canvas, float halfWidth, float offsetX, float offsetY) {
        // The style is reset because drawLockDrawable leaves this shared paint in fill style after
        // drawing text.
        mCirclePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(offsetX, offsetY, halfWidth, mCirclePaint);
        // A long press hides the cross and falls back to the tick marks.
        if (isCenterCrossMode && !mLongPress) {
            canvas.drawLine(offsetX - mLineLength, offsetY, offsetX + mLineLength, offsetY,
                    mCenterCrossPaint);
            canvas.drawLine(offsetX, offsetY - mLineLength, offsetX, offsetY + mLineLength,
                    mCenterCrossPaint);
            return;
        }
        // Four ticks, each mLineLength long, run inward from the ring at the left, right, top and
        // bottom.
        canvas.drawLine(offsetX - halfWidth, offsetY, offsetX - halfWidth + mLineLength, offsetY,
                mCirclePaint);
        canvas.drawLine(offsetX + halfWidth - mLineLength, offsetY, offsetX + halfWidth, offsetY,
                mCirclePaint);
        canvas.drawLine(offsetX, offsetY - halfWidth, offsetX, offsetY - halfWidth + mLineLength,
                mCirclePaint);
        canvas.drawLine(offsetX, offsetY + halfWidth - mLineLength, offsetX, offsetY + halfWidth,
                mCirclePaint);
    }

    private void drawLockDrawable(Canvas canvas, float halfWidth, float offsetX, float offsetY) {
        if (isLocked()) {
            // If the flag is non-zero but has neither bit set, the label from the previous draw is
            // kept.
            boolean isAfLock = (mLockFlag & FLAG_AF_LOCK) != 0;
            boolean isAeLock = (mLockFlag & FLAG_AE_LOCK) != 0;
            if (isAfLock && isAeLock) {
                mAeAfLockText = mResources.getString(R.string.ae_af_lock);
            } else if (isAfLock) {
                mAeAfLockText = "AF";
            } else if (isAeLock) {
                mAeAfLockText = "AE";
            }
            float tempItemWidth = mTextSize;
            // The top of a row mTextSize tall that starts mTextMargin below the bottom of the
            // circle.
            float tempItemHeight = halfWidth + offsetY + mTextMargin;
            Rect bounds = new Rect();
            mCirclePaint.setTextSize(mTextSize);
            mCirclePaint.setStyle(Paint.Style.FILL);
            mCirclePaint.getTextBounds(mAeAfLockText, 0, mAeAfLockText.length(), bounds);
            Paint.FontMetricsInt fontMetricsInt = mCirclePaint.getFontMetricsInt();
            // Gives the baseline that vertically centres the font's top-to-bottom box within that
            // row: the row top, plus mTextSize / 2, minus the midpoint of the font metrics' top
            // and bottom.
            tempItemHeight = (tempItemHeight * 2 + tempItemWidth
                    - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
            // Text, margin and icon are centred as one group on offsetX. With offsetX 200, text
            // 40, margin 8 and icon 24, the text starts at 164 and the icon spans 212 to 236.
            tempItemWidth = offsetX - (bounds.width() + mAELockMargin + mLockDrawableSize) / 2;
            canvas.drawText(mAeAfLockText, tempItemWidth, tempItemHeight, mCirclePaint);
            tempItemWidth = tempItemWidth + bounds.right + mAELockMargin;
            // The icon is vertically centred in the same row as the text.
            RectF lockRectF = new RectF(tempItemWidth,
                    halfWidth + offsetY + mTextMargin + (mTextSize - mLockDrawableSize) / 2,
                    tempItemWidth + mLockDrawableSize,
                    halfWidth + offsetY + mTextMargin + (mTextSize + mLockDrawableSize) / 2);
            // draw lock drawable
            Rect rect = new Rect();
            lockRectF.round(rect);
            mLockDrawable.setBounds(rect);
            mLockDrawable.draw(canvas);
        }

    }

    /**
     * Only the ring and label paint take the alpha; the centre cross and the lock icon are drawn
     * unchanged.
     */
    @Override
    public void setAlpha(int alpha) {
        mCirclePaint.setAlpha(alpha);
    }

    public void showStart() {
        mCirclePaint.setColor(mFocusingColor);
        invalidateSelf();
    }

    /**
     * The vibration, with 100L, happens only when a lock flag is set at the moment focus succeeds.
     */
    public void showSuccess() {
        mCirclePaint.setColor(mFocusedColor);
        if (isLocked()) {
            VibratorUtil.instance().vibrate(100L);
        }
        invalidateSelf();
    }

    public void showFail() {
        mCirclePaint.setColor(mFocusFailColor);
        invalidateSelf();
    }

    public void setLockFlag(int flag) {
        mLockFlag = flag;
    }

    public boolean isLocked() {
        return mLockFlag != FLAG_NONE;
    }

    public void setLongPress(boolean longPress) {
        mLongPress = longPress;
        invalidateSelf();
    }

    public boolean isLongPress() {
        return mLongPress;
    }

    public void onOrientationChanged(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Strict comparisons: a point exactly on an edge is in neither inFocusArea nor outFocusArea.
     */
    public boolean inFocusArea(float x, float y) {
        final Rect bounds = getBounds();
        return x > bounds.left && x < bounds.right && y > bounds.top && y < bounds.bottom;
    }

    public boolean outFocusArea(float x, float y) {
        final Rect bounds = getBounds();
        return x < bounds.left || x > bounds.right || y < bounds.top || y > bounds.bottom;
    }

    public void setCenterCrossMode(boolean mode) {
        isCenterCrossMode = mode;
    }

    public void setCountingDown(boolean countingDown) {
        isCountingDown = countingDown;
    }
}
