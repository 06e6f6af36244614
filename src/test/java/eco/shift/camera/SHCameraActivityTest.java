package eco.shift.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The app as its users start it: SHCameraActivity on the stand-in cameras, fed a picture whose
 * left half is red and right half blue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SHCameraActivityTest {
    private Application mApp;
    private ActivityController<SHCameraActivity> mController;
    private SHCameraActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        File picture = File.createTempFile("picture", ".png");
        picture.deleteOnExit();
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, x < 200 ? 0xff0000 : 0x0000ff);
            }
        }
        ImageIO.write(image, "png", picture);
        CameraHost.install(mApp, picture);
    }

    private void start() {
        mController = CameraHost.start();
        mActivity = mController.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (mController != null) {
            CameraHost.close(mController);
        }
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return CameraHost.waitFor(condition, 60_000);
    }

    private View shutter() {
        return mActivity.findViewById(R.id.shutter_button_view);
    }

    private boolean isLive() {
        return CameraHost.isLive(mActivity);
    }

    private void pressShutter() {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 10f, 10f, 0);
            shutter().dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Long> savedPhotos() {
        List<Long> ids = new ArrayList<>();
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
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            assertShowsThePicture(BitmapFactory.decodeStream(in));
        }
    }

    private void assertThumbnailShowsThePicture() {
        ImageView thumbnail = mActivity.findViewById(R.id.thumbnail_view);
        assertShowsThePicture(((RoundedBitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }

    /**
     * The image shows the picture's two halves, along whichever axis its rotation put them.
     */
    private static void assertShowsThePicture(Bitmap photo) {
        assertNotNull(photo);
        int w = photo.getWidth();
        int h = photo.getHeight();
        int[] across = {photo.getPixel(w / 4, h / 2), photo.getPixel(3 * w / 4, h / 2)};
        int[] down = {photo.getPixel(w / 2, h / 4), photo.getPixel(w / 2, 3 * h / 4)};
        assertTrue(areRedAndBlue(across) || areRedAndBlue(down));
    }

    private static boolean areRedAndBlue(int[] halves) {
        return isRed(halves[0]) && isBlue(halves[1]) || isBlue(halves[0]) && isRed(halves[1]);
    }

    private static boolean isRed(int c) {
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    private static boolean isBlue(int c) {
        return Color.blue(c) > 200 && Color.red(c) < 60 && Color.green(c) < 60;
    }

    /**
     * Id of what a tap on the shown thumbnail opens, -1 for nothing.
     */
    private long openThumbnail() {
        ImageView thumbnail = mActivity.findViewById(R.id.thumbnail_view);
        if (thumbnail.getDrawable() == null || !thumbnail.performClick()) {
            return -1;
        }
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        return view != null && view.getData() != null ? ContentUris.parseId(view.getData()) : -1;
    }

    @Test
    public void startsToLivePreview() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        start();
        assertTrue(waitFor(this::isLive));
    }

    @Test
    public void shutterSavesPhotosOfThePictureAndTheThumbnailShowsTheLast() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        start();
        assertTrue(waitFor(this::isLive));

        // The thumbnail is updated once the photo is written.
        pressShutter();
        assertTrue(waitFor(() -> savedPhotos().size() == 1
                && openThumbnail() == savedPhotos().get(0) && isLive()));
        assertSavedPhotoShowsThePicture(savedPhotos().get(0));
        assertThumbnailShowsThePicture();

        pressShutter();
        assertTrue(waitFor(() -> savedPhotos().size() == 2
                && openThumbnail() == savedPhotos().get(1) && isLive()));
        assertSavedPhotoShowsThePicture(savedPhotos().get(1));
        assertThumbnailShowsThePicture();
    }

    @Test
    public void withoutCameraPermissionNoSessionOpens() throws Exception {
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA);
        start();
        // As long as the preview takes to come up with the permission.
        assertFalse(CameraHost.waitFor(this::isLive, 3000));
        pressShutter();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(savedPhotos().isEmpty());
    }
}
