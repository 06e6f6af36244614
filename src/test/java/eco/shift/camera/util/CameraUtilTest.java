/*
 * Checks the helpers of CameraUtil: file names built from a capture time, bitmap and JPEG
 * rotation, the storage message chosen from free bytes, recording time strings and the bitmap
 * sample size for a pixel bound. Naming goes through the shared CameraUtil.instance(), whose JPEG
 * and burst names depend on the names it gave before, so the order of the name asserts matters.
 */
package eco.shift.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import eco.shift.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilTest {

    private static long timeOf(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time's fields, milliseconds included, so the result is exactly
        // the given second in the default time zone; month is 1-based here while Calendar's is
        // 0-based.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    @Test
    public void namesFollowTheFormatAndNeverRepeat() {
        CameraUtil util = CameraUtil.instance();
        long t = timeOf(2024, 1, 2, 3, 4, 5);
        // The name is IMG_ or VID_ followed by yyyyMMdd_HHmmss of the given time.
        assertEquals("IMG_20240102_030405", util.createName(t));
        assertEquals("VID_20240102_030405", util.createVideoName(t));
        // One capture's steps all get the same base name.
        assertEquals(util.createName(t), util.createName(t));

        assertEquals("IMG_20240102_030405", util.createJpegName(t));
        // 500 ms later is still the same second, so the JPEG name gains _1 instead of repeating;
        // the next second drops the suffix.
        assertEquals("IMG_20240102_030405_1", util.createJpegName(t + 500));
        assertEquals("IMG_20240102_030406", util.createJpegName(t + 1000));

        long burst = timeOf(2024, 1, 2, 3, 5, 0);
        // Burst names add a three-digit count that rises within a second and restarts at 001 in
        // the next one.
        assertEquals("IMG_20240102_030500_BURST001", util.createJpegName(burst, true));
        assertEquals("IMG_20240102_030500_BURST002", util.createJpegName(burst, true));
        assertEquals("IMG_20240102_030501_BURST001", util.createJpegName(burst + 1000, true));
    }

    @Test
    public void rotationTurnsBitmapsAndJpegs() {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Rotation 0 returns the very same bitmap; 90 swaps the sides, 40x20 to 20x40.
        assertSame(bitmap, CameraUtil.rotate(bitmap, 0));
        Bitmap turned = CameraUtil.rotate(bitmap, 90);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        turned.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        // 360 counts as no turn and returns the same array; 270 turns the 20x40 JPEG back to
        // 40x20.
        assertSame(jpeg, CameraUtil.rotate(jpeg, 360));
        byte[] back = CameraUtil.rotate(jpeg, 270);
        Bitmap decoded = BitmapFactory.decodeByteArray(back, 0, back.length);
        assertEquals(40, decoded.getWidth());
        assertEquals(20, decoded.getHeight());
    }

    @Test
    public void storageMessageFollowsTheFreeSpace() {
        // Negative values are status codes, -1, -2 and -3 each with its own message; 50,000,000
        // bytes still counts as low space, and one byte more gives 0, no message.
        assertEquals(R.string.no_storage, CameraUtil.getStorageStateMessage(-1L));
        assertEquals(R.string.preparing_sd, CameraUtil.getStorageStateMessage(-2L));
        assertEquals(R.string.access_sd_fail, CameraUtil.getStorageStateMessage(-3L));
        assertEquals(R.string.spaceIsLow_content, CameraUtil.getStorageStateMessage(50000000L));
        assertEquals(0, CameraUtil.getStorageStateMessage(50000001L));
    }

    @Test
    public void recordingTimeShowsHoursOnlyWhenNeeded() {
        // 12,400 ms truncates to 12 s as mm:ss; 3,723,000 ms is 1 h 2 min 3 s and gains an hour
        // field; a negative time shows as 00:00.
        assertEquals("00:12", CameraUtil.millisecondToTimeString(12_400));
        assertEquals("01:02:03", CameraUtil.millisecondToTimeString(3_723_000));
        assertEquals("00:00", CameraUtil.millisecondToTimeString(-5_000));
    }

    @Test
    public void sampleSizeKeepsThePixelBound() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 4000x3000 is 12,000,000 pixels; against a bound of 100,000 the ratio is 120, whose
        // square root of about 10.95 gives 11, rounded up to a multiple of 8 as 16.
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 12 MP into at most 1 MP needs 1/4 per side: sqrt(12) rounds up to 4.
        assertEquals(4, CameraUtil.computeSampleSize(options, -1, 1_000_000));
        // Above 8 the size is a multiple of 8.
        assertEquals(16, CameraUtil.computeSampleSize(options, -1, 100_000));
        // With both limits at -1 nothing needs shrinking, so the size is 1.
        assertEquals(1, CameraUtil.computeSampleSize(options, -1, -1));
    }
}
