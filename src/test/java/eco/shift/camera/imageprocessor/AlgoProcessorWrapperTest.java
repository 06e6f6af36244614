/*
 * Runs AlgoProcessorWrapper and ImageProcessManager on small frames built in the test. Each frame
 * is 8 x 6 in NV21 layout: 48 luma bytes followed by 24 bytes of interleaved chroma. Bytes are
 * filled by a rule on their index, so the expected output can be worked out byte by byte. A
 * multi-frame capture is fed to attachImage one frame at a time; the tests expect false for
 * earlier frames and true for the last. The result is read from the last frame's first image item.
 * The manager tests walk one JPEG capture through the manager's callbacks in capture order and
 * wait for its delivery.
 */
package eco.shift.camera.imageprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.galvetec.core.MorphoSingleCameraBase;

import eco.shift.camera.CameraHost;
import eco.shift.camera.host.FakeImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntUnaryOperator;

/** The capture processing chain on NV21 frames made here, one CapturedImage per frame as captured. */
@RunWith(RobolectricTestRunner.class)
public class AlgoProcessorWrapperTest {
    private static final int W = 8;
    private static final int H = 6;
    /**
     * 8 * 6 * 3 / 2 = 72 bytes: a full-size luma plane plus chroma for a quarter of the pixels,
     * two bytes each.
     */
    private static final int SIZE = W * H * 3 / 2;

    /**
     * JUnit makes a new test object for each test, so every test starts with its own wrapper.
     */
    private final AlgoProcessorWrapper mWrapper = new AlgoProcessorWrapper();

    @Test
    public void multiFrameNoiseReductionLeavesTheAverageInTheLastFrame() {
        CaptureParameters params = params(CaptureParameters.ALGO_FLAG_IMAGE_REFINER, 3);
        CapturedImage last = null;
        for (int k = 0; k < 3; k++) {
            final int add = 30 * k;
            // Frame k is i % 50 plus 30k, so the three frames are offset by 0, 30 and 60 at each
            // byte and stay below 110.
            last = captured(params, k, frame(i -> i % 50 + add));
            // Only the third frame completes the set.
            assertEquals(k == 2, mWrapper.attachImage(last));
        }
        CapturedImage.ImageItem item = last.mImageItems.get(0);
        assertEquals(W, item.width);
        for (int i = 0; i < SIZE; i++) {
            // Every byte, chroma included, is i % 50 plus the mean offset (0 + 30 + 60) / 3 = 30.
            assertEquals(i % 50 + 30, item.mBuffer.get(i) & 0xff);
        }
    }

    @Test
    public void highPixelSuperResolutionDoublesTheSize() {
        CaptureParameters params = params(CaptureParameters.ALGO_FLAG_SUPER_RES, 4);
        params.isHighPixel = true;
        CapturedImage last = null;
        for (int k = 0; k < 4; k++) {
            final int add = 10 * k;
            // Offsets 0, 10, 20 and 30 average to 15.
            last = captured(params, k, frame(i -> i % 100 + add));
            mWrapper.attachImage(last);
        }
        CapturedImage.ImageItem item = last.mImageItems.get(0);
        assertEquals(2 * W, item.width);
        assertEquals(2 * H, item.height);
        assertEquals(2 * W, item.stride);
        // Twice as wide and twice as high gives 4 x 72 = 288 bytes. Byte 6 * 16 + 10 is output
        // pixel (10, 6), which comes from input (5, 3) at index 29, so it reads 29 + 15 = 44.
        assertEquals(4 * SIZE, item.mBuffer.capacity());
        // Output pixel (2x, 2y) is the average of input pixel (x, y): 15 over the frames' base.
        assertEquals((3 * W + 5) % 100 + 15, item.mBuffer.get(6 * 2 * W + 10) & 0xff);
    }

    @Test
    public void zoomCaptureMergesFirstAndKeepsTheSizeThroughSuperResolution() {
        CaptureParameters params = params(CaptureParameters.ALGO_FLAG_IMAGE_REFINER
                | CaptureParameters.ALGO_FLAG_SUPER_RES, 2);
        // With a zoom ratio of 2, super resolution keeps the 8 x 6 size instead of enlarging it.
        params.zoomRatio = 2f;
        // The first of two frames, every byte 40, completes nothing.
        assertFalse(mWrapper.attachImage(captured(params, 0, frame(i -> 40))));
        CapturedImage last = captured(params, 1, frame(i -> 80));
        assertTrue(mWrapper.attachImage(last));
        CapturedImage.ImageItem item = last.mImageItems.get(0);
        assertEquals(W, item.width);
        assertEquals(SIZE, item.mBuffer.capacity());
        // The last byte, a chroma byte, is the mean of 40 and 80.
        assertEquals(60, item.mBuffer.get(SIZE - 1) & 0xff);
    }

    @Test
    public void bokehBlursTheFrameInItsOwnBuffer() {
        CaptureParameters params = params(CaptureParameters.ALGO_FLAG_BOKEH, 1);
        params.mBokehCaptureParam = new MorphoSingleCameraBase.BokehCaptureParam();
        params.mBokehCaptureParam.width = W;
        params.mBokehCaptureParam.height = H;
        params.mBokehCaptureParam.format = MorphoSingleCameraBase.FORMAT_YVU420SP;
        params.mBokehCaptureParam.shrinkRatio4Depth = 0.5f;
        params.mBokehParam = new MorphoSingleCameraBase.BokehParam();
        params.mBokehParam.blurLevel = 30;
        // Luma: a dark left half and a bright right half.
        ByteBuffer buffer = frame(i -> i >= W * H ? 128 : (i % W < W / 2 ? 20 : 220));
        CapturedImage image = captured(params, 0, buffer);
        assertTrue(mWrapper.attachImage(image));
        ByteBuffer result = image.mImageItems.get(0).mBuffer;
        // The result keeps the input's 72-byte size.
        assertEquals(SIZE, result.capacity());
        // Byte 4 is the first bright pixel of the top row; blurring across the edge pulls it
        // between 20 and 220.
        int edge = result.get(W / 2) & 0xff;
        assertTrue(edge > 20 && edge < 220);
        // Chroma is 128 everywhere and comes out unchanged.
        assertEquals(128, result.get(SIZE - 1) & 0xff);
    }

    @Test
    public void imageProcessManagerProcessesCapturesAgainAfterADestroy() throws Exception {
        // The singleton outlives the screen: a destroyed screen is opened again.
        ImageProcessManager manager = ImageProcessManager.getInstance();
        // Destroy, then resume, as when the screen closes and opens again.
        manager.onDestroy();
        manager.onResume();
        // Each manager test gives its capture its own frame number, since both tests run on the
        // same manager.
        List<byte[]> done = processJpeg(manager, 1L);
        assertTrue(CameraHost.waitFor(() -> done.size() == 1, 5000));
    }

    @Test
    public void imageProcessManagerLetsGoOfEachJpegItDelivers() throws Exception {
        ImageProcessManager manager = ImageProcessManager.getInstance();
        List<byte[]> done = processJpeg(manager, 2L);
        // The same map object as the manager's captures in progress, checked while the test waits;
        // it must be empty once the JPEG has been delivered.
        Map<Long, CapturedImage> pending = ReflectionHelpers.getField(manager, "mImageProcessMap");
        assertTrue(CameraHost.waitFor(() -> done.size() == 1 && pending.isEmpty(), 5000));
    }

    /** A capture of one JPEG frame through the manager; the list gets the JPEG once delivered. */
    private static List<byte[]> processJpeg(ImageProcessManager manager, long frameNumber) {
        List<byte[]> done = new CopyOnWriteArrayList<>();
        manager.registerImageProcessListener(new ImageProcessManager.ImageProcessListener() {
            @Override
            public void onImageCaptureDone(CapturedImage image) {
            }

            @Override
            public void onImageProcessDone(byte[] jpeg, int width, int height, CapturedImage image) {
                done.add(jpeg);
                // The listener removes itself after one delivery, so later tests' captures do not
                // reach this list.
                manager.unRegisterImageProcessListener(this);
            }

            @Override
            public void onImageProcessFailed(CapturedImage image) {
            }
        });
        // The same timestamp goes to onCaptureStarted and to the image item, and the frame number
        // goes to the result, so all three describe one capture.
        long timestamp = 1000 * frameNumber;
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().build();
        // The builder sets no frame number, so the field is written directly.
        ReflectionHelpers.setField(result, "mFrameNumber", frameNumber);
        // Calls follow a capture's order: one capture announced, its start, its completed result
        // with plain parameters (no algorithm flags, one frame, index 0), then its image.
        manager.onStartCapture(1);
        manager.onCaptureStarted(timestamp, frameNumber);
        manager.onCaptureCompleted(params(0, 1).configCaptureIndex(0), result);
        CapturedImage.ImageItem item = new CapturedImage.ImageItem();
        item.mTimestamp = timestamp;
        item.format = ImageFormat.JPEG;
        // A JPEG image of 8 x 6 carrying three bytes of data.
        item.mImage = new FakeImage(null, W, H, ImageFormat.JPEG, 0, new byte[]{-1, -40, -1});
        manager.onImageAvailable(item);
        return done;
    }

    private static CaptureParameters params(int algoFlags, int captureNum) {
        // Zoom ratio 1 by default; tests change fields after this call.
        CaptureParameters params = new CaptureParameters(1L);
        params.algoFlags = algoFlags;
        params.captureNum = captureNum;
        params.zoomRatio = 1f;
        return params;
    }

    private static ByteBuffer frame(IntUnaryOperator value) {
        // Absolute puts leave the position at 0 for whoever reads the buffer next.
        ByteBuffer buffer = ByteBuffer.allocateDirect(SIZE);
        for (int i = 0; i < SIZE; i++) {
            // The cast keeps the low 8 bits; the tests read values back with & 0xff.
            buffer.put(i, (byte) value.applyAsInt(i));
        }
        return buffer;
    }

    private static CapturedImage captured(CaptureParameters params, int index, ByteBuffer buffer) {
        CapturedImage image = new CapturedImage();
        // Gives the parameters for this frame's index within the capture.
        image.mCapParameters = params.configCaptureIndex(index);
        image.mMetaItem = new CapturedImage.MetaItem();
        // ISO 100 and a 10 ms exposure; the exposure key counts nanoseconds.
        image.mMetaItem.mTotalCaptureResult = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_SENSITIVITY, 100)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, 10_000_000L)
                .build();
        CapturedImage.ImageItem item = new CapturedImage.ImageItem();
        item.format = ImageFormat.YUV_420_888;
        item.width = W;
        item.height = H;
        // Stride equals width, so rows carry no padding.
        item.stride = W;
        item.mBuffer = buffer;
        image.mImageItems.add(item);
        return image;
    }
}
