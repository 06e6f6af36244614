/*
 * Adds EXIF metadata to JPEG bytes. The bytes are written to a temporary file in the cache
 * directory, their tags are edited with ExifInterface, and the result is read back. Color space,
 * version, dimension, orientation, resolution-unit and GPS tags are set on every successful run.
 * Software, timestamp, make, model, lens and capture-result tags are set only when the record-EXIF
 * preference is on. When the cache directory is not writable or any step throws, the caller gets
 * the input array back unchanged. Separate helpers convert between EXIF orientation codes and
 * rotation degrees.
 */
package eco.shift.camera.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import eco.shift.camera.app.SHCameraApp;
import eco.shift.camera.settings.SettingsManager;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ExifUtil {
    private static final String TAG = "ExifUtil";
    private static final String DATETIME_FORMAT_STR = "yyyy:MM:dd HH:mm:ss";
    /**
     * Shared static formatter; setTimestampTags sets its time zone again before each format.
     */
    private static final DateFormat mDateTimeStampFormat =
            new SimpleDateFormat(DATETIME_FORMAT_STR, Locale.US);

    /**
     * The precision constants are denominators for rational(). A value is multiplied by one and
     * truncated to get the numerator.
     */
    private static final long NS_TO_S = 1000000000;
    private static final long F_NUMBER_PRECISION = 100;
    private static final long APERTURE_VALUE_PRECISION = 100;
    private static final long FOCAL_LENGTH_PRECISION = 1000;
    private static final long SHUTTER_SPEED_VALUE_PRECISION = 1000;
    private static final double LOG_2 = Math.log(2);

    /**
     * flashFired may be null, in which case the flash tag is derived from the capture result's
     * flash mode. Returns a new array on success and the original one on any failure.
     */
    public static byte[] addExifTags(byte[] bytes, int imgWidth, int imgHeight, int rotation, TotalCaptureResult result, Location location, Boolean flashFired) {
        Context context = SHCameraApp.getAppContext();

        File dir = context.getCacheDir();
        if (dir == null || !dir.canWrite()) {
            SentryLogcatAdapter.w(TAG, "Could not write EXIF data as the cache dir is not writable");
            return bytes;
        }

        File tmpFile = null;
        byte[] output;
        try {
            tmpFile = File.createTempFile("exif", ".jpg", dir);
            // Try-with-resources closes the stream, so the file is complete before ExifInterface
            // reads it.
            try (FileOutputStream fOut = SentryFileOutputStream.Factory.create(new FileOutputStream(tmpFile), tmpFile)) {
                fOut.write(bytes);
                fOut.flush();
            }

            // Read once. This one flag gates all three optional tag groups below.
            boolean recordExifTags = SettingsManager.instance().getBoolean("pref_camera_record_exif_information_key");

            ExifInterface exif = new ExifInterface(tmpFile);
            if (recordExifTags) {
                setSoftwareTags(exif, context);
                setTimestampTags(exif);
            }

            exif.setAttribute(ExifInterface.TAG_COLOR_SPACE, String.valueOf(ExifInterface.COLOR_SPACE_S_RGB));
            exif.setAttribute(ExifInterface.TAG_EXIF_VERSION, "0230");
            exif.setAttribute(ExifInterface.TAG_FLASHPIX_VERSION, "0100");
            exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, String.valueOf(imgWidth));
            exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, String.valueOf(imgHeight));
            exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(imgWidth));
            exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(imgHeight));

            if (recordExifTags) {
                exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
                exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
                setLensTags(exif, result);
            }

            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(getOrientationValueForRotation(rotation)));
            exif.setAttribute(ExifInterface.TAG_RESOLUTION_UNIT, String.valueOf(ExifInterface.RESOLUTION_UNIT_INCHES));

            // GPS tags are written whatever the EXIF preference says.
            exif.setGpsInfo(location);

            if (recordExifTags) {
                setTagsFromCaptureResult(exif, result, flashFired);
            }

            // Rewrites the temporary file with the new tags. This must happen before the file is
            // read back, or the output would lack them.
            exif.saveAttributes();

            try (FileInputStream fIn = SentryFileInputStream.Factory.create(new FileInputStream(tmpFile), tmpFile)) {
                output = fIn.readAllBytes();
            }
        } catch (Exception e) {
            SentryLogcatAdapter.w(TAG, "Could not write additional EXIF", e);
            return bytes;
        } finally {
            // Cleanup tmp files if they exist.
            if (tmpFile != null) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    tmpFile.delete();
                } catch (Exception ignored) {
                }
            }
        }

        return output;
    }

    /**
     * Builds the app label followed by " v<versionName> (<versionCode>)". If the package lookup
     * throws partway, the text appended so far is kept, and the tag is still written.
     */
    private static void setSoftwareTags(ExifInterface exif, Context context) {
        StringBuilder software = new StringBuilder("SHIFT Camera");

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            software.append(" v").append(versionName);

            long versionCode = packageInfo.getLongVersionCode();
            software.append(" (").append(versionCode).append(")");
        } catch (Exception e) {
            SentryLogcatAdapter.w(TAG, "Failed to get software version", e);
        }

        exif.setAttribute(ExifInterface.TAG_SOFTWARE, software.toString());
    }

    /**
     * One currentTimeMillis value feeds the date, sub-second and offset tags, so all three groups
     * describe the same instant.
     */
    public static void setTimestampTags(ExifInterface exif) {
        Long ts = System.currentTimeMillis();

        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        mDateTimeStampFormat.setTimeZone(timeZone);
        String timestamp = mDateTimeStampFormat.format(ts);

        exif.setAttribute(ExifInterface.TAG_DATETIME, timestamp);
        exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, timestamp);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, timestamp);

        // Milliseconds within the second, padded to three digits. For example, 7 ms becomes "007".
        Long tsSubSec = ts % 1000;
        String subSecTime = new DecimalFormat("000").format(tsSubSec);

        exif.setAttribute(ExifInterface.TAG_SUBSEC_TIME, subSecTime);
        exif.setAttribute(ExifInterface.TAG_SUBSEC_TIME_DIGITIZED, subSecTime);
        exif.setAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, subSecTime);

        // The offset is taken for this exact instant, so daylight saving in effect at that moment
        // is applied.
        String offset = getTimeZone(ts);

        exif.setAttribute(ExifInterface.TAG_OFFSET_TIME, offset);
        exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_DIGITIZED, offset);
        exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, offset);
    }

    /**
     * Each exposure, ISO, aperture, focal-length and white-balance tag is written only when its
     * capture-result key is present. Exposure mode, metering mode and exposure program are fixed
     * constants and are not read from the result.
     */
    @SuppressWarnings("deprecation")
    public static void setTagsFromCaptureResult(ExifInterface exif, CaptureResult result, Boolean flashFired) {
        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (exposureTime != null) {
            // Nanoseconds over 1e9 gives seconds. For example, 10000000 ns is 1/100 s.
            // ExifInterface takes this tag and the f-number only as decimals.
            exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, String.valueOf(new Rational(exposureTime, NS_TO_S).doubleValue()));
            // APEX shutter speed is -log2(seconds). For 1/100 s: -log2(0.01) = 6.6439, which times
            // 1000 truncates to 6643 over 1000.
            exif.setAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE, rational(-(Math.log((double) exposureTime / NS_TO_S) / LOG_2), SHUTTER_SPEED_VALUE_PRECISION).toString());
        }
        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        // ISO speed is set as the sensitivity type only together with an actual ISO value.
        String isoStr = iso != null ? iso.toString() : null;
        if (isoStr != null) {
            exif.setAttribute(ExifInterface.TAG_SENSITIVITY_TYPE, String.valueOf(ExifInterface.SENSITIVITY_TYPE_ISO_SPEED));
            exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, isoStr);
        }
        Float aperture = result.get(CaptureResult.LENS_APERTURE);
        if (aperture != null) {
            // The f-number is stored as a decimal at two places. APEX aperture is 2 * log2(N); for
            // N = 1.88 this is 2 * 0.9107 = 1.8215, which truncates to 182 over 100.
            exif.setAttribute(ExifInterface.TAG_F_NUMBER, String.valueOf(rational(aperture, F_NUMBER_PRECISION).doubleValue()));
            exif.setAttribute(ExifInterface.TAG_APERTURE_VALUE, rational((Math.log(aperture) / LOG_2) * 2.0, APERTURE_VALUE_PRECISION).toString());
        }
        Float focalLength = result.get(CaptureResult.LENS_FOCAL_LENGTH);
        if (focalLength != null) {
            // Millimetres to three decimals. For example, 4.5 becomes 4500 over 1000.
            exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, rational(focalLength, FOCAL_LENGTH_PRECISION).toString());
        }

        String flash = null;
        // An explicit flashFired argument wins. Otherwise any flash mode other than OFF is
        // recorded as fired. If both are missing, no flash tag is written.
        if (flashFired != null) {
            flash = flashFired ? String.valueOf(ExifInterface.FLAG_FLASH_FIRED) : "0";
        } else {
            Integer flashMode = result.get(CaptureResult.FLASH_MODE);
            if (flashMode != null) {
                flash = flashMode == CaptureResult.FLASH_MODE_OFF ? "0" : String.valueOf(ExifInterface.FLAG_FLASH_FIRED);
            }
        }
        if (flash != null) {
            exif.setAttribute(ExifInterface.TAG_FLASH, flash);
        }

        Integer wb = result.get(CaptureResult.CONTROL_AWB_MODE);
        if (wb != null) {
            // Only AWB OFF maps to manual; every other AWB mode is recorded as auto.
            String wbStr = wb == CaptureResult.CONTROL_AWB_MODE_OFF ? String.valueOf(ExifInterface.WHITE_BALANCE_MANUAL) : String.valueOf(ExifInterface.WHITE_BALANCE_AUTO);
            exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, wbStr);
        }

        Integer exposureCompensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        String exposureCompensationStr = exposureCompensation != null ? exposureCompensation.toString() : null;
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, exposureCompensationStr);
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_MODE, String.valueOf(ExifInterface.EXPOSURE_MODE_AUTO));
        exif.setAttribute(ExifInterface.TAG_METERING_MODE, String.valueOf(ExifInterface.METERING_MODE_CENTER_WEIGHT_AVERAGE));
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_PROGRAM, String.valueOf(ExifInterface.EXPOSURE_PROGRAM_NORMAL));
    }

    /**
     * The lens make is fixed. The model is chosen by camera id "0", "1" or "2"; any other id
     * leaves the model tag unset.
     */
    public static void setLensTags(ExifInterface exif, CaptureResult result) {
        String cameraId = result.getCameraId();
        exif.setAttribute(ExifInterface.TAG_LENS_MAKE, "Sony");

        String lensModel = null;
        switch (cameraId) {
            case "0":
                lensModel = "IMX766 5.96mm (rear)";
                break;
            case "1":
                lensModel = "IMX616 3.93mm (front)";
                break;
            case "2":
                lensModel = "IMX766 3.46mm (rear, wide-angle)";
                break;
        }

        if (lensModel != null) {
            exif.setAttribute(ExifInterface.TAG_LENS_MODEL, lensModel);
        }
    }

    /**
     * Truncates rather than rounds. For example, 1.999 at precision 100 gives 199 over 100. The
     * double overload below serves the computed logarithm values.
     */
    private static Rational rational(float value, long precision) {
        long numerator = (long) (value * precision);
        return new Rational(numerator, precision);
    }

    private static Rational rational(double value, long precision) {
        long numerator = (long) (value * precision);
        return new Rational(numerator, precision);
    }

    public static String getTimeZone(long timestamp) {
        ZonedDateTime localDateTime =
                ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());

        // The "XXX" pattern yields an offset such as "+05:30", or "Z" for a zero offset.
        return DateTimeFormatter.ofPattern("XXX").format(localDateTime);
    }

    /**
     * Returns rotation degrees: 0 for null input, unreadable data, normal orientation or any flip
     * or transpose code. Only the three pure rotation codes map to 90, 180 or 270.
     */
    public static int getOrientation(byte[] bytes) {
        if (bytes == null) {
            return 0;
        }

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (ByteArrayInputStream bIn = new ByteArrayInputStream(bytes)) {
            ExifInterface exif = new ExifInterface(bIn, ExifInterface.STREAM_TYPE_FULL_IMAGE_DATA);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            SentryLogcatAdapter.w(TAG, "Failed to read EXIF data", e);
        }

        int degrees = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
        }
        return degrees;
    }

    /**
     * Normalizes to 0–359, then rounds down to a quarter turn. For example, -90 becomes -90 + 360
     * = 270, giving ROTATE_270, and 100 gives ROTATE_90.
     */
    public static int getOrientationValueForRotation(int degrees) {
        degrees = degrees % 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees < 90) {
            return ExifInterface.ORIENTATION_NORMAL;
        } else if (degrees < 180) {
            return ExifInterface.ORIENTATION_ROTATE_90;
        } else if (degrees < 270) {
            return ExifInterface.ORIENTATION_ROTATE_180;
        } else {
            return ExifInterface.ORIENTATION_ROTATE_270;
        }
    }
}
