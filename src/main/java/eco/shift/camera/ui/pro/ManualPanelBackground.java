/*
 * Paints the manual panel's backdrop as part of a huge filled circle that the view's bounds clip
 * into a shallow arch. The view is sized to the full screen width and the seek bar height, and the
 * radius is chosen so that the circle's chord, inset by the padding on each side, spans a 30°
 * sweep.
 */
package eco.shift.camera.ui.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import eco.shift.camera.R;
import eco.shift.camera.util.DimensUtil;

public class ManualPanelBackground extends View {
    private static final String TAG = "ManualPanelBackground";

    private static final double HALF_SWEEP_ANGLE = 15d;
    private float mArcSeekBarBgWidth;
    private float mPadding;
    private Paint mPaint;

    public ManualPanelBackground(Context context) {
        super(context, null);
        initialize();
    }

    public ManualPanelBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ManualPanelBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Called from every constructor.
     */
    private void initialize() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.bottom_bar_bg_color, null));
        mPaint.setAntiAlias(true);
        mPadding = getResources().getDimension(R.dimen.dimen_16dp);
        mArcSeekBarBgWidth = getResources().getDimension(R.dimen.manual_seekbar_width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored: width is always the screen width and height the seek bar
        // width dimension, rounded.
        setMeasuredDimension(DimensUtil.getScreenWidth(), Math.round(mArcSeekBarBgWidth));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // radius = half-chord / sin(15°). With a width of 1080 and a padding of 48, the half-chord
        // is 492 and the radius is about 1901. The center at (width / 2, radius) puts the circle's
        // top at y = 0 mid-width, curving down toward the sides.
        float radius = (float) ((getWidth() - mPadding * 2.0) / 2.0 / Math.sin(Math.toRadians(HALF_SWEEP_ANGLE)));

        canvas.drawCircle((float) (getWidth() / 2.0), radius, radius, mPaint);

        canvas.restore();
    }

}
