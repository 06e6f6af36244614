/*
 * Drives the camera activity through video capture requests made by another app, and through a
 * photo taken during an ordinary recording, then checks what lands in MediaStore and in the result
 * intent. Each test starts the activity, presses the shutter, and polls the on-screen timer with
 * waitFor until the recording has run long enough. It then reads the saved MP4's own headers to
 * check frame size and playing time. The helpers share mActivity and mApp from the base class.
 * recordingTime and isVideoReviewShown read the view tree, and last and readMp4 read the content
 * resolver.
 */
package eco.shift.camera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static eco.shift.camera.CameraHost.indexOf;
import static eco.shift.camera.CameraHost.pressShutter;
import static eco.shift.camera.CameraHost.tap;
import static eco.shift.camera.CameraHost.waitFor;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eco.shift.camera.CameraHost;
import eco.shift.camera.CameraTestBase;
import eco.shift.camera.R;
import eco.shift.camera.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Video jobs through SHCameraActivity: the video capture intent of another app, and photos
 * taken while recording.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest extends CameraTestBase {
    @Before
    @Override
    public void setUp() throws Exception {
        setUp(CameraHost.picture(64, 48));
    }

    /**
     * The recording time the screen shows ("00:02", or "00:03/00:05" left of a limit), null when
     * none shows.
     */
    private String recordingTime() {
        // Finds the shown text matching mm:ss with an optional /mm:ss suffix, so it picks up both
        // the plain timer and the elapsed/limit form.
        TextView time = CameraHost.shownText(mActivity.findViewById(R.id.camera_app_root),
                "\\d\\d:\\d\\d(/\\d\\d:\\d\\d)?");
        return time != null ? time.getText().toString() : null;
    }

    private Uri last(Uri collection) {
        // Sorting by _ID ascending makes the last row the newest insert. An empty collection gives
        // null, which the tests poll for with waitFor. try-with-resources closes the cursor.
        try (Cursor c = mApp.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns._ID}, null, null,
                MediaStore.MediaColumns._ID)) {
            return c.moveToLast() ? ContentUris.withAppendedId(collection, c.getLong(0)) : null;
        }
    }

    /**
     * {width, height, playing time in ms} of the MP4's video track.
     */
    private int[] readMp4(Uri video) throws Exception {
        ByteBuffer mp4 = ByteBuffer.wrap(CameraHost.read(mApp, video));
        int tkhd = indexOf(mp4, "tkhd");
        int mvhd = indexOf(mp4, "mvhd");
        // Reads the version-0 box layout counted from each box's name. The tkhd width and height
        // at +80 and +84 are 16.16 fixed point, so >>> 16 keeps the integer part, for example 720
        // << 16 gives 720. The mvhd timescale is at +16 and the duration at +20, so a duration of
        // 2000 at a timescale of 1000 gives 2000 ms.
        return new int[]{mp4.getInt(tkhd + 80) >>> 16, mp4.getInt(tkhd + 84) >>> 16,
                mp4.getInt(mvhd + 20) * 1000 / mp4.getInt(mvhd + 16)};
    }

    private boolean isVideoReviewShown() {
        View review = mActivity.findViewById(R.id.review_image_layout);
        // Both the review layout and its play button must be visible. The layout alone could be
        // shown for a photo review.
        return review != null && review.isShown()
                && mActivity.findViewById(R.id.btn_play).isShown();
    }

    @Test
    public void videoCaptureRecordsIntoTheCallersOutputAndReturnsIt() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "out.mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Caller");
        Uri output = mApp.getContentResolver().insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // Quality 0 asks for the low profile.
        start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0));
        // A capture requested by another app shows no gallery thumbnail.
        assertEquals(View.GONE, mActivity.findViewById(R.id.thumbnail_view).getVisibility());

        pressShutter(mActivity);
        // The second press stops the recording only after the timer has read 00:02, so the file
        // should be about two seconds long.
        assertTrue(waitFor(() -> "00:02".equals(recordingTime())));
        pressShutter(mActivity);
        assertTrue(waitFor(this::isVideoReviewShown));
        Bitmap review = ((BitmapDrawable) ((ImageView) mActivity.findViewById(
                R.id.intent_review_imageview)).getDrawable()).getBitmap();
        // The low profile's frame, upright.
        assertEquals(480, review.getWidth());
        assertEquals(720, review.getHeight());

        // Clears earlier starts so that the next started activity can only be the one fired by the
        // play button.
        shadowOf(mActivity).clearNextStartedActivities();
        mActivity.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(output, play.getData());
        assertEquals("video/mp4", play.getType());

        tap(mActivity.findViewById(R.id.camera_done_button));
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(output, shadowOf(mActivity).getResultIntent().getData());
        // The track header keeps the landscape 720x480 size, while the review bitmap above is the
        // upright 480x720. The 300 ms tolerance absorbs the delay between seeing 00:02 and the
        // stop.
        int[] mp4 = readMp4(output);
        assertEquals(720, mp4[0]);
        assertEquals(480, mp4[1]);
        assertEquals(2000, mp4[2], 300);
        // Only the caller's row, no video of the app's own.
        assertEquals(output, last(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void videoCaptureStopsAtItsDurationLimit() throws Exception {
        start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 3));
        pressShutter(mActivity);
        // With a limit of 3 the timer shows elapsed/limit, here 00:01 of 00:03.
        assertTrue(waitFor(() -> "00:01/00:03".equals(recordingTime())));
        // No stop pressed: the recorder ends the recording at the limit.
        assertTrue(waitFor(this::isVideoReviewShown));
        tap(mActivity.findViewById(R.id.camera_done_button));

        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        Uri video = shadowOf(mActivity).getResultIntent().getData();
        // Without an output of the caller's the video goes to the gallery.
        assertTrue(waitFor(() -> last(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) != null));
        // Only the trailing ids are compared, so the result URI may differ in form from the
        // collection URI and still match the gallery's newest row.
        assertEquals(ContentUris.parseId(last(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)),
                ContentUris.parseId(video));
        int[] mp4 = readMp4(video);
        // With no quality extra the track comes out 1920 wide. The playing time must be 3000 ms
        // within 100, which is tighter than the manual stop because the recorder itself ends it.
        assertEquals(1920, mp4[0]);
        assertEquals(3000, mp4[2], 100);
    }

    @Test
    public void videoCaptureStopsAtItsSizeLimitWithAToast() throws Exception {
        start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 10_000L));
        pressShutter(mActivity);
        // No stop pressed: the recorder ends the recording once the file is full.
        assertTrue(waitFor(this::isVideoReviewShown));
        // The toast is the only sign that the size limit, and not a stop press, ended the
        // recording.
        assertEquals(mApp.getString(R.string.video_reach_size_limit),
                ShadowToast.getTextOfLatestToast());
        tap(mActivity.findViewById(R.id.camera_done_button));

        Uri video = shadowOf(mActivity).getResultIntent().getData();
        // The written file must be within 50 bytes of the 10,000-byte limit, and still hold more
        // than one second of video.
        assertEquals(10_000, CameraHost.read(mApp, video).length, 50);
        assertTrue(readMp4(video)[2] > 1000);
    }

    @Test
    public void snapshotWhileRecordingSavesAPhotoAndTheVideoRecordsOn() throws Exception {
        // Setting the mode before start makes the activity open straight into video mode.
        SettingsManager.instance().set("pref_camera_mode_key", "videomodule");
        start(new Intent());
        // The shutter shows the video state's own icon, untinted by the bar's colours.
        assertNull(((ImageView) mActivity.findViewById(R.id.shutter_button_view))
                .getColorFilter());
        pressShutter(mActivity);
        assertTrue(waitFor(() -> "00:01".equals(recordingTime())));
        View snapshot = mActivity.findViewById(R.id.video_capture_layout);
        assertTrue(snapshot.isShown());
        snapshot.performClick();

        // The row comes before its file is written.
        assertTrue(waitFor(() -> CameraHost.written(mApp,
                last(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))));
        Uri photo = last(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The JPEG reader gets its width and height from the header, so the 3840x2160 size is
        // checked without decoding the pixels.
        try (ImageInputStream in = ImageIO.createImageInputStream(
                mApp.getContentResolver().openInputStream(photo))) {
            ImageReader jpeg = ImageIO.getImageReadersByFormatName("jpeg").next();
            jpeg.setInput(in);
            assertEquals(3840, jpeg.getWidth(0));
            assertEquals(2160, jpeg.getHeight(0));
        }
        // The timer is still shown after the snapshot, so the recording went on.
        assertNotNull(recordingTime());

        assertTrue(waitFor(() -> "00:03".equals(recordingTime())));
        pressShutter(mActivity);
        assertTrue(waitFor(() -> last(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) != null));
        Uri video = last(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // The stop came after 00:03, so the video is about three seconds long even with the
        // snapshot in between.
        assertEquals(3000, readMp4(video)[2], 300);
        // The thumbnail shows the new video and opens it.
        assertTrue(waitFor(() -> CameraHost.openThumbnail(mActivity)
                == ContentUris.parseId(video)));
    }
}
