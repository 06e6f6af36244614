package eco.shift.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static eco.shift.camera.CameraHost.pressShutter;
import static eco.shift.camera.CameraHost.waitFor;

import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;

import eco.shift.camera.host.FakeImage;
import eco.shift.camera.module.panorama.MorphoPanoramaEngine;
import eco.shift.camera.module.panorama.RoundDetector;
import eco.shift.camera.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Panorama sweeps through SHCameraActivity: preview frames of the stand-in camera are stitched
 * while the gyroscope reports the turn.
 */
@RunWith(RobolectricTestRunner.class)
public class PanoramaTest extends CameraTestBase {
    private ShadowSensorManager mSensors;
    private Sensor mGyroscope;
    /**
     * Sensor timestamp in nanoseconds; each turn() adds its duration, so consecutive events are
     * spaced by the time the turn lasted.
     */
    private long mGyroTime;

    @Before
    @Override
    public void setUp() throws Exception {
        // Frames come with the clock, as on a device: the sweep's shutter ring spins on.
        ShadowChoreographer.setPaused(true);
        // Replaces the base class's red and blue picture with a black 64 by 36 one, the same size
        // as the frame the engine test builds.
        setUp(CameraHost.picture(64, 36));
        mGyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        mSensors = shadowOf(mApp.getSystemService(SensorManager.class));
        // Registered with the shadow manager, so listeners the app adds for it receive the events
        // turn() sends.
        mSensors.addSensor(mGyroscope);
        // Stored before start(), so the activity opens in panorama mode.
        SettingsManager.instance().set("pref_camera_mode_key", "panorama");
        start();
    }

    private boolean isSweeping() {
        // The tests take a RoundDetector among the sensor listeners as a running sweep and its
        // absence as a sweep that has ended.
        return mSensors.getListeners().stream().anyMatch(l -> l instanceof RoundDetector);
    }

    /**
     * The phone turns right (clockwise seen from above) at this rate, held upright.
     */
    private void turn(double degreesPerSecond, long ms) {
        // Milliseconds to nanoseconds: a 20 ms turn adds 20,000,000.
        mGyroTime += ms * 1_000_000L;
        // For an upright phone, a clockwise turn seen from above is a negative rate about the y
        // axis; 30 degrees per second gives about -0.5236 rad/s.
        float rate = (float) -Math.toRadians(degreesPerSecond);
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mGyroscope).setValues(new float[]{0f, rate, 0f})
                .setTimestamp(mGyroTime).build());
    }

    /**
     * {width, height} of each saved JPEG. The row shows before its bytes are written, so a row
     * counts once it reads as a JPEG.
     */
    private List<int[]> savedJpegSizes() {
        List<int[]> sizes = new ArrayList<>();
        for (long photo : CameraHost.savedPhotos(mApp, null)) {
            try (InputStream in = mApp.getContentResolver().openInputStream(
                    CameraHost.photoUri(photo));
                 ImageInputStream image = ImageIO.createImageInputStream(in)) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(image);
                // No reader recognizes the bytes yet, so the file is still being written; the scan
                // stops there rather than skipping it, so only rows in an unbroken run from the
                // oldest are counted.
                if (!readers.hasNext()) {
                    break;
                }
                ImageReader reader = readers.next();
                // A saved image that reads at all must be a JPEG.
                assertEquals("jpeg", reader.getFormatName().toLowerCase());
                reader.setInput(image);
                sizes.add(new int[]{reader.getWidth(0), reader.getHeight(0)});
            } catch (IOException e) {
                // A row whose file cannot be opened also ends the scan, so it and all later rows
                // count as not saved.
                break;
            }
        }
        return sizes;
    }

    @Test
    public void panoramaGrowsWithTheSweepUntilTheOutputIsFull() throws Exception {
        // A short sweep ended by the shutter.
        pressShutter(mActivity);
        assertTrue(waitFor(this::isSweeping));
        // Five 20 ms steps at 30 degrees per second turn 3 degrees in all.
        for (int i = 0; i < 5; i++) {
            turn(30, 20);
            // A condition that never holds makes waitFor just let 20 ms of frames and looper time
            // pass.
            waitFor(() -> false, 20);
        }
        pressShutter(mActivity);
        assertTrue(waitFor(() -> savedJpegSizes().size() == 1 && !isSweeping()));
        int[] shortSweep = savedJpegSizes().get(0);

        // A sweep left to run ends by itself once the output is full.
        pressShutter(mActivity);
        assertTrue(waitFor(this::isSweeping));
        // Each waiting step turns a further 20 ms, so the sweep runs until the engine itself ends
        // it.
        assertTrue(waitFor(() -> {
            turn(30, 20);
            return savedJpegSizes().size() == 2 && !isSweeping();
        }));
        int[] fullSweep = savedJpegSizes().get(1);

        // Both panoramas have the same height; only the width grows with the turn.
        assertEquals(shortSweep[1], fullSweep[1]);
        // The sweep left to fill its output must come out more than twice as wide as the 3 degree
        // one.
        assertTrue(shortSweep[0] > 0 && fullSweep[0] > 2 * shortSweep[0]);
        // The full output is wider than high.
        assertTrue(fullSweep[0] > fullSweep[1]);
    }

    @Test
    public void sweepsInARowEachSaveTheirPanorama() throws Exception {
        // Ten short sweeps one after another; after the n-th one exactly n JPEGs must be saved and
        // no sweep may still run.
        for (int sweeps = 1; sweeps <= 10; sweeps++) {
            pressShutter(mActivity);
            assertTrue(waitFor(this::isSweeping));
            turn(30, 20);
            waitFor(() -> false, 40);
            pressShutter(mActivity);
            // An effectively final copy of the count, so the lambda can use it.
            int saved = sweeps;
            assertTrue(waitFor(() -> savedJpegSizes().size() == saved && !isSweeping()));
        }
    }

    @Test
    public void aFrameBeforeTheSweepStartsGoesBackToItsReader() throws Exception {
        MorphoPanoramaEngine engine = new MorphoPanoramaEngine(mApp, null);
        // A YUV_420_888 frame holds 64 × 36 = 2304 luma bytes plus half as many chroma bytes, 3456
        // in all.
        Image frame = new FakeImage(null, 64, 36, ImageFormat.YUV_420_888, 0,
                new byte[64 * 36 * 3 / 2]);
        // No sweep has started, so the engine must close the frame rather than keep it.
        engine.attachImage(frame);
        try {
            assertTrue(waitFor(() -> {
                try {
                    // FakeImage throws IllegalStateException from getPlanes once it is closed,
                    // which is how the wait sees the frame returned.
                    frame.getPlanes();
                    return false;
                } catch (IllegalStateException closed) {
                    return true;
                }
            }, 5000));
        } finally {
            // destroy runs even when the wait fails, so the engine does not outlive the test.
            engine.destroy();
        }
    }

    @Test
    public void turningTooFastEndsTheSweepWithAHint() throws Exception {
        pressShutter(mActivity);
        assertTrue(waitFor(this::isSweeping));
        // A slow turn of 3 degrees over 100 ms comes first, before the jump.
        turn(30, 100);
        waitFor(() -> false, 100);
        // Half a frame's width of turn between two frames.
        turn(600, 100);
        String hint = mApp.getString(R.string.panorama_guide_can_not_capture);
        // The sweep must stop and the hint must appear somewhere under the root; Pattern.quote
        // makes the whole text match literally.
        assertTrue(waitFor(() -> !isSweeping() && CameraHost.shownText(
                mActivity.findViewById(R.id.camera_app_root), Pattern.quote(hint)) != null));
        // The ended sweep still saves one panorama.
        assertTrue(waitFor(() -> savedJpegSizes().size() == 1));
    }
}
