package eco.shift.camera.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the phone's camera hardware: registers camera "0" (back main, quad-bayer), "1"
 * (front) and "2" (back wide) with Robolectric's CameraManager, with the characteristics the app
 * reads, vendor keys included, and their camcorder profiles, and makes their sensor frames from a
 * picture file.
 */
public final class FakeCameras {
    static final long FRAME_NS = 33_333_333L;
    /** The scene's light, which auto white balance corrects for. */
    static final int SCENE_KELVIN = 5000;
    /** Where the scene sits: 1 m, in the dioptres of a focus distance. */
    static final float SCENE_DIOPTERS = 1f;

    /** The internal format of JPEG outputs in a stream configuration. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    private static final int[][] SIZES = {{4000, 3000}, {4000, 2250}, {4000, 1800}, {3840, 2160},
            {3264, 2448}, {3264, 1836}, {3000, 3000}, {2560, 1440}, {2448, 2448}, {2400, 1080},
            {1920, 1440}, {1920, 1080}, {1600, 720}, {1440, 1080}, {1280, 720}, {1080, 1080},
            {720, 720}, {640, 480}};

    private static int[] sPixels;
    private static int sWidth;
    private static int sHeight;
    private static double sMeanLuma;
    private static int[] sQuadrantSpread;
    private static final Map<String, byte[]> sFrames = new HashMap<>();
    private static Rect[] sFaces = new Rect[0];

    private FakeCameras() {
    }

    /**
     * Registers the three cameras with their camcorder profiles and takes their frames from the
     * picture (any format javax.imageio reads).
     */
    public static void install(Context context, File picture) throws IOException {
        setPicture(picture);
        CameraManager manager = context.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90,
                new Size(4000, 3000), new SizeF(6.4f, 4.8f), 4.7f, 1.79f, 10f, 8f,
                new int[] {8000, 6000}));
        shadowOf(manager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270,
                new Size(3264, 2448), new SizeF(3.66f, 2.74f), 2.9f, 2.0f, 0f, 4f, null));
        shadowOf(manager).addCamera("2", characteristics(CameraMetadata.LENS_FACING_BACK, 90,
                new Size(3264, 2448), new SizeF(3.66f, 2.74f), 1.7f, 2.2f, 0f, 2f, null));
        VideoProfiles.addFor("0", "1", "2");
    }

    public static synchronized void setPicture(File picture) throws IOException {
        BufferedImage image = ImageIO.read(picture);
        if (image == null) {
            throw new IOException("Not a picture: " + picture);
        }
        sWidth = image.getWidth();
        sHeight = image.getHeight();
        sPixels = image.getRGB(0, 0, sWidth, sHeight, null, 0, sWidth);
        long sum = 0;
        for (int p : sPixels) {
            sum += luma(p);
        }
        sMeanLuma = (double) sum / sPixels.length;
        sQuadrantSpread = new int[4];
        for (int q = 0; q < 4; q++) {
            int min = 255;
            int max = 0;
            for (int y = q / 2 * sHeight / 2; y < (q / 2 + 1) * sHeight / 2; y++) {
                for (int x = q % 2 * sWidth / 2; x < (q % 2 + 1) * sWidth / 2; x++) {
                    int luma = luma(sPixels[y * sWidth + x]);
                    min = Math.min(min, luma);
                    max = Math.max(max, luma);
                }
            }
            sQuadrantSpread[q] = max - min;
        }
        sFrames.clear();
        sFaces = new Rect[0];
    }

    /**
     * Faces the picture shows, as rectangles in its pixels; a new picture has none.
     */
    public static synchronized void setFaces(Rect... faces) {
        sFaces = faces.clone();
    }

    /**
     * The picture's faces where a sensor of this active array sees them: the picture fills the
     * array's aspect ratio around the centre, as the frames crop it.
     */
    static synchronized Rect[] faces(Rect activeArray) {
        double cropWidth = Math.min(sWidth,
                sHeight * (double) activeArray.width() / activeArray.height());
        double scale = activeArray.width() / cropWidth;
        double left = (sWidth - cropWidth) / 2;
        double top = (sHeight - cropWidth * activeArray.height() / activeArray.width()) / 2;
        Rect[] faces = new Rect[sFaces.length];
        for (int i = 0; i < faces.length; i++) {
            Rect f = sFaces[i];
            faces[i] = new Rect((int) ((f.left - left) * scale), (int) ((f.top - top) * scale),
                    (int) ((f.right - left) * scale), (int) ((f.bottom - top) * scale));
        }
        return faces;
    }

    /**
     * A minimum focus distance of 0 makes a fixed-focus camera.
     */
    private static CameraCharacteristics characteristics(int facing, int orientation, Size sensor,
            SizeF physical, float focalLength, float aperture, float minFocus, float maxZoom,
            int[] qcfaSize) {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(ch);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE});
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, sensor);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE,
                new Rect(0, 0, sensor.getWidth(), sensor.getHeight()));
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, physical);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap(sensor));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, maxZoom));
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focalLength});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[] {aperture});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocus);
        s.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, minFocus > 0 ? 0.2f : 0f);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, minFocus > 0
                ? new int[] {CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE}
                : new int[] {CameraMetadata.CONTROL_AF_MODE_OFF});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, minFocus > 0 ? 1 : 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
                new Range<>(100_000L, 32_000_000_000L));
        s.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF,
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE});
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraMetadata.LENS_FACING_BACK);
        // Vendor tags of the device's HAL.
        s.set(new CameraCharacteristics.Key<>(
                "org.codeaurora.qcamera3.logicalCameraType.logical_camera_type", Byte.class),
                (byte) 0);
        s.set(new CameraCharacteristics.Key<>(
                "org.codeaurora.qcamera3.manualWB.color_temperature_range", int[].class),
                new int[] {1500, 10000});
        s.set(new CameraCharacteristics.Key<>("org.codeaurora.qcamera3.quadra_cfa.is_qcfa_sensor",
                Byte.class), (byte) (qcfaSize != null ? 1 : 0));
        if (qcfaSize != null) {
            s.set(new CameraCharacteristics.Key<>(
                    "org.codeaurora.qcamera3.quadra_cfa.qcfa_dimension", int[].class), qcfaSize);
        }
        return ch;
    }

    /**
     * Every size that fits the sensor, for preview (PRIVATE), YUV_420_888 and JPEG outputs, all at
     * 30 fps.
     */
    private static StreamConfigurationMap streamMap(Size sensor) {
        List<StreamConfiguration> configs = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        for (int[] size : SIZES) {
            if (size[0] <= sensor.getWidth() && size[1] <= sensor.getHeight()) {
                for (int format : new int[] {ImageFormat.PRIVATE, ImageFormat.YUV_420_888,
                        HAL_PIXEL_FORMAT_BLOB}) {
                    configs.add(new StreamConfiguration(format, size[0], size[1], false));
                    durations.add(new StreamConfigurationDuration(format, size[0], size[1],
                            FRAME_NS));
                }
            }
        }
        return new StreamConfigurationMap(configs.toArray(new StreamConfiguration[0]),
                durations.toArray(new StreamConfigurationDuration[0]),
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, false);
    }

    static synchronized double meanLuma() {
        return sMeanLuma;
    }

    /**
     * What the HAL's dynamic-range checker measures: for each quadrant of the picture (top left,
     * top right, bottom left, bottom right) the spread between its brightest and darkest luma.
     */
    static synchronized int[] quadrantSpread() {
        return sQuadrantSpread.clone();
    }

    /**
     * A frame of the picture for an output: cropped to the output's aspect ratio and by the zoom
     * around the centre, as the sensor crop does, scaled nearest-neighbour, brightened by the gain,
     * tinted warmer (red up, blue down) by a white balance above the scene's light and cooler below
     * it, blurred by 1/200 of its width per dioptre the lens is out of focus, then NV21 (for
     * YUV_420_888) or JPEG.
     */
    static synchronized byte[] frame(int width, int height, int format, float zoom, double gain,
            int kelvin, float defocus) {
        if (sPixels == null) {
            throw new IllegalStateException("No picture: call FakeCameras.install first");
        }
        String key = width + "x" + height + "/" + format + "/" + zoom + "/" + gain + "/" + kelvin
                + "/" + defocus;
        byte[] frame = sFrames.get(key);
        if (frame == null) {
            if (sFrames.size() > 8) {
                sFrames.clear();
            }
            double warmth = (double) kelvin / SCENE_KELVIN;
            int[] rgb = scale(width, height, zoom, gain * warmth, gain, gain / warmth);
            int radius = Math.round(defocus * width / 200);
            if (radius > 0) {
                // Rows, then columns.
                blur(rgb, height, width, width, 1, radius);
                blur(rgb, width, height, 1, width, radius);
            }
            frame = format == ImageFormat.JPEG ? jpeg(rgb, width, height) : nv21(rgb, width, height);
            sFrames.put(key, frame);
        }
        return frame;
    }

    private static int[] scale(int width, int height, float zoom, double redGain,
            double greenGain, double blueGain) {
        double cropWidth = Math.min(sWidth, sHeight * (double) width / height) / zoom;
        double cropHeight = cropWidth * height / width;
        double left = (sWidth - cropWidth) / 2;
        double top = (sHeight - cropHeight) / 2;
        int[] rgb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = (int) (top + (y + 0.5) * cropHeight / height) * sWidth;
            for (int x = 0; x < width; x++) {
                int p = sPixels[row + (int) (left + (x + 0.5) * cropWidth / width)];
                int r = Math.min(255, (int) (((p >> 16) & 0xff) * redGain));
                int g = Math.min(255, (int) (((p >> 8) & 0xff) * greenGain));
                int b = Math.min(255, (int) ((p & 0xff) * blueGain));
                rgb[y * width + x] = (r << 16) | (g << 8) | b;
            }
        }
        return rgb;
    }

    /**
     * Box blur of each colour along lines of pixels (start lineStep apart, pixels step apart);
     * the window shrinks at the ends.
     */
    private static void blur(int[] rgb, int lines, int length, int lineStep, int step,
            int radius) {
        int[][] sums = new int[3][length + 1];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < length; i++) {
                int p = rgb[base + i * step];
                for (int c = 0; c < 3; c++) {
                    sums[c][i + 1] = sums[c][i] + ((p >> (16 - 8 * c)) & 0xff);
                }
            }
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius);
                int to = Math.min(length, i + radius + 1);
                int p = 0;
                for (int c = 0; c < 3; c++) {
                    p |= (sums[c][to] - sums[c][from]) / (to - from) << (16 - 8 * c);
                }
                rgb[base + i * step] = p;
            }
        }
    }

    private static int luma(int p) {
        return (77 * ((p >> 16) & 0xff) + 150 * ((p >> 8) & 0xff) + 29 * (p & 0xff)) >> 8;
    }

    /**
     * Full-range BT.601, as camera YUV is; chroma taken from the top-left pixel of each 2x2 block.
     */
    private static byte[] nv21(int[] rgb, int width, int height) {
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = rgb[y * width + x];
                out[y * width + x] = (byte) luma(p);
                if (((x | y) & 1) == 0) {
                    int r = (p >> 16) & 0xff;
                    int g = (p >> 8) & 0xff;
                    int b = p & 0xff;
                    int vu = width * height + (y / 2) * width + x;
                    out[vu] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    out[vu + 1] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static byte[] jpeg(int[] rgb, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, rgb, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
