/*
 * Bundles one captured frame: its capture parameters, the capture-result metadata and the image
 * items that belong to it. isComplete pairs metadata and image by timestamp. close releases all
 * parts together and nulls the references.
 */
package eco.shift.camera.imageprocessor;

import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

public class CapturedImage implements Closeable {

    public MetaItem mMetaItem;
    public CaptureParameters mCapParameters;
    /**
     * A copy-on-write list lets items be added while another thread iterates, as close does.
     */
    public CopyOnWriteArrayList<ImageItem> mImageItems = new CopyOnWriteArrayList<>();

    /**
     * The frame is complete only with parameters whose captureNum is positive and exactly one
     * image item whose timestamp equals the metadata's. A second item makes it incomplete.
     */
    public boolean isComplete() {
        return mMetaItem != null
                && mCapParameters != null
                && mCapParameters.captureNum > 0
                && mImageItems.size() == 1
                && (mMetaItem.mTimestamp == mImageItems.get(0).mTimestamp);
    }

    @Override
    public void close() {
        // Parameters, metadata and then items are closed, and each field is nulled or cleared
        // afterwards. A second close therefore finds nothing left to release.
        if (mCapParameters != null) {
            mCapParameters.close();
            mCapParameters = null;
        }
        if (mMetaItem != null) {
            mMetaItem.close();
            mMetaItem = null;
        }
        for (ImageItem item : mImageItems) {
            if (item != null) {
                item.close();
            }
        }
        mImageItems.clear();
    }

    @Override
    public String toString() {
        return "CapturedImage{" +
                "mCapParameters=" + mCapParameters +
                ", mMetaItem=" + mMetaItem +
                ", mImageItems=" + mImageItems +
                '}';
    }

    public static class MetaItem implements Closeable {
        public long mTimestamp;
        public TotalCaptureResult mTotalCaptureResult;
        public boolean mCaptureFailed = false;

        @Override
        public void close() {
            // Only drops the reference to the result; the result object itself is not closed.
            mTotalCaptureResult = null;
        }

        @Override
        public String toString() {
            return "MetaItem{" +
                    "mTimestamp=" + mTimestamp +
                    ", mTotalCaptureResult=" + mTotalCaptureResult +
                    ", mCaptureFailed=" + mCaptureFailed +
                    '}';
        }
    }

    public static class ImageItem implements Closeable {
        public long mTimestamp;
        public String mType;
        public int width;
        public int height;
        public int stride;
        public int format;
        public Image mImage;
        public boolean mBurstCaptureValid;
        public ByteBuffer mBuffer;
        public byte[] mJpeg;

        /**
         * Closing the Image returns its buffer to the reader that produced it. Nulling the field
         * makes a second call do nothing.
         */
        public void closeImage() {
            if (mImage != null) {
                mImage.close();
                mImage = null;
            }
        }

        @Override
        public void close() {
            // The buffer and JPEG array are only dereferenced, not closed.
            closeImage();
            mBuffer = null;
            mJpeg = null;
        }

        @Override
        public String toString() {
            // The JPEG bytes are left out of the string.
            return "ImageItem{" +
                    "mTimestamp=" + mTimestamp +
                    ", mType='" + mType + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    ", stride=" + stride +
                    ", format=" + format +
                    ", mImage=" + mImage +
                    ", mBurstCaptureValid=" + mBurstCaptureValid +
                    ", mBuffer=" + mBuffer +
                    '}';
        }
    }
}
