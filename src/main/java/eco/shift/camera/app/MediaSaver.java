/*
 * Saves captured media to MediaStore. Images and videos are queued on one worker thread and
 * handled one at a time in submission order. Each task ends by posting the resulting uri, which
 * may be null for an image, to its listener on the main thread. Images get their row in one of
 * three ways: a burst row, a row made earlier and carried in MediaInfo.uri, or a new row from
 * Storage.makeUri.
 */
package eco.shift.camera.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import eco.shift.camera.Storage;
import eco.shift.camera.debug.Log;
import eco.shift.camera.imageprocessor.CaptureParameters;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Writes captured media to MediaStore on one background thread, so saves land in capture order,
 * and reports each uri to its listener on the main thread.
 */
public class MediaSaver {
    private static final String TAG = "MediaSaver";

    /**
     * Because there is a single worker, saves run in submission order and never run concurrently.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnMediaSavedListener {
        void onMediaSaved(MediaInfo mediaInfo, Uri uri);
    }

    /**
     * One image to save. uri is set when a row was made before the bytes exist (quick thumbnails).
     */
    public static class MediaInfo {
        public ContentResolver resolver;
        public TotalCaptureResult captureResult;
        public byte[] data;
        public long dateTaken;
        public String title;
        public String folderName;
        public int width;
        public int height;
        public int orientation;
        public OnMediaSavedListener listener;
        public Location location;
        public boolean mBurstCapture;
        public UUID uuid;
        public boolean mUpdateThumbnail;
        public boolean temporaryImage;
        public Uri uri;

        /**
         * Only the metadata is copied from the parameters. data, captureResult, temporaryImage and
         * mUpdateThumbnail keep their defaults for the caller to set.
         */
        public static MediaInfo converter(CaptureParameters parameters, int width, int height) {
            MediaInfo info = new MediaInfo();
            info.resolver = SHCameraApp.getAppContext().getContentResolver();
            info.dateTaken = parameters.dateTaken;
            info.title = parameters.title;
            info.folderName = parameters.folderName;
            info.width = width;
            info.height = height;
            info.orientation = parameters.orientation;
            info.listener = parameters.listener;
            info.location = parameters.mLocation;
            info.mBurstCapture = parameters.mBurstCapture;
            info.uuid = parameters.uuid;
            info.uri = parameters.uri;
            return info;
        }

        @Override
        public String toString() {
            return "MediaInfo{title=" + title + ", dateTaken=" + dateTaken + ", " + width + "x"
                    + height + ", burst=" + mBurstCapture + ", temporary=" + temporaryImage
                    + ", updateThumbnail=" + mUpdateThumbnail + ", uri=" + uri + "}";
        }
    }

    /**
     * The holder class is initialised on the first call, so the saver and its thread are created
     * lazily, once, with JVM class-init locking.
     */
    public static MediaSaver instance() {
        return Singleton.INSTANCE;
    }

    private MediaSaver() {
    }

    public void addImage(MediaInfo info) {
        mExecutor.execute(() -> {
            Uri uri;
            // Burst images take their uri from Storage.addBurstImage and skip the pending and
            // original paths below.
            if (info.mBurstCapture) {
                uri = Storage.addBurstImage(info);
            } else {
                // A uri made earlier, for example for a quick thumbnail, is reused, so the same
                // row gets the bytes instead of a second row.
                if (info.uri == null) {
                    info.uri = Storage.makeUri(info);
                }
                uri = info.uri;
                // With no row available, nothing is written, but the listener is still notified,
                // with a null uri.
                if (uri == null) {
                    Log.e(TAG, "addImage, no uri for " + info);
                } else if (info.temporaryImage) {
                    // The row stays pending until the processed image replaces these bytes.
                    Storage.addImage(info);
                } else {
                    // A non-temporary image fills its row through updateOriginalImage.
                    Storage.updateOriginalImage(info);
                }
            }
            // This runs in every branch, including a missing uri, so each image reports back
            // exactly once.
            notifySaved(info.listener, info, uri);
        });
    }

    /**
     * The recorder has already written the file; this publishes the row with its final values.
     */
    public void addVideo(Uri uri, ContentValues values, OnMediaSavedListener listener) {
        // A copy, because the video module clears its values right after handing them over.
        ContentValues finalValues = new ContentValues(values);
        mExecutor.execute(() -> {
            // A failed update is only logged, and the listener below still receives the uri.
            try {
                SHCameraApp.getAppContext().getContentResolver().update(uri, finalValues, null,
                        null);
            } catch (Exception e) {
                Log.e(TAG, "addVideo, update failed, uri = " + uri, e);
            }
            notifySaved(listener, null, uri);
        });
    }

    /**
     * For videos, info is null. With a null listener, nothing is posted.
     */
    private void notifySaved(OnMediaSavedListener listener, MediaInfo info, Uri uri) {
        if (listener != null) {
            mMainHandler.post(() -> listener.onMediaSaved(info, uri));
        }
    }

    private static class Singleton {
        private static final MediaSaver INSTANCE = new MediaSaver();
    }
}
