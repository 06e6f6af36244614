package eco.shift.camera.host;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the camera buffer queue behind android.media.ImageReader. Each reader gets a plain
 * Surface kept in a registry, so the stand-in capture session can find the reader a request
 * targets and queue a frame made from the test's picture; onImageAvailable is posted to the
 * listener's handler and the images are acquired and closed as on a device.
 */
@Implements(ImageReader.class)
public class ShadowFakeImageReader {
    private static final Map<Surface, ShadowFakeImageReader> sReaders = new ConcurrentHashMap<>();

    @RealObject
    private ImageReader mReader;

    private final ArrayDeque<FakeImage> mQueue = new ArrayDeque<>();
    private final List<FakeImage> mAcquired = new ArrayList<>();
    private ImageReader.OnImageAvailableListener mListener;
    private Handler mHandler;
    private boolean mClosed;

    /**
     * The reader that owns the surface, or null for surfaces that are not readers (preview view,
     * recorder).
     */
    static ShadowFakeImageReader of(Surface surface) {
        return sReaders.get(surface);
    }

    @Implementation
    protected Surface nativeGetSurface() {
        Surface surface = new Surface();
        sReaders.put(surface, this);
        return surface;
    }

    @Implementation
    protected synchronized void setOnImageAvailableListener(
            ImageReader.OnImageAvailableListener listener, Handler handler) {
        mListener = listener;
        mHandler = listener == null ? null
                : handler != null ? handler : new Handler(Looper.myLooper());
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        if (mAcquired.size() >= mReader.getMaxImages()) {
            throw new IllegalStateException("maxImages (" + mReader.getMaxImages()
                    + ") has already been acquired, call #close before acquiring more.");
        }
        FakeImage image = mQueue.poll();
        if (image != null) {
            mAcquired.add(image);
        }
        return image;
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        while (mQueue.size() > 1) {
            mQueue.poll();
        }
        return acquireNextImage();
    }

    @Implementation
    protected void close() {
        sReaders.values().remove(this);
        List<FakeImage> acquired;
        synchronized (this) {
            mClosed = true;
            mListener = null;
            mQueue.clear();
            acquired = new ArrayList<>(mAcquired);
        }
        acquired.forEach(FakeImage::close);
    }

    /**
     * Queues one frame; with every buffer queued or held by the app the frame is dropped, as a
     * device does.
     */
    void queue(long timestamp, float zoom, double gain, int kelvin, float defocus) {
        int width = mReader.getWidth();
        int height = mReader.getHeight();
        int format = mReader.getImageFormat();
        byte[] data = FakeCameras.frame(width, height, format, zoom, gain, kelvin, defocus)
                .clone();
        synchronized (this) {
            if (mClosed || mQueue.size() + mAcquired.size() >= mReader.getMaxImages()) {
                return;
            }
            mQueue.add(new FakeImage(this, width, height, format, timestamp, data));
            if (mListener != null) {
                ImageReader.OnImageAvailableListener listener = mListener;
                mHandler.post(() -> listener.onImageAvailable(mReader));
            }
        }
    }

    synchronized void release(FakeImage image) {
        mAcquired.remove(image);
    }
}
