/*
 * Collects camera2 metadata keys built from vendor-defined name strings and value types, with the
 * int and byte values some of those keys take. Characteristics keys describe a camera, request
 * keys are set on capture requests, and result keys are read from capture results. Several request
 * and result keys share one name, so a value set in a request can be looked up under that name in
 * results. getResultValue, the one method, reads a result key and returns null instead of letting
 * a lookup exception escape.
 */
package eco.shift.camera.device;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

public class CameraMetaKey {
    /**
     * The metering values run 0 to 2 and are ints, matching the Integer value type of
     * KEY_EXPOSURE_METERING.
     */
    public static final int EXPOSURE_METERING_FRAME_AVERAGE = 0;

    public static final int EXPOSURE_METERING_CENTER_WEIGHTED = 1;

    public static final int EXPOSURE_METERING_SPOT_METERING = 2;

    /**
     * 0xFFFFFFFF is -1 as a Java int, outside the 0 to 2 range of the other priority values.
     */
    public static final int SELECT_PRIORITY_DISABLE = 0xFFFFFFFF;

    public static final int SELECT_PRIORITY_ISO = 0;

    public static final int SELECT_PRIORITY_EXPOSURE_TIME = 1;

    public static final int SELECT_PRIORITY_GAIN = 2;

    public static final int MANUAL_WB_DISABLE_MODE = 0;

    public static final int MANUAL_WB_CCT_MODE = 1;

    /**
     * These on/off values are bytes, the value type of the Byte-typed KEY_RECORDING_END_STREAM and
     * KEY_EIS_MODE; an int literal would need a (byte) cast first.
     */
    public static final byte RECORDING_END_STREAM_OFF = 0;

    public static final byte RECORDING_END_STREAM_ON = 1;

    public static final byte VIDEO_EIS_V3_ENABLE_OFF = 0;

    public static final byte VIDEO_EIS_V3_ENABLE_ON = 1;
    // Vendor defined in CameraCharacteristics:
    public static final CameraCharacteristics.Key<Byte> KEY_LOGICAL_CAMERA_TYPE = new
            CameraCharacteristics.Key<>(
            "org.codeaurora.qcamera3.logicalCameraType.logical_camera_type", Byte.class);

    /**
     * Read as an int[] from CameraCharacteristics, whose get returns null when the camera does not
     * list the key, so callers must handle a missing range.
     */
    public static final CameraCharacteristics.Key<int[]> KEY_WB_COLOR_TEMPERATURE_RANGE = new
            CameraCharacteristics.Key<>("org.codeaurora.qcamera3.manualWB.color_temperature_range",
            int[].class);

    public static final CameraCharacteristics.Key<Byte> KEY_SUPPORT_QCFA_SENSOR = new
            CameraCharacteristics.Key<>("org.codeaurora.qcamera3.quadra_cfa.is_qcfa_sensor",
            Byte.class);

    public static final CameraCharacteristics.Key<int[]> KEY_QCFA_SUPPORT_DIMENSION = new
            CameraCharacteristics.Key<>("org.codeaurora.qcamera3.quadra_cfa.qcfa_dimension",
            int[]
            .class);

    public static final CaptureRequest.Key<Integer> KEY_PARTIAL_MANUAL_WB_MODE = new CaptureRequest
            .Key<>(
            "org.codeaurora.qcamera3.manualWB.partial_mwb_mode", Integer.class);

    /**
     * This key and KEY_RESULT_WB_COLOR_TEMPERATURE share one name: this one sets the colour
     * temperature on a request and the other reads it from a result.
     */
    public static final CaptureRequest.Key<Integer> KEY_REQUEST_WB_COLOR_TEMPERATURE = new
            CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.manualWB.color_temperature", Integer.class);

    public static final CaptureResult.Key<Integer> KEY_RESULT_WB_COLOR_TEMPERATURE = new
            CaptureResult.Key<>(
            "org.codeaurora.qcamera3.manualWB.color_temperature", Integer.class);

    public static final CaptureRequest.Key<Integer> KEY_SELECT_PRIORITY = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.iso_exp_priority.select_priority", Integer.class);

    /**
     * Long-typed, so the value must be a long such as 100L; a plain int literal boxes to Integer
     * and does not compile in a generic set call with Key<Long>.
     */
    public static final CaptureRequest.Key<Long> KEY_USE_ISO_EXP_PRIORITY = new CaptureRequest
            .Key<>(
            "org.codeaurora.qcamera3.iso_exp_priority.use_iso_exp_priority", Long.class);

    /**
     * The primitive byte.class is the type token while the generic type is Byte, so callers still
     * set and get boxed Byte values.
     */
    public static final CaptureRequest.Key<Byte> KEY_RECORDING_END_STREAM = new CaptureRequest.Key
            <Byte>(
            "org.quic.camera.recording.endOfStream", byte.class);

    public static final CaptureResult.Key<Byte> KEY_RESULT_END_STREAM = new CaptureResult.Key
            <Byte>(
            "org.quic.camera.recording.endOfStream", byte.class);

    public static final CaptureRequest.Key<Byte> KEY_CAPTURE_BURST_FPS = new CaptureRequest.Key
            <Byte>("org.quic.camera.BurstFPS.burstfps", byte.class);

    public static final CaptureRequest.Key<Integer> KEY_NUM_PCR_BEFORE_STREAM_ON = new
            CaptureRequest
            .Key<>("org.codeaurora.qcamera3.sessionParameters.numPCRsBeforeStreamOn",
            Integer.class);

    public static final CaptureRequest.Key<Integer> KEY_EXPOSURE_METERING = new CaptureRequest.Key
            <>("org.codeaurora.qcamera3.exposure_metering.exposure_metering_mode",
            Integer.class);

    public static final CaptureRequest.Key<Byte> KEY_CUSTOM_NOISE_REDUCTION = new CaptureRequest
            .Key<>(
            "org.quic.camera.CustomNoiseReduction.CustomNoiseReduction", byte.class);

    /**
     * The two string pieces are joined at compile time into one name with no gap.
     */
    public static final CaptureRequest.Key<Byte> KEY_EIS_MODE = new CaptureRequest.Key<>(
            "org.quic" +
                    ".camera.eis3enable.EISV3Enable", byte.class);

    /**
     * In the HDR checker group, enable is a single Integer while threshold and sensitivity take
     * int arrays; KEY_HDR_CHECKER_ENABLE_RESULT reads enable back under the same name.
     */
    public static final CaptureRequest.Key<Integer> KEY_HDR_CHECKER_ENABLE = new CaptureRequest
            .Key<>(
            "com.sp.drchecker.enable", Integer.class);
    public static final CaptureRequest.Key<int[]> KEY_HDR_CHECKER_THRESHOLD = new CaptureRequest
            .Key<>(
            "com.sp.drchecker.threshold", int[].class);
    public static final CaptureRequest.Key<int[]> KEY_HDR_CHECKER_SENSITIVITY = new CaptureRequest
            .Key<>(
            "com.sp.drchecker.sensitivity", int[].class);

    public static final CaptureRequest.Key<Integer> KEY_TUNING_OP_MODE = new CaptureRequest.Key<>(
            "com.sp.chi.tuningseparate.opmode", Integer.class);
    public static final CaptureRequest.Key<Integer> KEY_TUNING_ALGO_MODE = new CaptureRequest
            .Key<>(
            "com.sp.chi.tuningseparate.algomode", Integer.class);

    public static final CaptureRequest.Key<Float> KEY_ZOOM_RATIO = new CaptureRequest.Key<>(
            "com.sp.camera.zoomRatio", float.class);

    public static final CaptureResult.Key<Integer> KEY_HDR_CHECKER_ENABLE_RESULT = new
            CaptureResult.Key<>(
            "com.sp.drchecker.enable", Integer.class);
    public static final CaptureResult.Key<int[]> KEY_HDR_CHECKER_RESULT = new CaptureResult.Key<>(
            "com.sp.drchecker.result", int[].class);
    public static final CaptureResult.Key<int[]> KEY_HDR_CHECKER_MEASURE = new CaptureResult.Key<>(
            "com.sp.drchecker.measure", int[].class);
    public static final
    CaptureResult.Key<byte[]> KEY_DEBUG_3A_EXIF = new CaptureResult.Key<>(
            "com.sp.camera.debug" +
                    ".3a.exif", byte[].class);
    public static final CaptureResult.Key<Integer> KEY_TUNING_OP_MODE_RESULT = new CaptureResult
            .Key<>(
            "com.sp.chi.tuningseparate.opmode", Integer.class);

    /**
     * The AEC frame-control result keys hold arrays (long[] exposure times, float[] gains and
     * sensitivities), except the lux index, which is one Float.
     */
    public static final CaptureResult.Key<long[]> AEC_FRAME_CONTROL_EXPOSURE_TIME = new
            CaptureResult
            .Key<>(
            "org.quic.camera2.statsconfigs.AECExposureTime", long[].class);

    public static final CaptureResult.Key<float[]> AEC_FRAME_CONTROL_LINEAR_GAIN = new
            CaptureResult
            .Key<>(
            "org.quic.camera2.statsconfigs.AECLinearGain", float[].class);

    public static final CaptureResult.Key<float[]> AEC_FRAME_CONTROL_SENSITIVITY = new
            CaptureResult
            .Key<>(
            "org.quic.camera2.statsconfigs.AECSensitivity", float[].class);

    public static final CaptureResult.Key<Float> AEC_FRAME_CONTROL_LUX_INDEX = new CaptureResult
            .Key<>(
            "org.quic.camera2.statsconfigs.AECLuxIndex", Float.class);
    /**
     * get the value from CaptureResult.
     */
    public static <T> T getResultValue(CaptureResult result, CaptureResult.Key<T> tKey) {
        T value = null;
        // Any exception from result.get becomes null, so null means either that the result holds
        // no value for tKey or that the lookup threw, and callers cannot tell which.
        try {
            value = result.get(tKey);
        } catch (Exception ee) {
            value = null;
        }
        return value;
    }
}
