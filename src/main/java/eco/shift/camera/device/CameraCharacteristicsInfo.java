/*
 * Wraps one camera's CameraCharacteristics and turns its raw keys into ready values: sizes, crop
 * rectangles, orientations, fields of view and feature flags. Most getters read a key through the
 * private get helper, which turns any lookup exception into null, then pass the result on or
 * substitute a fixed default. Output size lists are built once and cached per instance under the
 * instance lock, so repeated calls return the same list object. The geometry methods start from
 * the sensor's active array rectangle.
 */
package eco.shift.camera.device;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CameraCharacteristicsInfo {

    private final CameraCharacteristics mCameraCharacteristics;

    private final String mCameraId;

    /**
     * Cache for SurfaceTexture sizes, filled on the first call of getSupportedPreviewSizes; null
     * means not yet computed.
     */
    private List<Size> mPreviewSize = null;
    private HashMap<Integer, List<Size>> mOutputSizeMaps = null;


    /**
     * Orders sizes from widest to narrowest. Sizes of equal width compare as equal, so the stable
     * sort keeps their existing order.
     */
    private static class CompareSizesByWidth implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // Descending by width
            return Long.signum(rhs.getWidth() - lhs.getWidth());
        }

    }

    public CameraCharacteristicsInfo(String cameraId, CameraCharacteristics cameraCharacteristics) {
        mCameraId = cameraId;
        mCameraCharacteristics = cameraCharacteristics;
    }

    public String getCameraId() {
        return mCameraId;
    }

    /**
     * Any exception thrown by the lookup comes back as null, not only a missing key. Every caller
     * must handle null.
     */
    private <T> T get(CameraCharacteristics.Key<T> key) {
        try {
            return mCameraCharacteristics.get(key);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Reads the capability list directly rather than through get, so an exception from the lookup
     * reaches the caller. A missing list yields false.
     */
    public boolean isMultiCamera() {
        int[] availableCapabilities = mCameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (availableCapabilities != null) {
            for (int capability : availableCapabilities) {
                if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSatCameraType() {
        return getCameraType() == CameraType.BACK_SAT.type;
    }

    /**
     * Reads a vendor key; a missing value and a failed read both give 0.
     */
    public Byte getCameraType() {
        try {
            Byte cameraType = get(CameraMetaKey.KEY_LOGICAL_CAMERA_TYPE);
            return cameraType != null ? cameraType.byteValue() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Takes the first two entries of the dimension array as width and height, and gives null for
     * no array or fewer than two entries. Unlike getQcfaSize, it does not check the sensor flag
     * first.
     */
    public Size getMaxSupportPictureSize() {
        int[] array = get(CameraMetaKey.KEY_QCFA_SUPPORT_DIMENSION);
        if (array != null && array.length > 1) {
            return new Size(array[0], array[1]);
        }
        return null;
    }

    public boolean isQcfaSensor() {
        Byte isSupportQcfa = get(CameraMetaKey.KEY_SUPPORT_QCFA_SENSOR);
        return isSupportQcfa != null && isSupportQcfa == 1;
    }

    public Size getQcfaSize() {
        if (isQcfaSensor()) {
            int[] qcfaSize = get(CameraMetaKey.KEY_QCFA_SUPPORT_DIMENSION);
            if (qcfaSize != null && qcfaSize.length > 1) {
                return new Size(qcfaSize[0], qcfaSize[1]);
            }
        }
        return null;
    }

    public int getSensorOrientation() {
        Integer value = get(CameraCharacteristics.SENSOR_ORIENTATION);
        return value != null ? value : 0;
    }

    public int getLensFacing() {
        Integer facing = get(CameraCharacteristics.LENS_FACING);
        return facing != null ? facing : CameraMetadata.LENS_FACING_BACK;
    }

    public boolean isFrontCamera() {
        return getLensFacing() == CameraMetadata.LENS_FACING_FRONT;
    }

    /**
     * The lock makes the first computation happen once even with concurrent callers. Format -1 is
     * passed only because the class-based overload ignores the format.
     */
    public List<Size> getSupportedPreviewSizes() {
        Log.d("CameraCharacteristicsInfo", "getSupportedPreviewSizes");
        List<Size> previewSize = null;
        synchronized (this) {
            previewSize = mPreviewSize;
            if (previewSize == null) {
                previewSize = getOutputSizes(SurfaceTexture.class, -1);
                mPreviewSize = previewSize;
            }
        }
        return previewSize;
    }

    /**
     * On a cache miss, the class-less overload is called, which merges normal and high-resolution
     * sizes for the format. The result is stored and returned on every later call, even an empty
     * list from a failed query.
     */
    public List<Size> getOutputSizes(int format) {
        synchronized (this)  {
            if (mOutputSizeMaps == null) {
                mOutputSizeMaps = new HashMap<Integer, List<Size>>();
            }
            Log.d("CameraCharacteristicsInfo", "getOutputSizes format = "+format);
            if(!mOutputSizeMaps.containsKey(format)) {
                mOutputSizeMaps.put(format, getOutputSizes(null, format));
            }
            Log.d("CameraCharacteristicsInfo", "getOutputSizes mOutputSizeMaps = "+mOutputSizeMaps);
            return mOutputSizeMaps.get(format);
        }
    }

    /**
     * With klass null, sizes come from the format, and high-resolution sizes not already present
     * are appended; otherwise sizes come from the class and format is ignored. Any exception is
     * swallowed and the list built so far is returned. A missing stream map therefore gives an
     * empty list, never null.
     */
    public <T> List<Size> getOutputSizes(Class<T> klass, int format) {
        List<Size> result = new ArrayList<Size>();
        try {
            StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Log.d("CameraCharacteristicsInfo", "getOutputSizes map = "+ map + ", klass = "+klass);
            if (klass == null) {
                Log.d("CameraCharacteristicsInfo", "getOutputSizes map = "+ map.getOutputSizes(format));
                Collections.addAll(result, map.getOutputSizes(format));

                Size[] highRes = map.getHighResolutionOutputSizes(format);
                if (highRes != null && highRes.length > 0) {
                    for (Size size : highRes) {
                        if (!result.contains(size)) {
                            result.add(size);
                        }
                    }
                }
            } else {
                Collections.addAll(result, map.getOutputSizes(klass));
            }
            Collections.sort(result, new CompareSizesByWidth());
        } catch (Exception ignore) {
        }
        return result;
    }

    public Rect getSensorInfoActiveArraySize() {
        return get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    //Physical sensor size
    public SizeF getPhysicalSize() {
        return get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
    }

    //Sensor pixel array size
    public Size getPixelArraySize() {
        return get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
    }

    /**
     * Returns the largest centred crop of the active array that matches photoSize's aspect ratio.
     * Example with a 4000x3000 array: a 4000x2000 photo (ratio 2.0 > 1.33) gives heightTrim 1000,
     * so top and bottom move in by 500. A 1000x1000 photo gives widthTrim 1000, so left and right
     * move in by 500. Any exception, such as a missing active array, prints a stack trace and
     * returns null.
     */
    public Rect getSensorCropRegionBySize(Size photoSize) {
        try {
            Rect sensorRect = getSensorInfoActiveArraySize();
            float inputRatio = (float) sensorRect.width() / (float) sensorRect.height();
            float outputRatio = (float) photoSize.getWidth() / (float) photoSize.getHeight();

            int widthTrim = 0, heightTrim = 0;
            if (outputRatio > inputRatio) {
                heightTrim =  sensorRect.height() - (int)(sensorRect.width() / outputRatio);
                return new Rect(sensorRect.left, sensorRect.top + heightTrim / 2,  sensorRect.right, sensorRect.bottom - heightTrim / 2);
            } else {
                widthTrim = sensorRect.width() - (int)(sensorRect.height() * outputRatio);
                return new Rect(sensorRect.left + widthTrim / 2, sensorRect.top, sensorRect.right - widthTrim / 2, sensorRect.bottom);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //capture scene modes
    public int[] getAvailableSceneModes() {
        return get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
    }

    public int[] getAvailableAfModes() {
        return get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    }

    public int[] getAvailableAwbModes() {
        return get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
    }

    public Range<Integer>[] getSupportedFpsRange() {
        return get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    }

    public float getAvailableMaxDigitalZoom() {
        return get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    //get zoom ratio range
    public Range<Float> getZoomRatioRange() {
        return get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
    }

    public float getFarFocusDistance() {
        Float value = get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
        return value != null ? value : 0f;
    }

    public float getMinFocusDistance() {
        Float value = get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        return value != null ? value : 0f;
    }

    public float[] getAvailableFocalLengths() {
        return get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
    }

    //get compensation
    public Range<Integer> getAeCompensationRange() {
        // A bound of -1 on either side is treated as no compensation support and reported as null.
        Range<Integer> range = get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (range == null || range.getLower() == -1 || range.getUpper() == -1) {
            return null;
        }
        return range;
    }

    public float getAeCompensationStep() {
        if (getAeCompensationRange() == null) {
            return 0.0f;
        }
        // Reached only when the range exists. The rational step becomes a float; for example, 1/3
        // gives about 0.333 EV per index.
        Rational step = get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        return ((float) step.getNumerator()) / step.getDenominator();
    }

    //Exposure Time
    public Range<Long> getExposureTimeRange() {
        return get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
    }

    //Color Temperature range
    public int[] getColorTemperatureRange() {
        return get(CameraMetaKey.KEY_WB_COLOR_TEMPERATURE_RANGE);
    }

    //ISO
    public Range<Integer> getSensitivityRange() {
        return get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    }
    //ISO boost range
    public Range<Integer> getIsoBoostRange() {
        return get(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE);
    }

    /**
     * Supported only when the device reports at least one metering region; a missing value counts
     * as unsupported.
     */
    public boolean isAutoExposureRegionSupported() {
        Integer maxRegion = get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        return maxRegion != null ? maxRegion > 0 : false;
    }

    public boolean isAutoFocusRegionSupported() {
        Integer maxRegion = get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return maxRegion != null ? maxRegion > 0 : false;
    }

    //Crop region for zoom ratio
    public Rect getCropRegionForZoom(float ratio) {
        // Builds a crop centred on the active array and shrunk by ratio in each dimension. The
        // centre comes from width and height only, so coordinates are relative to the array's own
        // origin. Example: 4000x3000 at ratio 2 gives Rect(1000, 750, 3000, 2250).
        Rect activeRect = getSensorInfoActiveArraySize();
        int centerX = activeRect.width() / 2;
        int centerY = activeRect.height() / 2;
        int halfCropWidth = (int) (activeRect.width() / (2 * ratio));
        int halfCropHeight = (int) (activeRect.height() / (2 * ratio));
        return new Rect(centerX - halfCropWidth, centerY - halfCropHeight,
                centerX + halfCropWidth, centerY + halfCropHeight);
    }

    /**
     * An unknown device orientation returns the sensor orientation unchanged. Back cameras add the
     * device angle: sensor 90 and device 270 give 0. Front cameras subtract it, adding 360 to stay
     * non-negative: sensor 270 and device 90 give 180.
     */
    public int getJpegOrientation(int deviceOrientation) {
        int sensorOrientation = getSensorOrientation();
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return sensorOrientation;
        }
        if (isFrontCamera()) {
            deviceOrientation = - deviceOrientation;
            return (getSensorOrientation() + deviceOrientation + 360) % 360;
        } else {
            return (getSensorOrientation() + deviceOrientation) % 360;
        }
    }

    /**
     * Front cameras take the complement of the summed angles: sensor 270 and device 0 give 90, and
     * the outer modulo turns 360 into 0. Back cameras subtract the device angle: sensor 90 and
     * device 90 give 0.
     */
    public int getDisplayOrientation(int deviceOrientation) {
        int sensorOrientation = getSensorOrientation();
        if (isFrontCamera()) {
            return (360 - (sensorOrientation + deviceOrientation) % 360) % 360;
        } else {
            return (sensorOrientation - deviceOrientation + 360) % 360;
        }
    }

    /**
     * Gives the field of view in radians as 2 * atan(width / (2 * focal length)), using the first
     * listed focal length. For example, 6.4 mm width and a 4.0 mm lens give about 1.349 rad.
     * Without focal lengths it returns 1.1 rad.
     */
    public double getHFov() {
        SizeF physicalSize = get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focalLengths != null && focalLengths.length > 0) {
            return 2.0 * Math.atan((physicalSize.getWidth()) / (2.0 * focalLengths[0]));
        }
        return 1.1;
    }

    public double getVFov() {
        SizeF physicalSize=get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focalLengths != null && focalLengths.length > 0) {
            return 2.0 * Math.atan((physicalSize.getHeight()) / (2.0 * focalLengths[0]));
        }
        return 1.1;
    }

    /**
     * Converts radians to degrees, so the 1.1 rad fallback becomes about 63.0 degrees and the
     * getHFov example about 77.3 degrees.
     */
    public float getHorizontalViewAngle() {
        return (float) (getHFov() / Math.PI * 180);
    }

    public float getVerticalViewAngle() {
        return (float) (getVFov() / Math.PI * 180);
    }

    public boolean flashAvailable() {
        return get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

}
