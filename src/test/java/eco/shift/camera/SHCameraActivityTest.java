package eco.shift.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static eco.shift.camera.CameraHost.assertShowsThePicture;
import static eco.shift.camera.CameraHost.waitFor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as its users start it: SHCameraActivity on the stand-in cameras, fed a picture whose
 * left half is red and right half blue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SHCameraActivityTest extends CameraTestBase {
    /** The tests ask for the permissions, so none is granted before. */
    @Before
    @Override
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Unlike the base class's setUp, no permission is granted here.
        CameraHost.install(mApp, CameraHost.picture(CameraHost.redBlue(400, 300)));
    }

    private List<Long> savedPhotos() {
        List<Long> ids = new ArrayList<>();
        // Each row's MIME type is checked as it is read, so a saved file that is not a JPEG fails
        // whichever wait or assertion lists the photos.
        try (Cursor c = mApp.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE},
                null, null, MediaStore.Images.Media._ID)) {
            while (c.moveToNext()) {
                assertEquals("image/jpeg", c.getString(1));
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    private void assertSavedPhotoShowsThePicture(long id) throws Exception {
        try (InputStream in = mApp.getContentResolver().openInputStream(
                CameraHost.photoUri(id))) {
            // A file that does not decode gives a null bitmap, which fails assertShowsThePicture's
            // null check.
            assertShowsThePicture(BitmapFactory.decodeStream(in));
        }
    }

    private void assertThumbnailShowsThePicture() {
        ImageView thumbnail = mActivity.findViewById(R.id.thumbnail_view);
        // The bitmap inside the rounded drawable is checked, not the rounded drawing itself.
        assertShowsThePicture(((RoundedBitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }

    @Test
    public void asksForThePermissionsAndStartsThePreviewOnceGranted() throws Exception {
        // launch does not wait for the preview, which cannot start before the grant.
        launch(null);
        PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // Both permissions are asked for in one request, camera first.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // The shadow grant comes first, so the permission checks pass when the activity handles
        // the result.
        CameraHost.grant(mApp);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(waitFor(this::isLive));
    }

    @Test
    public void shutterSavesPhotosOfThePictureAndTheThumbnailShowsTheLast() throws Exception {
        // The grant comes before start(), since start waits for the live preview.
        CameraHost.grant(mApp);
        start();

        // The thumbnail is updated once the photo is written.
        CameraHost.pressShutter(mActivity);
        // The count alone is not enough: the wait also needs the thumbnail to open the new photo
        // and the preview to be live again before the photo is read.
        assertTrue(waitFor(() -> savedPhotos().size() == 1
                && CameraHost.openThumbnail(mActivity) == savedPhotos().get(0) && isLive()));
        assertSavedPhotoShowsThePicture(savedPhotos().get(0));
        assertThumbnailShowsThePicture();

        CameraHost.pressShutter(mActivity);
        // The second photo must become the one the thumbnail opens, replacing the first.
        assertTrue(waitFor(() -> savedPhotos().size() == 2
                && CameraHost.openThumbnail(mActivity) == savedPhotos().get(1) && isLive()));
        assertSavedPhotoShowsThePicture(savedPhotos().get(1));
        assertThumbnailShowsThePicture();
    }

    @Test
    public void refusedPermissionsEndTheAppWithTheReason() throws Exception {
        launch(null);
        PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // Both permissions are refused in one answer.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(mActivity.getString(R.string.error_permissions),
                ShadowToast.getTextOfLatestToast());
        // The refusal shows the error as a toast and finishes the activity.
        assertTrue(mActivity.isFinishing());
    }
}
