package eco.shift.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.params.Face;
import android.util.AttributeSet;
import android.view.View;

import eco.shift.camera.R;

/**
 * Draws a box around each detected face. Faces come in sensor coordinates; they are mapped
 * through the preview's crop region, turned by the display orientation, mirrored for the front
 * camera and scaled to this view, which the layout keeps over the preview.
 */
public class FaceView extends View {
    private static final String TAG = "FaceView";

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private Face[] mFaces;
    private Rect mCropRegion;
    private boolean mMirror = false;
    private int mDisplayOrientation = 0;
    private boolean mPaused = false;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(getResources().getColor(R.color.face_detect_start, null));
        mPaint.setStrokeWidth(getResources().getDimension(R.dimen.face_circle_stroke));
    }

    public void resume() {
        mPaused = false;
    }

    /**
     * While paused new faces are ignored and the last ones stay as they are.
     */
    public void pause() {
        mPaused = true;
    }

    public void clear() {
        mFaces = null;
        invalidate();
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    public void setCropRegion(Rect rect) {
        mCropRegion = rect;
    }

    public void setDisplayOrientation(int orientation) {
        mDisplayOrientation = orientation;
    }

    public void setFaces(Face[] faces) {
        if (mPaused) {
            return;
        }
        mFaces = faces;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFaces == null || mFaces.length == 0 || mCropRegion == null
                || mCropRegion.isEmpty()) {
            return;
        }
        // Crop region to -0.5..0.5 around its centre, turned and mirrored there, then to the view.
        mMatrix.reset();
        mMatrix.postTranslate(-mCropRegion.exactCenterX(), -mCropRegion.exactCenterY());
        mMatrix.postScale(1f / mCropRegion.width(), 1f / mCropRegion.height());
        mMatrix.postRotate(mDisplayOrientation);
        if (mMirror) {
            mMatrix.postScale(-1f, 1f);
        }
        mMatrix.postTranslate(0.5f, 0.5f);
        mMatrix.postScale(getWidth(), getHeight());
        for (Face face : mFaces) {
            mRect.set(face.getBounds());
            mMatrix.mapRect(mRect);
            canvas.drawRect(mRect, mPaint);
        }
    }
}
