package eco.shift.camera.app;

import android.net.Uri;

import eco.shift.camera.Thumbnail;
import eco.shift.camera.util.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Quick thumbnails are drawn from the JPEG bytes before the image has a uri. This pairs each one
 * with its uri, keyed by the capture's dateTaken, whichever of the two arrives first.
 */
public class ThumbnailHolder {
    private final Map<Long, Thumbnail> mThumbnails = new HashMap<>();
    private final Map<Long, Uri> mUris = new HashMap<>();

    public static ThumbnailHolder instance() {
        return Singleton.INSTANCE;
    }

    private ThumbnailHolder() {
    }

    public void onThumbBitmapDone(long dateTaken, byte[] jpeg, Callback<Thumbnail> callback) {
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setBitmap(Thumbnail.createThumbBitmap(jpeg));
        synchronized (this) {
            Uri uri = mUris.remove(dateTaken);
            if (uri != null) {
                thumbnail.setUri(uri);
            } else {
                mThumbnails.put(dateTaken, thumbnail);
            }
        }
        if (callback != null) {
            callback.onCallback(thumbnail);
        }
    }

    public synchronized void onMediaSaved(long dateTaken, Uri uri) {
        Thumbnail thumbnail = mThumbnails.remove(dateTaken);
        if (thumbnail != null) {
            thumbnail.setUri(uri);
        } else {
            mUris.put(dateTaken, uri);
        }
    }

    private static class Singleton {
        private static final ThumbnailHolder INSTANCE = new ThumbnailHolder();
    }
}
