/*
 * Tests how the camera activity responds when other apps, the launcher or keys start it, using
 * Robolectric with native graphics. Gallery rows are added through the content resolver before
 * launch, and the package manager shadow installs packages. Each test starts the activity with one
 * intent through the base class's start. It then drives views with the CameraHost helpers and
 * checks the intents the activity starts, its result code, view visibility and the saved photo
 * rows. openThumbnail and idOf turn a thumbnail tap into the id of the media row it opens, or -1
 * when nothing is opened.
 */
package eco.shift.camera.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static eco.shift.camera.CameraHost.assertShowsThePicture;
import static eco.shift.camera.CameraHost.pressShutter;
import static eco.shift.camera.CameraHost.redBlue;
import static eco.shift.camera.CameraHost.tap;
import static eco.shift.camera.CameraHost.waitFor;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import eco.shift.camera.CameraHost;
import eco.shift.camera.CameraTestBase;
import eco.shift.camera.R;
import eco.shift.camera.SHCameraActivity;
import eco.shift.camera.device.OneCameraImpl;
import eco.shift.camera.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Jobs started by other apps and by the keys around the preview: the thumbnail, capture intents,
 * the lock-screen camera, shortcuts and the assistant, Lens and back. The cameras see a picture
 * whose left half is red and right half blue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntentJobsTest extends CameraTestBase {
    /**
     * Package name that installPhotos registers; once it is installed, a thumbnail tap starts the
     * review action aimed at this package instead of a plain view intent.
     */
    private static final String PHOTOS = "com.google.android.apps.photos";

    private List<Long> savedPhotos() {
        // A null selection counts every photo row, including rows added by addMedia and the
        // caller's output row.
        return CameraHost.savedPhotos(mApp, null);
    }

    /**
     * A JPEG of the picture put in the gallery before the app starts, as another app would.
     */
    private Uri addMedia(Uri collection, String mime, long dateTaken) throws Exception {
        ContentValues values = new ContentValues();
        // The name is built from dateTaken, so rows added with different dates get different
        // names.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "old" + dateTaken);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        // The thumbnail test relies on this column: a video dated 1000 and an image dated 2000 are
        // added, and the tap must open the image.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.WIDTH, 400);
        values.put(MediaStore.MediaColumns.HEIGHT, 300);
        Uri uri = mApp.getContentResolver().insert(collection, values);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The encoded image is 400x300 so it matches the WIDTH and HEIGHT columns set above.
        ImageIO.write(redBlue(400, 300), "jpg", jpeg);
        try (OutputStream out = mApp.getContentResolver().openOutputStream(uri)) {
            out.write(jpeg.toByteArray());
        }
        return uri;
    }

    private void installPhotos() {
        PackageInfo info = new PackageInfo();
        info.packageName = PHOTOS;
        // The package stays installed for the rest of the test, so every later thumbnail tap sees
        // it.
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    /**
     * What a tap on the thumbnail starts, null for nothing.
     */
    private Intent openThumbnail() {
        // Clearing first means getNextStartedActivity reports only what this click started, or
        // null when it started nothing.
        shadowOf(mActivity).clearNextStartedActivities();
        mActivity.findViewById(R.id.thumbnail_view).performClick();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private static long idOf(Intent intent) {
        // Returns -1 for a null intent or one without data, so a polling condition stays false
        // until the thumbnail points at a row.
        return intent != null && intent.getData() != null ? ContentUris.parseId(intent.getData())
                : -1;
    }

    @Test
    public void thumbnailOpensTheNewestMediaInTheViewerOrThePhotosApp() throws Exception {
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", 1000);
        long photo = ContentUris.parseId(
                addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", 2000));
        start(new Intent());

        // The thumbnail loads asynchronously, so the tap is repeated until it opens the image row
        // rather than the older video.
        assertTrue(waitFor(() -> idOf(openThumbnail()) == photo));
        Intent view = openThumbnail();
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        // After the install, the same tap gives the review action with the photos package and the
        // same row id.
        installPhotos();
        Intent review = openThumbnail();
        assertEquals("com.android.camera.action.REVIEW", review.getAction());
        assertEquals(PHOTOS, review.getPackage());
        assertEquals(photo, idOf(review));
    }

    private Uri callerOutput() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "out.jpg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Caller");
        // The row must exist before launch, because Done writes the picture into it; the cancel
        // test passes an id with no row instead.
        return mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);
    }

    private Intent imageCapture(Uri output) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output);
    }

    private boolean isReviewShown() {
        View review = mActivity.findViewById(R.id.review_image_layout);
        // The review counts as shown only when its layout is visible and the image view has a
        // drawable, so waitFor does not stop before the shot has been decoded.
        return review != null && review.getVisibility() == View.VISIBLE
                && ((ImageView) mActivity.findViewById(R.id.intent_review_imageview))
                .getDrawable() != null;
    }

    @Test
    public void imageCaptureReviewsTheShotAndDoneWritesItToTheCallersOutput() throws Exception {
        Uri output = callerOutput();
        start(imageCapture(output));
        // Under a capture intent the thumbnail is hidden.
        assertEquals(View.GONE, mActivity.findViewById(R.id.thumbnail_view).getVisibility());

        pressShutter(mActivity);
        assertTrue(waitFor(this::isReviewShown));
        tap(mActivity.findViewById(R.id.camera_done_button));

        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        try (InputStream in = mApp.getContentResolver().openInputStream(output)) {
            assertShowsThePicture(BitmapFactory.decodeStream(in));
        }
        // Only the caller's output was written, nothing went to the gallery.
        assertEquals(List.of(ContentUris.parseId(output)), savedPhotos());
    }

    @Test
    public void imageCaptureDoneCancelsWhenTheCallersOutputCannotBeWritten() throws Exception {
        // The caller's output names no row, so it cannot be opened.
        start(imageCapture(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99)));
        pressShutter(mActivity);
        assertTrue(waitFor(this::isReviewShown));
        tap(mActivity.findViewById(R.id.camera_done_button));

        assertTrue(mActivity.isFinishing());
        // When the write fails, the activity still finishes, but with RESULT_CANCELED rather than
        // RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
    }

    @Test
    public void imageCaptureRetakeDropsTheReviewAndTheCallersOutput() throws Exception {
        Uri output = callerOutput();
        start(imageCapture(output));
        pressShutter(mActivity);
        assertTrue(waitFor(this::isReviewShown));

        tap(mActivity.findViewById(R.id.camera_retake_button));
        assertEquals(View.GONE, mActivity.findViewById(R.id.review_image_layout).getVisibility());
        // The list is empty, so the row created by callerOutput has been removed as well, while
        // the activity stays open for another shot.
        assertTrue(savedPhotos().isEmpty());
        assertFalse(mActivity.isFinishing());

        pressShutter(mActivity);
        assertTrue(waitFor(this::isReviewShown));
    }

    @Test
    public void secureCameraShowsAndOpensOnlyItsOwnShots() throws Exception {
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", 1000);
        start(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE));
        // Null means the photo added before launch is not offered to the secure camera.
        assertNull(openThumbnail());

        pressShutter(mActivity);
        // Two rows means the photo added earlier plus the new shot; the thumbnail is polled until
        // it opens something.
        assertTrue(waitFor(() -> savedPhotos().size() == 2 && openThumbnail() != null));
        // The second entry of the list is taken as the new shot.
        long shot = savedPhotos().get(1);
        installPhotos();
        Intent review = openThumbnail();
        assertEquals(shot, idOf(review));
        // The secure flag and an id array holding only the new shot go with the review intent.
        assertTrue(review.getBooleanExtra("com.google.android.apps.photos.api.secure_mode",
                false));
        assertArrayEquals(new long[]{shot}, review.getLongArrayExtra(
                "com.google.android.apps.photos.api.secure_mode_ids"));
    }

    @Test
    public void assistantLaunchOpensTheFrontCameraAndShootsAfterItsTimer() throws Exception {
        start(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                .putExtra("isVoiceQuery", true)
                .putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                .putExtra("com.google.assistant.extra.TIMER_DURATION_SECONDS", 2));
        // The front-camera extra selects the front device at start.
        assertTrue(OneCameraImpl.instance().isFrontCamera());

        // No touch: the countdown runs and the shot is saved once it ends.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.count_down_view).getVisibility());
        // The 2-second countdown is still running, so nothing is saved yet; the wait below passes
        // once the shot is written.
        assertTrue(savedPhotos().isEmpty());
        assertTrue(waitFor(() -> savedPhotos().size() == 1));
    }

    /**
     * The intents of the shortcuts the launcher offers, read as it reads them, by action.
     */
    private Map<String, Intent> launcherShortcuts() throws Exception {
        // GET_META_DATA is needed for info.metaData to be filled; without it the shortcuts
        // resource id cannot be read.
        ActivityInfo info = mApp.getPackageManager().getActivityInfo(
                new ComponentName(mApp, SHCameraActivity.class), PackageManager.GET_META_DATA);
        Map<String, Intent> shortcuts = new HashMap<>();
        try (XmlResourceParser xml = mApp.getResources().getXml(
                info.metaData.getInt("android.app.shortcuts"))) {
            // Every parser event is visited, but only intent start tags are parsed; parseIntent
            // reads that element.
            for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG && "intent".equals(xml.getName())) {
                    Intent intent = Intent.parseIntent(mApp.getResources(), xml, xml);
                    // Every shortcut must target the camera activity itself.
                    assertEquals(SHCameraActivity.class.getName(),
                            intent.getComponent().getClassName());
                    // Shortcuts are keyed by action, so a repeated action would replace the
                    // earlier intent.
                    shortcuts.put(intent.getAction(), intent);
                }
            }
        }
        return shortcuts;
    }

    @Test
    public void launcherShortcutsOpenTheirModeAndCamera() throws Exception {
        String action = "com.android.camera.action.shortcut_";
        Map<String, Intent> shortcuts = launcherShortcuts();
        // Exactly these four actions must be present, no more and no fewer.
        assertEquals(Set.of(action + "mode.pro", action + "mode.selfie", action + "mode.video",
                action + "last_shot"), shortcuts.keySet());
        start(shortcuts.get(action + "mode.pro"));
        assertEquals(View.VISIBLE,
                mActivity.findViewById(R.id.manual_item_layout).getVisibility());
        // The first activity is torn down so the selfie shortcut starts a new activity.
        tearDown();

        start(shortcuts.get(action + "mode.selfie"));
        assertTrue(OneCameraImpl.instance().isFrontCamera());
        // The selfie shortcut keeps photo mode and only switches to the front camera.
        assertEquals("photomodule",
                SettingsManager.instance().getString("pref_camera_mode_key"));
    }

    @Test
    public void googleLensButtonStaysHiddenWithoutLens() throws Exception {
        start(new Intent());
        // No Lens package is installed here, so the button stays gone.
        assertEquals(View.GONE, mActivity.findViewById(R.id.google_lens_button).getVisibility());
    }

    @Test
    public void backLeavesTheApp() throws Exception {
        start(new Intent());
        // A full down and up pair is sent, as a real key press would produce.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(mActivity.isFinishing());
    }
}

