package eco.shift.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import eco.shift.camera.R;

/**
 * The rule-of-thirds grid: two vertical and two horizontal lines over the view. It is shown only
 * while the grid lines setting is on.
 */
public class GridLines extends View {
    private static final int DIVISIONS = 3;
    private final Paint mPaint = new Paint();

    public GridLines(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(getResources().getColor(R.color.grid_line, null));
        mPaint.setStrokeWidth(getResources().getDimension(R.dimen.grid_line_width));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        for (int i = 1; i < DIVISIONS; i++) {
            float x = width * i / DIVISIONS;
            float y = height * i / DIVISIONS;
            canvas.drawLine(x, 0, x, height, mPaint);
            canvas.drawLine(0, y, width, y, mPaint);
        }
    }
}
