/*
 * Draws a fan of rounded bars along an arc whose centre lies below the view, filling the bars up
 * to a selected index in yellow and the rest in gray. Horizontal drags are turned into
 * whole-number step counts and passed to onZoomValueAdd. The view keeps no zoom value of its own,
 * and the lit index changes only through setZoomDrawIndex.
 */
package eco.shift.camera.ui.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 *    展示个圆弧绘制类
 */
public class ZoomTurntableView extends View {

    private static final String TAG = "ZoomTurntableView";
    /**
     * Pixels of horizontal travel per reported step.
     */
    private static final float TOUCH_MOVING_DISTANCE = 6f;

    private ZoomBarChangeListener zoomBarChangeListener;



    private Paint mElementPaint;

    //需要绘制的数量
    private int zoomFixedCount = 32;

    private MotionEvent currentActionDown = null;

    //中心点x坐标
    float centerX = 0f;

    //中心点y坐标
    float centerY = 0f;

    //形状宽度大小
    float elementWidth = 8f;

    //起始的边角度度数
    float angleMarginDegree = 50f;

    //形状绘制时 之间的间隔角度 数
    float elementSpacing = (180f - 2 * angleMarginDegree) / zoomFixedCount;

    //最大元素高度
    float maxElementHeight = 40f;

    //最小元素高度
    float minElementHeight = 8f;

    //高度递增
    float incrementalElementHeight = (maxElementHeight - minElementHeight) / zoomFixedCount;

    /**
     * Keeps the outer end of the tallest bar on the top edge: with 40 px here and bar lengths of 9
     * to 40 px, the last bar reaches y = 0.
     */
    float marginTop = maxElementHeight;

    /**
     * Reference x for step counting; it is moved by whole steps only, so leftover travel carries
     * into the next move.
     */
    float touchDownX = 0f;


    //选择绘制几个
    int selectDrawIndex = 0;



    public ZoomTurntableView(Context context) {
        super(context);
        Log.d(TAG, "ZoomTurntableView: 1");
        init();

    }

    public ZoomTurntableView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "ZoomTurntableView: 2");
        init();
    }

    public void setZoomBarChangeListener(ZoomBarChangeListener zoomBarChangeListener) {
        this.zoomBarChangeListener = zoomBarChangeListener;
    }

    //初始化工作
    private void init() {
        mElementPaint = new Paint();
        mElementPaint.setColor(Color.GRAY);
        mElementPaint.setStyle(Paint.Style.FILL);//填充整个图形
        mElementPaint.setAntiAlias(true);//设置抗锯齿

    }


    @Override
    //用来重新确定，尺寸
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * 设定需要绘制的数量
     *
     * @param zoomFixedCount
     */
    public void setZoomFixedCount(int zoomFixedCount) {
        this.zoomFixedCount = zoomFixedCount;

        // Spacing and increment are derived from the count, so they are recomputed with it: 16
        // bars give 80 / 16 = 5° apart and 32 / 16 = 2 px growth per bar, while a count of 0 makes
        // both infinite.
        incrementalElementHeight = (maxElementHeight - minElementHeight) / zoomFixedCount;

        elementSpacing = (180f - 2 * angleMarginDegree) / zoomFixedCount;

        invalidate();
    }

    /**
     * 每次down事件都是记录点,也就是每个down事件的位置,到下一个down的位置的已滑动距离，和移动距离
     * 每个滑动事件，有阈值的判定，大于阈值通知一次改变回调
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event means the rest of that gesture is not delivered to
        // this view.
        if (isEnabled() && getVisibility() == View.VISIBLE) {
            Log.d(TAG, "onTouchEvent, action: " + event.getAction());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                //这个就保证了,事件下同个事件的时候, 不会来记录touchDownX的位置
                if (currentActionDown == null || !currentActionDown.equals(event)){
                    // Each new press resets the reference point, so steps count from where the
                    // finger landed.
                    touchDownX = event.getX();
                }
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float offsetXValue = event.getX() - touchDownX;

                // Each whole 6 px of a move sends one ±1 step, all in one call, and the reference
                // moves on by those steps: a single 20 px move sends 3 and keeps the last 2 px.
                if (offsetXValue > 0) {
                    //表示的向右滑动
                    if (offsetXValue >= TOUCH_MOVING_DISTANCE){
                        // Splitting the travel keeps totals stable: moves to 4, 8 and 12 px send
                        // 0, 1 and 1 steps, the same 2 that a single 12 px move sends.
                        int steps = (int) (offsetXValue / TOUCH_MOVING_DISTANCE);
                        touchDownX += steps * TOUCH_MOVING_DISTANCE;
                        if (zoomBarChangeListener != null) {
                            zoomBarChangeListener.onZoomValueAdd(steps);
                        }
                    }

                } else {
                    //表示的向左滑动
                    if (Math.abs(offsetXValue) >= TOUCH_MOVING_DISTANCE){
                        // Left drags send negative counts; an offset of exactly 0 lands in this
                        // branch and sends nothing.
                        int steps = (int) (Math.abs(offsetXValue) / TOUCH_MOVING_DISTANCE);
                        touchDownX -= steps * TOUCH_MOVING_DISTANCE;
                        if (zoomBarChangeListener != null) {
                            zoomBarChangeListener.onZoomValueAdd(-steps);
                        }
                    }

                }



            }

            // Every event is consumed while the view is enabled and visible, including up and
            // cancel, which need no handling because each press resets the reference.
            return true;

        } else {
            return false;
        }


    }

    public void setZoomDrawIndex(int selectDrawIndex) {
        // Clamps the lit index to 0..zoomFixedCount. Bars are indexed 0..zoomFixedCount − 1 and
        // drawing uses i <= index, so an index of 0 still lights the first bar, and both count − 1
        // and count light all of them.
        this.selectDrawIndex = selectDrawIndex;

        if (selectDrawIndex > zoomFixedCount) {
            selectDrawIndex = zoomFixedCount;
            this.selectDrawIndex = zoomFixedCount;
        }
        if (selectDrawIndex < 0) {
            this.selectDrawIndex = 0;
        }

        invalidate();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //确定中心位置,每次绘制旋转都在中心位置旋转
        centerX = getWidth() / 2;
        // The rotation centre sits 0.8 view heights below the bottom edge, giving a shallow arc
        // across the view.
        centerY = getHeight() * 1.8f;

        // Each bar is drawn in its own saved and restored frame, so the rotations do not
        // accumulate.
        for (int i = 0; i < zoomFixedCount; i++) {
            //记录此刻画布矩阵
            canvas.save();
            //将画布原点平移到 centerX centerY处
            canvas.translate(centerX, centerY);

            //确定需要绘制的角度,并旋转画布
            float angle = i * elementSpacing - (90f - angleMarginDegree);
            Log.d(TAG, "onDraw: rotate(" + i + ")=" + angle);
            // With the defaults the spacing is 2.5°, so bar 0 is tilted 40° left (−40°) and bar 31
            // is tilted 37.5° right.
            canvas.rotate(angle);
            // In the rotated frame, y = −centerY is the top edge. The bar extends from marginTop
            // upward by (i + 1) * incrementalElementHeight + minElementHeight, which is i + 9 px
            // with the defaults.
            RectF elementRect = new RectF(
                    -elementWidth / 2, -centerY + marginTop,
                    elementWidth / 2, -centerY + marginTop - (i + 1) * incrementalElementHeight - minElementHeight
            );


            //选中索引及之前的绘制为黄色,其余为灰色
            if (i <= selectDrawIndex) {
                mElementPaint.setColor(Color.YELLOW);
            } else {
                mElementPaint.setColor(Color.GRAY);
            }
            canvas.drawRoundRect(elementRect, elementWidth, elementWidth, mElementPaint);

            //恢复画布
            canvas.restore();

        }


    }


    /**
     * This view calls only onZoomValueAdd, whose argument is a signed step count that can be more
     * than one per move.
     */
    public interface ZoomBarChangeListener {

        /**
         * 当Zoom值变化的时候
         * @param zoomValue
         */
        void onZoomBarChange(float zoomValue);

        /**
         * 底层不知道Zoom值 只知道增加 或者减少
         * @param addValue 增加的值,减少用负数即可
         */
        void onZoomValueAdd(int addValue);
    }

}
