package eco.shift.camera.module.panorama;

import eco.shift.camera.debug.Log;

/**
 * Judges each attached frame by its center in panorama output coordinates: whether the sweep
 * goes on, should slow down, has reached the end of the output or has to be given up. Runs on
 * the engine's processing thread only.
 */
public class PositionDetector {
    private static final String TAG = "PositionDetector";

    // Results of detect(). The engine ends the capture on 1 and on every negative value;
    // RearPanoramaView shows the slow-down arrow for 2.
    static final int RESULT_NORMAL = 0;
    static final int RESULT_FINISHED = 1;
    static final int RESULT_SLOW_DOWN = 2;
    static final int RESULT_WRONG_DIRECTION = -1;
    static final int RESULT_OUT_OF_STRIP = -2;
    static final int RESULT_TOO_FAST = -3;

    // Direction 1 sweeps left to right (x grows), 0 right to left.
    private static final int DIRECTION_LEFT_TO_RIGHT = 1;

    private final int mDirection;
    private final int mOutputWidth;
    private final int mOutputHeight;
    private RoundDetector mRoundDetector;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mCameraOrientation;
    private int mOutputRotation;

    private boolean mStarted = false;
    /**
     * How far the first frame's center lies from the edge the sweep starts at; the sweep is done
     * once the center comes as close to the far edge.
     */
    private double mStartMargin;
    private double mLastDegree;

    public PositionDetector(int direction, int outputWidth, int outputHeight) {
        mDirection = direction;
        mOutputWidth = outputWidth;
        mOutputHeight = outputHeight;
    }

    public void setRoundDetector(RoundDetector roundDetector) {
        mRoundDetector = roundDetector;
    }

    public void setPreviewImageSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public void setCameraOrientation(int orientation) {
        mCameraOrientation = orientation;
    }

    public void setOutputRotation(int rotation) {
        mOutputRotation = rotation;
    }

    public int detect(double x, double y) {
        // Position along the sweep, measured from the output edge the sweep starts at.
        double position = mDirection == DIRECTION_LEFT_TO_RIGHT ? x : mOutputWidth - x;
        if (!mStarted) {
            mStarted = true;
            mStartMargin = position;
            mLastDegree = 0;
            Log.d(TAG, "detect, start at " + x + ", output: " + mOutputWidth + "x" + mOutputHeight
                    + ", preview: " + mPreviewWidth + "x" + mPreviewHeight
                    + ", orientation: " + mCameraOrientation + ", rotation: " + mOutputRotation);
        }
        if (Math.abs(y - mOutputHeight / 2.0) > mOutputHeight / 2.0) {
            return RESULT_OUT_OF_STRIP;
        }
        // The turn since the previous frame, measured against the width of one frame in degrees.
        double step = 0;
        double aov = 0;
        if (mRoundDetector != null) {
            double degree = mRoundDetector.currentDegree0Base();
            step = degree - mLastDegree;
            mLastDegree = degree;
            aov = mRoundDetector.getHorizontalAov();
            if (degree < -aov / 2) {
                return RESULT_WRONG_DIRECTION;
            }
            // Half a frame per frame leaves too little overlap to stitch.
            if (step > aov / 2) {
                return RESULT_TOO_FAST;
            }
        }
        if (position + mStartMargin >= mOutputWidth
                || (mRoundDetector != null && mRoundDetector.isRoundCompleted())) {
            return RESULT_FINISHED;
        }
        if (step > aov / 4) {
            return RESULT_SLOW_DOWN;
        }
        return RESULT_NORMAL;
    }
}
