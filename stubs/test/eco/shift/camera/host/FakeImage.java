package eco.shift.camera.host;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Stands in for a camera frame handed out by android.media.ImageReader. YUV_420_888 comes as a
 * Y plane plus U and V planes that are pixel-stride-2 views of one NV21 VU block, as camera HALs
 * give; JPEG comes as one plane of JPEG bytes. A frame with no owner belongs to no reader.
 */
public class FakeImage extends Image {
    private final ShadowFakeImageReader mOwner;
    private final int mWidth;
    private final int mHeight;
    private final int mFormat;
    private final long mTimestamp;
    private final Plane[] mPlanes;

    public FakeImage(ShadowFakeImageReader owner, int width, int height, int format, long timestamp,
            byte[] data) {
        mOwner = owner;
        mWidth = width;
        mHeight = height;
        mFormat = format;
        mTimestamp = timestamp;
        mIsImageValid = true;
        if (format == ImageFormat.JPEG) {
            mPlanes = new Plane[] {plane(data, 0, data.length, 0, 0)};
        } else {
            int ySize = width * height;
            // Both chroma views end one byte short of the VU block, like a real device's.
            mPlanes = new Plane[] {plane(data, 0, ySize, width, 1),
                    plane(data, ySize + 1, ySize / 2 - 1, width, 2),
                    plane(data, ySize, ySize / 2 - 1, width, 2)};
        }
    }

    private static Plane plane(byte[] data, int offset, int length, int rowStride, int pixelStride) {
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, length).slice();
        return new Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    @Override
    public int getFormat() {
        return mFormat;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        throwISEIfImageIsInvalid();
        return mPlanes;
    }

    @Override
    public void close() {
        if (mIsImageValid) {
            mIsImageValid = false;
            if (mOwner != null) {
                mOwner.release(this);
            }
        }
    }
}
