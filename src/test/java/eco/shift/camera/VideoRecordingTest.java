/*
 * Drives SHCameraActivity through recordings in video, slow-motion and time-lapse modes, then
 * checks what was saved. Each test stores its mode and settings before starting the activity. It
 * presses the shutter, uses the on-screen mm:ss counter to time the recording, and presses the
 * shutter again to stop. The saved video is found through the MediaStore video table. Its MP4
 * boxes are read for size, frame count and playing time, which are compared with the mode's
 * settings and the table's own columns.
 */
package eco.shift.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static eco.shift.camera.CameraHost.pressShutter;
import static eco.shift.camera.CameraHost.waitFor;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.widget.TextView;

import eco.shift.camera.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.regex.Pattern;

/**
 * Recording through SHCameraActivity in the video, slow-motion and time-lapse modes, on the
 * stand-in camera and recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest extends CameraTestBase {
    @Before
    @Override
    public void setUp() throws Exception {
        // Frames come with the clock, as on a device: the time-lapse shutter ring runs a minute.
        ShadowChoreographer.setPaused(true);
        setUp(CameraHost.picture(64, 48));
    }

    /**
     * The mode must be stored before start(), so the activity opens directly in it.
     */
    private void startIn(String mode) throws InterruptedException {
        SettingsManager.instance().set("pref_camera_mode_key", mode);
        start();
    }

    /**
     * The recording time the screen shows, null when none shows.
     */
    private String recordingTime() {
        TextView time = timeView();
        return time != null ? time.getText().toString() : null;
    }

    /**
     * Searches under the app root for shown text of the form two digits, colon, two digits, such
     * as "00:02".
     */
    private TextView timeView() {
        return CameraHost.shownText(mActivity.findViewById(R.id.camera_app_root),
                "\\d\\d:\\d\\d");
    }

    private Uri savedVideo() {
        // Lists the _ID of each row in the video table.
        try (Cursor c = mApp.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, null, null, null)) {
            // The URI is built from the last row the query returns; null means the table has no
            // rows yet.
            return c.moveToLast() ? Uri.withAppendedPath(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getString(0)) : null;
        }
    }

    /**
     * Records for the given time as the screen counts it, then stops.
     */
    private Uri record(String time) throws InterruptedException {
        // The first press starts recording, and the counter decides when to stop, so "00:02" means
        // two seconds as the screen counts them.
        pressShutter(mActivity);
        assertTrue(waitFor(() -> time.equals(recordingTime())));
        stop();
        // Waits for the saved row and for the preview to run again, so the returned URI names a
        // finished file.
        assertTrue(waitFor(() -> savedVideo() != null && isLive()));
        return savedVideo();
    }

    /**
     * Presses stop and waits for the recorder to stop.
     */
    private void stop() throws InterruptedException {
        // The shutter toggles recording, so a second press stops it; the counter leaving the
        // screen marks the stop.
        pressShutter(mActivity);
        assertTrue(waitFor(() -> recordingTime() == null));
    }

    /**
     * {width, height, frames, playing time in ms} of the MP4's video track.
     */
    private int[] readMp4(Uri video) throws Exception {
        ByteBuffer mp4 = ByteBuffer.wrap(CameraHost.read(mApp, video));
        // The file must begin with its ftyp box: four bytes of box size, then the type name at
        // index 4. The other indexes point at each box's type name, and the field offsets below
        // count from there for version 0 boxes.
        assertEquals(4, CameraHost.indexOf(mp4, "ftyp"));
        int tkhd = CameraHost.indexOf(mp4, "tkhd");
        int stsz = CameraHost.indexOf(mp4, "stsz");
        int mvhd = CameraHost.indexOf(mp4, "mvhd");
        // tkhd holds width and height in 16.16 fixed point at offsets 80 and 84, so >>> 16 keeps
        // the whole part. stsz holds its sample count at 12. mvhd holds the timescale at 16 and
        // the duration at 20, so a duration of 4000 in a timescale of 1000 reads as 4000 ms.
        return new int[]{mp4.getInt(tkhd + 80) >>> 16, mp4.getInt(tkhd + 84) >>> 16,
                mp4.getInt(stsz + 12), mp4.getInt(mvhd + 20) * 1000 / mp4.getInt(mvhd + 16)};
    }

    private long column(Uri video, String column) {
        try (Cursor c = mApp.getContentResolver().query(video, new String[]{column},
                null, null, null)) {
            // Reads one numeric column of the video's own row; the assert fails the test if the
            // row is missing.
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    @Test
    public void pausedTimeIsLeftOutOfTheSavedVideo() throws Exception {
        startIn("videomodule");
        pressShutter(mActivity);
        assertTrue(waitFor(() -> "00:02".equals(recordingTime())));
        // A click on the recording layout pauses; the main clock then moves on 5 s while paused,
        // and a second click resumes.
        mActivity.findViewById(R.id.video_recording_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        mActivity.findViewById(R.id.video_recording_layout).performClick();
        // The counter goes on from 00:02 to 00:04, so the 5 paused seconds are not counted.
        assertTrue(waitFor(() -> "00:04".equals(recordingTime())));
        stop();
        assertTrue(waitFor(() -> savedVideo() != null));

        Uri video = savedVideo();
        int[] mp4 = readMp4(video);
        assertEquals(1920, mp4[0]);
        assertEquals(1080, mp4[1]);
        // The saved playing time is the 4 s recorded, not the 9 s that passed, within 100 ms in
        // both the file and the table.
        assertEquals(4000, mp4[3], 100);
        assertEquals(4000, column(video, MediaStore.Video.Media.DURATION), 100);
    }

    @Test
    public void slowMotionPlaysTheHighRateAtThirtyFramesASecond() throws Exception {
        // The high-rate setting must be in place before start() opens the slow-motion mode.
        SettingsManager.instance().set("pref_camera_hfr_key", "720p_240");
        startIn("slo_mo");
        Uri video = record("00:02");
        int[] mp4 = readMp4(video);
        assertEquals(1280, mp4[0]);
        assertEquals(720, mp4[1]);
        // 2 s at 240 frames a second play for 16 s.
        assertEquals(480, mp4[2], 24);
        // 480 frames played at 30 a second give 16000 ms.
        assertEquals(16000, mp4[3], 300);
        // The row tells the file's size and playing time.
        assertEquals(CameraHost.read(mApp, video).length,
                column(video, MediaStore.Video.Media.SIZE));
        // The table's duration must equal the file's mvhd time exactly.
        assertEquals(mp4[3], column(video, MediaStore.Video.Media.DURATION));
    }

    @Test
    public void timeLapseTakesAFramePerInterval() throws Exception {
        // Interval in seconds and playing rate, both set before the mode starts.
        SettingsManager.instance().set("pref_camera_timelapse_interval_key", "2");
        SettingsManager.instance().set("pref_camera_timelapse_fps_key", "24");
        startIn("time_lapse");
        int[] mp4 = readMp4(record("00:10"));
        // A frame every 2 s, played 24 a second.
        assertEquals(5, mp4[2]);
        // Integer division, as in readMp4: 5 * 1000 / 24 = 208 ms.
        assertEquals(5 * 1000 / 24, mp4[3]);
    }

    @Test
    public void stoppingWithinASecondWarnsTheVideoIsTooShort() throws Exception {
        startIn("videomodule");
        pressShutter(mActivity);
        // The recording dot lights up once the recorder runs.
        assertTrue(waitFor(() -> {
            TextView time = timeView();
            return time != null && time.getCompoundDrawables()[0].getAlpha() == 255;
        }));
        // Stopping right after the dot lights keeps the recording under a second; the app then
        // shows the too-short toast and goes back to the live preview.
        stop();
        assertEquals(mApp.getString(R.string.video_recording_failed_low_duration),
                ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(this::isLive));
    }

    @Test
    public void lowStorageRefusesToRecord() throws Exception {
        startIn("videomodule");
        File volume = mApp.getSystemService(StorageManager.class).getStorageVolumes().get(0)
                .getDirectory();
        // 40 MB free, below the 50 MB a recording keeps in reserve.
        int blocks = 40_000_000 / ShadowStatFs.BLOCK_SIZE;
        // registerStats takes block count, free blocks and available blocks: a 400 MB volume with
        // 40 MB free and available.
        ShadowStatFs.registerStats(volume, blocks * 10, blocks, blocks);
        pressShutter(mActivity);
        String lowSpace = mApp.getString(R.string.spaceIsLow_content);
        assertTrue(waitFor(() -> CameraHost.shownText(
                mActivity.findViewById(R.id.camera_app_root), Pattern.quote(lowSpace)) != null));
        // The counter must not appear within 2 s, and no row may be saved.
        assertFalse(waitFor(() -> recordingTime() != null, 2000));
        assertEquals(null, savedVideo());
    }
}
