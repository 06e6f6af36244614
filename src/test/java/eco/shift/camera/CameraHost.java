package eco.shift.camera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eco.shift.camera.host.FakeCameras;
import eco.shift.camera.host.FakeMediaStore;
import eco.shift.camera.host.ShadowFakeCaptureSession;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The host's part around SHCameraActivity, for the tests and the start: the stand-in cameras and
 * media storage, time passing while the camera streams, the user's touches, what the app saved
 * and shows, and leaving the app.
 */
public final class CameraHost {
    private CameraHost() {
    }

    /**
     * Cameras "0", "1" and "2" seeing the picture, an empty media store, and a charged battery
     * (the app turns the flash off on a low one).
     */
    public static void install(Application app, File picture) throws IOException {
        FakeCameras.install(app, picture);
        FakeMediaStore.install(app);
        shadowOf(app.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    }

    public static void grant(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    public static ActivityController<SHCameraActivity> start() {
        return start(null);
    }

    public static ActivityController<SHCameraActivity> start(Intent intent) {
        return Robolectric.buildActivity(SHCameraActivity.class, intent).setup();
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 60_000);
    }

    /**
     * Camera, capture and save threads run for real; the main looper's clock keeps pace, and the
     * camera streams a preview frame each step.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs)
            throws InterruptedException {
        for (long waited = 0; waited < timeoutMs; waited += 20) {
            ShadowFakeCaptureSession.tick(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The preview runs: the shutter takes pictures and the blur over the preview is gone.
     */
    public static boolean isLive(SHCameraActivity activity) {
        return activity.findViewById(R.id.shutter_button_view).isEnabled()
                && activity.findViewById(R.id.preview_blur).getVisibility() != View.VISIBLE;
    }

    /**
     * The app closes its camera and drops its listeners, as when the user leaves it; the camera
     * singletons live on into the next test.
     */
    public static void close(ActivityController<SHCameraActivity> controller)
            throws InterruptedException {
        Thread clock = startClock();
        controller.pause().stop().destroy();
        stopClock(clock);
    }

    /**
     * onPause may wait up to 2 s for a capture to finish, so the clock moves on meanwhile.
     */
    public static Thread startClock() {
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                SystemClock.sleep(100);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.start();
        return clock;
    }

    public static void stopClock(Thread clock) throws InterruptedException {
        clock.interrupt();
        clock.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A picture whose left half is red and right half blue.
     */
    public static BufferedImage redBlue(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, x < w / 2 ? 0xff0000 : 0x0000ff);
            }
        }
        return image;
    }

    /**
     * The image as a PNG file for the stand-in cameras.
     */
    public static File picture(BufferedImage image) throws IOException {
        File picture = File.createTempFile("picture", ".png");
        picture.deleteOnExit();
        ImageIO.write(image, "png", picture);
        return picture;
    }

    /**
     * A black picture of this size.
     */
    public static File picture(int w, int h) throws IOException {
        return picture(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
    }

    /**
     * The actions at one point of the view, all at the same time; the main looper runs after each.
     */
    public static void touch(View view, int... actions) {
        long now = SystemClock.uptimeMillis();
        for (int action : actions) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 10f, 10f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    public static void pressShutter(SHCameraActivity activity) {
        tap(activity.findViewById(R.id.shutter_button_view));
    }

    /**
     * Ids of the images in the media store that match the selection, oldest first.
     */
    public static List<Long> savedPhotos(Context context, String selection) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, selection, null,
                MediaStore.Images.Media._ID)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    public static Uri photoUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    public static byte[] read(Context context, Uri uri) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            in.transferTo(bytes);
        }
        return bytes.toByteArray();
    }

    /** The row's file is there, whole: a JPEG ends with its EOI marker. */
    public static boolean written(Context context, Uri uri) {
        try {
            byte[] bytes = read(context, uri);
            return bytes.length > 2 && bytes[bytes.length - 2] == (byte) 0xff
                    && bytes[bytes.length - 1] == (byte) 0xd9;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Where the MP4's first box of this type starts.
     */
    public static int indexOf(ByteBuffer mp4, String type) {
        for (int i = 0; i + 4 <= mp4.limit(); i++) {
            if (type.equals(new String(mp4.array(), i, 4, StandardCharsets.US_ASCII))) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " box");
    }

    /**
     * Id of what a tap on the shown thumbnail opens, -1 for nothing.
     */
    public static long openThumbnail(SHCameraActivity activity) {
        ImageView thumbnail = activity.findViewById(R.id.thumbnail_view);
        if (thumbnail.getDrawable() == null || !thumbnail.performClick()) {
            return -1;
        }
        Intent view = shadowOf(activity).getNextStartedActivity();
        return view != null && view.getData() != null ? ContentUris.parseId(view.getData()) : -1;
    }

    /**
     * The first shown text view below view whose whole text matches the regex, null for none.
     */
    public static TextView shownText(View view, String regex) {
        if (view instanceof TextView && view.isShown()
                && ((TextView) view).getText().toString().matches(regex)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shownText(((ViewGroup) view).getChildAt(i), regex);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The image shows the picture's two halves, along whichever axis its rotation put them.
     */
    public static void assertShowsThePicture(Bitmap photo) {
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
}
