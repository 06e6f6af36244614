/*
 * Turns a normalized tap point into a camera2 AE/AF metering rectangle, and formats AF mode, AF
 * state and AE state integers as readable log strings. getAeAfRegions mirrors the point
 * horizontally when asked, rotates it into the sensor's orientation, scales it into the crop
 * region, and builds a square around it whose half-side is 10% of the crop's shorter edge. That
 * square is then clamped inside the crop. Any exception on that path is logged and yields a single
 * zero-weight region instead. The format helpers return null for null input and label unmatched
 * values as unknown.
 */
package eco.shift.camera.util;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;

import eco.shift.camera.debug.Log;

public class AutoFocusHelper {
    /**
     * Log tag for the metering failure message.
     */
    public static final String TAG = "AutoFocusHelper";

    /**
     * ***************
     * Use for Auto-Focus/Auto-Exposure
     * ***************
     */

    public final static MeteringRectangle[] ZERO_WEIGHT_3A_REGION = new MeteringRectangle[]{
            new MeteringRectangle(0, 0, 0, 0, 0)};
    /**
     * Size of the metering region as a fraction of the shorter edge of the crop region.
     */
    private static final float METERING_REGION_FRACTION = 0.1f * 2;

    /**
     * Calculates the current AE/AF metering region from the passed in coordinates and current
     * preview area. Returns {@link android.hardware.camera2.params.MeteringRectangle} array,
     * clipped to the bounds of the preview.
     */
    public static MeteringRectangle[] getAeAfRegions(float normalizedX, float normalizedY,
                                                     Rect cropRect, int sensorOrientation, boolean isMirrored) {
        try {
            // normalized coordinates take the point tapped on the screen, normalized to the current
            // view's resolution.
            // cropRect is the rect the metering region is projected into
            return new MeteringRectangle[]{
                    regionForNormalizedCoord(new PointF(normalizedX,
                            normalizedY), cropRect,
                            sensorOrientation, isMirrored)
            };
        } catch (Exception e){
            Log.e(TAG, "getAeAfRegions, e = ", e);
            // The failure result is one shared static array, so every failing call returns the
            // same instance; weight 0 tells camera2 to ignore the region.
            return ZERO_WEIGHT_3A_REGION;
        }
    }

    /**
     * Projects normalized (0..1) point to sensor's coordinate system
     * respecting orientation and set up zoom rect.
     */
    private static MeteringRectangle regionForNormalizedCoord(PointF coordinate,
                                                              Rect cropRect, int sensorOrientation, boolean isMirrored) {

        // Example: a 4000x3000 crop gives minCropEdge 3000 and touchOffset 3000 * 0.1 = 300, so
        // the region is a 600x600 square, 20% of the shorter edge.
        int minCropEdge = Math.min(cropRect.width(), cropRect.height());
        int touchOffset = (int) (minCropEdge * (METERING_REGION_FRACTION / 2f));
        // Mirroring flips x before rotation and changes the PointF in place, which is the fresh
        // object built in getAeAfRegions.
        if (isMirrored) {
            coordinate.x = 1 - coordinate.x;
        }
        PointF sensorPoint = transformPortraitCoordinatesToSensorCoordinates(coordinate, sensorOrientation);

        // Example: sensor point (0.5, 0.25) in crop (0, 0, 4000, 3000) gives center (2000, 750);
        // the int casts truncate toward zero.
        int centerX = (int) (cropRect.left + (sensorPoint.x * cropRect.width()));
        int centerY = (int) (cropRect.top + (sensorPoint.y * cropRect.height()));

        Rect meteringRegion = new Rect(
                centerX - touchOffset,
                centerY - touchOffset,
                centerX + touchOffset,
                centerY + touchOffset
        );
        // Each edge is clamped on its own, so near a border the square shrinks rather than
        // shifting; a tap at x = 1 with offset 300 keeps only the 300-pixel half that lies inside
        // the crop.
        meteringRegion.left = clamp(meteringRegion.left, cropRect.left, cropRect.right);
        meteringRegion.top = clamp(meteringRegion.top, cropRect.top, cropRect.bottom);
        meteringRegion.right = clamp(meteringRegion.right, cropRect.left, cropRect.right);
        meteringRegion.bottom = clamp(meteringRegion.bottom, cropRect.top, cropRect.bottom);

        // Weight 1 is the lowest nonzero metering weight, which is enough for the region to be
        // used.
        return new MeteringRectangle(meteringRegion, 1);
    }

    /**
     * Rotates a point in the unit square by the sensor orientation; for 90, the top-left tap (0,
     * 0) maps to (0, 1). Orientation 0 returns the same object, and any value other than 0, 90,
     * 180 or 270 throws IllegalArgumentException, which getAeAfRegions catches.
     */
    private static PointF transformPortraitCoordinatesToSensorCoordinates(PointF coordinate, int sensorOrientation) {
        switch (sensorOrientation) {
            case 0:
                return coordinate;
            case 90:
                return new PointF(coordinate.y, 1 - coordinate.x);
            case 180:
                return new PointF(1 - coordinate.x, 1 - coordinate.y);
            case 270:
                return new PointF(1 - coordinate.y, coordinate.x);
            default:
                throw new IllegalArgumentException("Unsupported Sensor Orientation");
        }
    }

    /**
     * Value must be in range [min..max]
     */
    private static int clamp(int value, int min, int max) {
        // When min exceeds max the result is max.
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Formats an AF mode as its name followed by the raw value in brackets, for example
     * AF_MODE_AUTO[1]; modes that are not listed, such as EDOF, come out as unknown[5].
     */
    public static String getFocusMode(Integer mode){
        // The null check comes before the switch because switching on a null Integer throws
        // NullPointerException when it is unboxed.
        if(mode == null) return null;
        String name;
        switch(mode){
            case CaptureRequest.CONTROL_AF_MODE_OFF:
                name = "AF_MODE_OFF"; break;
            case CaptureRequest.CONTROL_AF_MODE_AUTO:
                name = "AF_MODE_AUTO"; break;
            case CaptureRequest.CONTROL_AF_MODE_MACRO:
                name = "AF_MODE_MACRO"; break;
            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                name = "AF_MODE_CONTINUOUS_VIDEO"; break;
            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                name = "AF_MODE_CONTINUOUS_PICTURE"; break;
            default:
                name = "unknown"; break;
        }
        StringBuilder sb = new StringBuilder(name);
        sb.append("[").append(mode).append("]");
        return sb.toString();
    }

    /**
     * Uses the same format for AF states; for example, 4 gives AF_STATE_FOCUSED_LOCKED[4], and all
     * seven states from 0 to 6 are named.
     */
    public static String getAfState(Integer afState){
        if(afState == null) return null;
        String name;
        switch(afState){
            case CaptureRequest.CONTROL_AF_STATE_INACTIVE:
                name = "AF_STATE_INACTIVE"; break;
            case CaptureRequest.CONTROL_AF_STATE_PASSIVE_SCAN:
                name = "AF_STATE_PASSIVE_SCAN"; break;
            case CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                name = "AF_STATE_PASSIVE_FOCUSED"; break;
            case CaptureRequest.CONTROL_AF_STATE_ACTIVE_SCAN:
                name = "AF_STATE_ACTIVE_SCAN"; break;
            case CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED:
                name = "AF_STATE_FOCUSED_LOCKED"; break;
            case CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                name = "AF_STATE_NOT_FOCUSED_LOCKED"; break;
            case CaptureRequest.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                name = "AF_STATE_PASSIVE_UNFOCUSED"; break;
            default:
                name = "unknown"; break;
        }
        StringBuilder sb = new StringBuilder(name);
        sb.append("[").append(afState).append("]");
        return sb.toString();
    }

    /**
     * Uses the same format for AE states; the six states from 0 to 5 are named, and anything else
     * prints as unknown with its value.
     */
    public static String getAeState(Integer aeState){
        if(aeState == null) return null;
        String name;
        switch(aeState){
            case CaptureResult.CONTROL_AE_STATE_INACTIVE:
                name = "AE_STATE_INACTIVE"; break;
            case CaptureResult.CONTROL_AE_STATE_SEARCHING:
                name = "AE_STATE_SEARCHING"; break;
            case CaptureResult.CONTROL_AE_STATE_CONVERGED:
                name = "AE_STATE_CONVERGED"; break;
            case CaptureResult.CONTROL_AE_STATE_LOCKED:
                name = "AE_STATE_LOCKED"; break;
            case CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED:
                name = "AE_STATE_FLASH_REQUIRED"; break;
            case CaptureResult.CONTROL_AE_STATE_PRECAPTURE:
                name = "AE_STATE_PRECAPTURE"; break;
            default:
                name = "unknown"; break;
        }
        StringBuilder sb = new StringBuilder(name);
        sb.append("[").append(aeState).append("]");
        return sb.toString();
    }
}
