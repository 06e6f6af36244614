/*
 * Tests the device layer on cameras installed by FakeCameras. It covers camera discovery, the
 * choice of preview size, a full still capture through the Camera2 API into the app's capture
 * reader, the characteristics wrapper with missing keys and crop regions, and OneCameraImpl
 * recovering after a failed open. The capture test sends each callback it waits for (opened
 * device, configured session, image, capture result) into one blocking queue. It takes them with a
 * 5 s timeout, so each step starts only after the one before has reported. At the end it releases
 * the camera, the session and the helper's reader, because those objects outlive the test.
 */
package eco.shift.camera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import eco.shift.camera.CameraHost;
import eco.shift.camera.app.SHCameraApp;
import eco.shift.camera.host.FakeCameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device layer finds the cameras, and a still capture of camera "0" reaches the app's capture
 * reader with the picture's pixels and the timestamp of its capture result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraCaptureTest {

    @Test
    public void captureReachesTheCaptureReaderWithThePicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cameras are installed first, so initialize() lists them.
        FakeCameras.install(app, CameraHost.picture(CameraHost.redBlue(400, 300)));
        CameraDeviceInfo.initialize(app);
        // The installed set reports "1" as the front main camera and "2" as the back wide one; the
        // test then opens "0".
        assertEquals("1", CameraDeviceInfo.getFrontMainCameraId());
        assertEquals("2", CameraDeviceInfo.getBackWideCameraId());
        // Of camera 0's preview sizes, the 4:3 one for a height of 480 is chosen: 640 x 480.
        Size size = CameraSizeHelper.getOptimalSize(
                CameraDeviceInfo.getCameraInfo("0").getSupportedPreviewSizes(), "4:3", 480);
        assertEquals(new Size(640, 480), size);

        // One queue takes every awaited event. poll returns null after 5 s, and the following cast
        // or call then fails the test.
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // The reader listener passes each acquired image to the queue, so the test thread gets the
        // frame only after the camera has delivered it.
        Surface surface = ImageReaderHelper.instance().createCaptureImageReader(
                "type_capture_main_image", size, ImageFormat.YUV_420_888,
                (type, reader) -> events.add(reader.acquireNextImage()));
        // Camera callbacks run on this thread's looper, apart from the test thread, which blocks
        // in poll.
        HandlerThread thread = new HandlerThread("camera");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        app.getSystemService(CameraManager.class).openCamera("0", new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                events.add(camera);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
            }

            @Override
            public void onError(CameraDevice camera, int error) {
            }
        }, handler);
        CameraDevice camera = (CameraDevice) events.poll(5, TimeUnit.SECONDS);
        // handler::post serves as the executor for session callbacks, so those also run on the
        // camera thread.
        camera.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                List.of(new OutputConfiguration(surface)), handler::post,
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        events.add(session);
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                    }
                }));
        CameraCaptureSession session = (CameraCaptureSession) events.poll(5, TimeUnit.SECONDS);
        CaptureRequest.Builder builder =
                camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        builder.addTarget(surface);
        // A single still capture aimed only at the reader's surface.
        session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                    TotalCaptureResult result) {
                events.add(result);
            }
        }, handler);

        Image frame = null;
        TotalCaptureResult result = null;
        // The image and the capture result arrive by separate paths in no fixed order, so two
        // events are taken and sorted by type.
        for (int i = 0; i < 2; i++) {
            Object event = events.poll(5, TimeUnit.SECONDS);
            if (event instanceof Image) {
                frame = (Image) event;
            } else {
                result = (TotalCaptureResult) event;
            }
        }
        // The frame's timestamp must equal the result's sensor timestamp, which ties the image to
        // its capture.
        assertEquals(result.get(CaptureResult.SENSOR_TIMESTAMP).longValue(), frame.getTimestamp());
        // Full-range luma of red on the left half, of blue on the right half.
        assertEquals(76, frame.getPlanes()[0].getBuffer().get(0) & 0xff);
        // In the 640-wide frame, byte 0 is the left end of the top row, and byte 639 is its right
        // end when the Y plane rows have no padding.
        assertEquals(28, frame.getPlanes()[0].getBuffer().get(639) & 0xff);
        // The image goes back to its reader before that reader is released below.
        frame.close();
        // The app's singletons live on into the next test of this sandbox.
        session.close();
        camera.close();
        ImageReaderHelper.instance().releaseImageReader();
        // quitSafely lets messages that are already due run before the camera thread ends.
        thread.quitSafely();
    }

    /** A camera that reports neither the vendor quad-bayer key nor the optional lens distances. */
    @Test
    public void absentOptionalKeysReadAsNone() {
        // An empty characteristics set: the wrapper answers false, null and 0 for values it cannot
        // read.
        CameraCharacteristicsInfo info = new CameraCharacteristicsInfo("9",
                ShadowCameraCharacteristics.newCameraCharacteristics());
        assertFalse(info.isQcfaSensor());
        assertNull(info.getQcfaSize());
        assertEquals(0f, info.getFarFocusDistance(), 0f);
        assertEquals(0f, info.getMinFocusDistance(), 0f);
    }

    /** A photo wider than the 4:3 sensor loses rows, a narrower one columns. */
    @Test
    public void photoCropStaysInsideTheActiveArray() {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(ch);
        // A 4000 x 3000 active array, a 4:3 sensor.
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        CameraCharacteristicsInfo info = new CameraCharacteristicsInfo("9", ch);
        // 16:9 at full width is 4000 x 2250; the 750 spare rows are split evenly, 375 above and
        // 375 below.
        assertEquals(new Rect(0, 375, 4000, 2625),
                info.getSensorCropRegionBySize(new Size(4000, 2250)));
        // 1:1 at full height is 3000 x 3000; the 1000 spare columns are split evenly, 500 on each
        // side.
        assertEquals(new Rect(500, 0, 3500, 3000),
                info.getSensorCropRegionBySize(new Size(3000, 3000)));
    }

    /** Of the 4:3 sizes, the one nearest above the height wins over one just below it. */
    @Test
    public void optimalSizeTakesTheNearestOfTheRatioAboveTheHeight() {
        // 1920 x 1080 is not 4:3 and drops out. Of heights 960 (120 below 1080) and 1440 (360
        // above), 1440 wins even though it is farther away.
        assertEquals(new Size(1920, 1440), CameraSizeHelper.getOptimalSize(List.of(
                new Size(1920, 1080), new Size(1280, 960), new Size(1920, 1440)), "4:3", 1080));
    }

    /** An open that throws (there is no camera "9") leaves the device free for the next open. */
    @Test
    @Config(application = SHCameraApp.class)
    public void aFailedOpenLetsTheNextOpenThrough() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeCameras.install(app, CameraHost.picture(CameraHost.redBlue(400, 300)));
        CameraDeviceInfo.initialize(app);
        CameraHost.grant(app);
        // Callbacks may add to this queue from camera threads while the test thread reads it
        // through waitFor, so a concurrent queue is used.
        Queue<String> events = new ConcurrentLinkedQueue<>();
        OneCameraImpl camera = OneCameraImpl.instance();
        camera.setCameraStateCallback(new OneCamera.CameraStateCallback() {
            @Override
            public void onConfigured() {
            }

            @Override
            public void onConfigureFailed() {
            }

            @Override
            public void beforeStartPreview() {
            }

            @Override
            public void onCameraOpened(String cameraId) {
                events.add("opened " + cameraId);
            }

            @Override
            public void onCameraClosed(String cameraId) {
                events.add("closed " + cameraId);
            }

            @Override
            public void onError(String cameraId, int error) {
            }

            @Override
            public SessionCreatorInfo buildSessionCreatorInfo() {
                return null;
            }

            @Override
            public void onFailure() {
                events.add("failure");
            }
        });
        // Opening an id with no camera must end in onFailure rather than leave the test waiting.
        camera.openCamera("9");
        assertTrue(CameraHost.waitFor(() -> events.contains("failure"), 5_000));
        // This open can succeed only if the failed one released the device.
        camera.openCamera("0");
        assertTrue(CameraHost.waitFor(() -> events.contains("opened 0"), 5_000));
        camera.closeCamera();
        assertTrue(CameraHost.waitFor(() -> events.contains("closed 0"), 5_000));
        // The shared instance would otherwise keep this callback and report later tests' events
        // into this queue.
        camera.setCameraStateCallback(null);
    }
}
