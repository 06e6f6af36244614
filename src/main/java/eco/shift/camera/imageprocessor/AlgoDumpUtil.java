/*
 * Writes intermediate algorithm images to files for inspection, either raw with a .yuv suffix or
 * JPEG-encoded through native calls. It also builds dump file names whose pattern depends on the
 * algorithm flag.
 */
package eco.shift.camera.imageprocessor;

import com.android.camera.jni.CameraJNI;

import eco.shift.camera.app.SHCameraApp;
import eco.shift.camera.util.CameraUtil;

import java.nio.ByteBuffer;
import java.util.Locale;

public class AlgoDumpUtil {

    /**
     * When yuv is set, the buffer is written as-is and width, height and stride are unused.
     * Otherwise it is JPEG-encoded at quality 95 and saved with a .jpg suffix.
     */
    public static void dumpAlgoImage(ByteBuffer buffer, int width, int height, int stride, boolean yuv, String path) {
        if (yuv) {
            CameraJNI.saveByteBuffer(SHCameraApp.getAppContext(), buffer, path + ".yuv");
        } else {
            byte[] jpegBytes = CameraJNI.encode_jpeg(buffer, width, height, stride, 95, false, 0, false);
            CameraUtil.saveBytes(jpegBytes, path + ".jpg");
        }
    }

    public static void dumpAlgoImage(byte[] buffer, int width, int height, int stride, boolean yuv, String path) {
        if (yuv) {
            // The array is copied into a heap ByteBuffer of exactly its length so the same
            // saveByteBuffer call serves both overloads.
            ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length);
            byteBuffer.put(buffer);
            CameraJNI.saveByteBuffer(SHCameraApp.getAppContext(), byteBuffer, path + ".yuv");
        } else {
            byte[] jpegBytes = CameraJNI.encode_jpeg(buffer, width, height, stride, 95, false, 0, false);
            CameraUtil.saveBytes(jpegBytes, path + ".jpg");
        }
    }

    /**
     * Unlike the other overloads, this one encodes at quality 85, appends no extension, and passes
     * the path before the bytes.
     */
    public static void dumpAlgoImage(ByteBuffer buffer, int width, int height, int stride, String path) {
        byte[] jpegBytes = CameraJNI.encode_jpeg(buffer, width, height, stride, 85, false, 0, false);
        CameraUtil.saveBytes(path, jpegBytes);
    }

    public static void dumpJpegBytes(byte[] jpegBytes, String path) {
        CameraUtil.saveBytes(jpegBytes, path + ".jpg");
    }

    /**
     * Arguments fill the pattern positionally. If too few arguments are given or a type does not
     * fit its %d or %f, the exception is swallowed and null is returned. Example: a
     * super-resolution input with args ("a", 4000, 3000, 4000, 100, 2.0f, 1) gives
     * a_SR_IN_4000_3000_4000_ISO100_RATIO2.000000_01.
     */
    public static String getFileNameForAlgoDump(int algoType, boolean input, Object... args) {
        try {
            switch (algoType) {
                case CaptureParameters.ALGO_FLAG_SUPER_RES:
                    return input ? String.format(Locale.US, "%s_SR_IN_%d_%d_%d_ISO%d_RATIO%f_%02d", args)
                            : String.format(Locale.US, "%s_SR_OUT_%d_%d_%d_RATIO%f", args);

                case CaptureParameters.ALGO_FLAG_IMAGE_REFINER:
                    return input ? String.format(Locale.US, "%s_IR_IN_%d_%d_%d_EV%d_ET%d_ISO%d_%02d", args)
                            : String.format(Locale.US, "%s_IR_OUT_%d_%d_%02d", args);

                case CaptureParameters.ALGO_FLAG_BOKEH:
                    return input ? String.format(Locale.US, "%s_BH_IN_%d_%d_%d_R%d", args)
                            : String.format(Locale.US, "%s_BH_OUT_%d_%d_%d_R%d", args);

                default:
                    return String.format(Locale.US, "%s_JPEG_ENCODE_%d_%d_%d", args);
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
