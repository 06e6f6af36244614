package eco.shift.camera.device;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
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
import eco.shift.camera.host.FakeCameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.BlockingQueue;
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
        FakeCameras.install(app, CameraHost.picture(CameraHost.redBlue(400, 300)));
        CameraDeviceInfo.initialize(app);
        assertEquals("1", CameraDeviceInfo.getFrontMainCameraId());
        assertEquals("2", CameraDeviceInfo.getBackWideCameraId());
        Size size = CameraSizeHelper.getOptimalSize(
                CameraDeviceInfo.getCameraInfo("0").getSupportedPreviewSizes(), "4:3", 480);
        assertEquals(new Size(640, 480), size);

        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        Surface surface = ImageReaderHelper.instance().createCaptureImageReader(
                "type_capture_main_image", size, ImageFormat.YUV_420_888,
                (type, reader) -> events.add(reader.acquireNextImage()));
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
        session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                    TotalCaptureResult result) {
                events.add(result);
            }
        }, handler);

        Image frame = null;
        TotalCaptureResult result = null;
        for (int i = 0; i < 2; i++) {
            Object event = events.poll(5, TimeUnit.SECONDS);
            if (event instanceof Image) {
                frame = (Image) event;
            } else {
                result = (TotalCaptureResult) event;
            }
        }
        assertEquals(result.get(CaptureResult.SENSOR_TIMESTAMP).longValue(), frame.getTimestamp());
        // Full-range luma of red on the left half, of blue on the right half.
        assertEquals(76, frame.getPlanes()[0].getBuffer().get(0) & 0xff);
        assertEquals(28, frame.getPlanes()[0].getBuffer().get(639) & 0xff);
        frame.close();
        // The app's singletons live on into the next test of this sandbox.
        session.close();
        camera.close();
        ImageReaderHelper.instance().releaseImageReader();
        thread.quitSafely();
    }
}
