/*
 * Keeps one ImageReader per caller-chosen type string and hands out its Surface. Both create
 * methods reuse the stored reader when width, height and format all match. Otherwise they close it
 * and build a new one whose image listener runs on a background thread: the preview thread for
 * createPreviewImageReader and the capture thread for createCaptureImageReader. releaseImageReader
 * closes every stored reader; destroy also stops both threads, which initImageCaptureHandler
 * starts again the next time a reader is built.
 */
package eco.shift.camera.device;

import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import eco.shift.camera.debug.Log;

import java.util.HashMap;

public class ImageReaderHelper {
    private static final String TAG = "ImageReaderHelper";

    /**
     * mLock guards mImageReaderMaps across the create and release calls.
     */
    private final Object mLock = new Object();
    /**
     * Preview and capture readers share this map, so using one type name with both methods leaves
     * only one reader under it.
     */
    private HashMap<String, ImageReader> mImageReaderMaps = new HashMap<>();

    public interface ImageAvailableCallback {
        /**
         * The Image available.
         *
         * @param type        the type
         * @param imageReader the image reader
         */
        void onImageAvailable(String type, ImageReader imageReader);
    }

    private Handler mImageCaptureHandler = null;
    private Handler mImagePreviewHandler = null;

    private static class Singleton {
        public static ImageReaderHelper INSTANCE = new ImageReaderHelper();
    }

    public static ImageReaderHelper instance() {
        return Singleton.INSTANCE;
    }

    private ImageReaderHelper() {
    }

    public Surface createPreviewImageReader(String type, Size size, int imageFormat,
                                            ImageAvailableCallback callback) {
        ImageReader imageReader;
        synchronized (mLock) {
            imageReader = mImageReaderMaps.get(type);
            // When everything matches, the old reader is returned as is: its listener, handler and
            // callback stay those of the call that built it, and the callback passed now is not
            // installed.
            if (imageReader == null
                    || imageReader.getWidth() != size.getWidth()
                    || imageReader.getHeight() != size.getHeight()
                    || imageReader.getImageFormat() != imageFormat) {
                if (imageReader != null) {
                    // The listener is detached before close so the old callback is no longer
                    // invoked for the discarded reader.
                    imageReader.setOnImageAvailableListener(null, null);
                    imageReader.close();
                }
                imageReader = ImageReader.newInstance(size.getWidth(),
                        size.getHeight(), imageFormat, 20);
                // Threads start lazily here, only when a reader is built, and both start even
                // though this reader uses only the preview one.
                initImageCaptureHandler();
                imageReader.setOnImageAvailableListener(
                        new InnerOnImageAvailableListener(type, callback), mImagePreviewHandler);
                mImageReaderMaps.put(type, imageReader);
            }
            Log.d(TAG, "createImageReader, type = " + type + ", size = " + size
                    + ", format = " + imageFormat);
        }
        return imageReader.getSurface();
    }

    public Surface createCaptureImageReader(String type, Size size, int imageFormat,
                                            ImageAvailableCallback callback) {
        ImageReader imageReader;
        synchronized (mLock) {
            imageReader = mImageReaderMaps.get(type);
            if (imageReader == null
                    || imageReader.getWidth() != size.getWidth()
                    || imageReader.getHeight() != size.getHeight()
                    || imageReader.getImageFormat() != imageFormat) {
                if (imageReader != null) {
                    imageReader.setOnImageAvailableListener(null, null);
                    imageReader.close();
                }
                imageReader = ImageReader.newInstance(size.getWidth(),
                        size.getHeight(), imageFormat, 20);
                initImageCaptureHandler();
                imageReader.setOnImageAvailableListener(
                        new InnerOnImageAvailableListener(type, callback), mImageCaptureHandler);
                mImageReaderMaps.put(type, imageReader);
            }
            Log.d(TAG, "createImageReader, type = " + type + ", size = " + size
                    + ", format = " + imageFormat);
        }
        return imageReader.getSurface();
    }

    /**
     * Each thread starts only if its handler is null, so repeat calls reuse running threads, which
     * keep running until destroy quits them.
     */
    public void initImageCaptureHandler() {
        if (mImagePreviewHandler == null) {
            HandlerThread imagePreviewThread = new HandlerThread("ImagePreviewHandler");
            imagePreviewThread.start();
            mImagePreviewHandler = new Handler(imagePreviewThread.getLooper());
        }
        if (mImageCaptureHandler == null) {
            HandlerThread imageCaptureThread = new HandlerThread("ImageCaptureHandler");
            imageCaptureThread.start();
            mImageCaptureHandler = new Handler(imageCaptureThread.getLooper());
        }
    }

    public void releaseImageReader() {
        synchronized (mLock) {
            for (ImageReader imageReader : mImageReaderMaps.values()) {
                if (imageReader != null) {
                    imageReader.setOnImageAvailableListener(null, null);
                    imageReader.close();
                }
            }
            mImageReaderMaps.clear();
        }
    }

    public void destroy() {
        releaseImageReader();
        if (mImageCaptureHandler != null) {
            // quitSafely ends the loop after messages already due are handled; nulling the field
            // lets a later initImageCaptureHandler start a fresh thread.
            mImageCaptureHandler.getLooper().quitSafely();
            mImageCaptureHandler = null;
        }
        if (mImagePreviewHandler != null) {
            mImagePreviewHandler.getLooper().quitSafely();
            mImagePreviewHandler = null;
        }
    }

    /**
     * Forwards each image event with the reader's type string, so one callback can serve several
     * readers; with a null callback the event does nothing here.
     */
    public static class InnerOnImageAvailableListener implements ImageReader.OnImageAvailableListener {
        private ImageAvailableCallback callback;
        private String type;

        public InnerOnImageAvailableListener(String type, ImageAvailableCallback callback) {
            this.type = type;
            this.callback = callback;
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            if (callback != null) {
                callback.onImageAvailable(type, reader);
            }
        }
    }
}
