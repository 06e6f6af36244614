/*
 * Chooses between the first storage volume and a second one (treated as the SD card) for saving
 * camera media, reports free space on the chosen volume, and writes JPEG images through
 * MediaStore. initialize must run before anything that reads mStorageManager or mContext. The
 * static sSaveSDCard flag is the shared state that space queries, directory lookups and image
 * inserts consult to pick a volume. Images are saved in two steps: a MediaStore row is inserted
 * from a MediaInfo, then the JPEG bytes are streamed into the returned Uri. Burst shots get their
 * own subfolder and a new-picture broadcast posted to the background executor.
 */
package eco.shift.camera;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.TextUtils;

import eco.shift.camera.app.MediaSaver;
import eco.shift.camera.app.SHCameraApp;
import eco.shift.camera.debug.Log;
import eco.shift.camera.util.Callback;
import eco.shift.camera.util.CameraBGExecutor;
import eco.shift.camera.util.CameraUtil;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Storage {

    private static final String TAG = "Storage";

    public static final String RELATIVE_PATH = Environment.DIRECTORY_DCIM + File.separator + "Camera";
    public static final String RELATIVE_BURST_PATH =
            Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator + "Burstshoot";

    public static final String POSTFIX_JPEG = ".jpg";
    public static final String POSTFIX_3GP = ".3gp";
    public static final String POSTFIX_MP4 = ".mp4";

    public static final String MIME_TYPE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_HEIC = "image/heic";
    public static final String MIME_TYPE_3GPP = "video/3gpp";
    public static final String MIME_TYPE_MP4 = "video/mp4";

    /**
     * Negative sentinels returned in place of a byte count, kept distinct so callers can tell a
     * missing volume from one still being checked or one whose size could not be read.
     */
    public static final long UNAVAILABLE = -1L;
    public static final long PREPARING = -2L;
    public static final long UNKNOWN_SIZE = -3L;
    /**
     * Decimal 50,000,000 bytes (about 47.7 MiB), the cut-off switchSavePath uses for both volumes.
     */
    public static final long LOW_STORAGE_THRESHOLD_BYTES = 50000000;
    /**
     * The L suffixes keep the product in long: 4000 × 1024 × 1024 = 4,194,304,000, which would
     * overflow int.
     */
    public static final long SDCARD_SIZE_LIMIT = 4000L * 1024L * 1024L;

    /**
     * Defaults to false, so the first volume is used until setSaveSDCard or switchSavePath changes
     * it.
     */
    private static boolean sSaveSDCard = false;
    private static StorageManager mStorageManager;
    public static Context mContext;

    /**
     * Must be called before getStorageVolume or getVolumeName run, since both dereference the
     * fields set here.
     */
    public static void initialize(Context context) {
        mContext = context;
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    public static boolean isSaveSDCard() {
        return sSaveSDCard;
    }

    public static void setSaveSDCard(boolean sdcard) {
        sSaveSDCard = sdcard;
    }

    /**
     * More than one external volume name counts as a card being present, because the primary
     * volume is always one of the names.
     */
    public static boolean isSDCardAvailable() {
        Set<String> volumeNames = MediaStore
                .getExternalVolumeNames(SHCameraApp.getAppContext());
        return volumeNames != null && volumeNames.size() > 1;
    }

    /**
     * Switches one way only, from internal to card, and only when internal free space is at or
     * below the threshold and card free space is above it. Example: internal 40,000,000 and card
     * 2,000,000,000 bytes switches and returns true. A sentinel for the card, such as UNAVAILABLE
     * (-1), is never above the threshold, so no switch happens.
     */
    public static boolean switchSavePath() {
        if (!isSaveSDCard()
                && getInternalStorageAvailableSpace() <= Storage.LOW_STORAGE_THRESHOLD_BYTES
                && getSDCardAvailableSpace() > Storage.LOW_STORAGE_THRESHOLD_BYTES) {
            setSaveSDCard(true);
            return true;
        }
        return false;
    }

    public static long getAvailableSpace() {
        return isSaveSDCard() ? getSDCardAvailableSpace() : getInternalStorageAvailableSpace();
    }

    public static long getInternalStorageAvailableSpace() {
        return getAvailableSpace(false);
    }

    public static long getSDCardAvailableSpace() {
        return getAvailableSpace(true);
    }

    /**
     * Returns the free bytes on the selected volume, PREPARING while the volume
     * is being checked, UNAVAILABLE if it is missing or not mounted, and
     * UNKNOWN_SIZE if it cannot be queried.
     *
     * @return available space
     */
    private static long getAvailableSpace(boolean isSaveSDCard) {
        StorageVolume volume = getStorageVolume(isSaveSDCard);
        if (volume == null) {
            return UNAVAILABLE;
        }
        // Checked before the mounted test so a volume still being checked reports PREPARING rather
        // than UNAVAILABLE.
        if (Environment.MEDIA_CHECKING.equals(volume.getState())) {
            return PREPARING;
        }
        if (!Environment.MEDIA_MOUNTED.equals(volume.getState())) {
            return UNAVAILABLE;
        }
        long availableSpace;
        File directory = volume.getDirectory();
        try {
            StatFs stat = new StatFs(directory.toString());
            // Both ints are widened before multiplying: 1,000,000 blocks × 4096 bytes =
            // 4,096,000,000 would overflow int.
            availableSpace = (long) stat.getAvailableBlocks()
                    * (long) stat.getBlockSize();
        } catch (Exception e) {
            Log.i(TAG, "Fail to access external storage", e);
            availableSpace = UNKNOWN_SIZE;
        }
        return availableSpace;
    }

    /**
     * The callback runs from the background task, not on the calling thread; with a null callback
     * the space is still computed but the result is discarded.
     */
    public static void checkStorageState(Callback<Long> callback) {
        CameraBGExecutor.instance().postTask(() -> {
            long availableSpace = getAvailableSpace();
            if (callback != null) {
                callback.onCallback(availableSpace);
            }
        });
    }

    private static StorageVolume getStorageVolume(boolean isSaveSDCard) {
        StorageVolume volume = null;
        List<StorageVolume> storageVolumes = mStorageManager.getStorageVolumes();
        // Index 0 is treated as the primary volume and index 1 as the card. A card request with
        // only one volume falls back to index 0, so card queries then report internal storage; an
        // empty list gives null and UNAVAILABLE.
        if (storageVolumes != null && storageVolumes.size() > 0) {
            volume = isSaveSDCard && storageVolumes.size() > 1
                    ? storageVolumes.get(1) : storageVolumes.get(0);
        }
        return volume;
    }

    public static Uri getImageUri(boolean isSaveSDCard) {
        return MediaStore.Images.Media.getContentUri(getVolumeName(isSaveSDCard));
    }

    public static String getCameraBucketId(boolean isSaveSDCard) {
        String path = getDirectory(isSaveSDCard);
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Hashes the lowercased full camera path, e.g. a volume at /storage/emulated/0 hashes
        // "/storage/emulated/0/dcim/camera"; returns null when the volume directory cannot be
        // found.
        return String.valueOf((path + File.separator + RELATIVE_PATH).toLowerCase(Locale.US).hashCode());
    }

    public static Uri getVideoUri(boolean isSaveSDCard) {
        return MediaStore.Video.Media.getContentUri(getVolumeName(isSaveSDCard));
    }

    /**
     * The card name is the second element of the set's iteration order after copying it to a list;
     * without a card request or a second volume the primary volume name is used.
     */
    public static String getVolumeName(boolean isSaveSDCard) {
        if (isSaveSDCard) {
            Set<String> volumeNames = MediaStore.getExternalVolumeNames(mContext);
            if (volumeNames != null && volumeNames.size() > 1) {
                return new ArrayList<>(volumeNames).get(1);
            }
        }
        return MediaStore.VOLUME_EXTERNAL_PRIMARY;
    }

    public static String getDirectory() {
        return getDirectory(isSaveSDCard());
    }

    public static String getDirectory(boolean isSaveSDCard) {
        StorageVolume volume = getStorageVolume(isSaveSDCard);
        File currentVolumePath = volume != null ? volume.getDirectory() : null;
        if (currentVolumePath != null) {
            return currentVolumePath.getAbsolutePath();
        }
        Log.e(TAG, "getDirectory, volume = " + volume + ", path = " + currentVolumePath);
        return null;
    }

    /**
     * Title falls back to a name generated from dateTaken. DATE_TAKEN stays in milliseconds while
     * DATE_ADDED and DATE_MODIFIED are converted to seconds by dividing by 1000.
     */
    private static ContentValues makeContentValue(MediaSaver.MediaInfo mediaInfo) {
        String name = mediaInfo.title != null ? mediaInfo.title : CameraUtil.instance().createJpegName(mediaInfo.dateTaken);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, name);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name + POSTFIX_JPEG);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, mediaInfo.dateTaken);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, mediaInfo.dateTaken / 1000);

        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, MIME_TYPE_JPEG);

        // When either dimension is 0, only the header is decoded to fill them in, and mediaInfo
        // itself is updated. Data that cannot be decoded leaves outWidth and outHeight at -1.
        if ((mediaInfo.width == 0) || (mediaInfo.height == 0)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(mediaInfo.data, 0, mediaInfo.data.length, options);
            mediaInfo.width = options.outWidth;
            mediaInfo.height = options.outHeight;
        }

        values.put(MediaStore.Images.ImageColumns.ORIENTATION, mediaInfo.orientation);
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, RELATIVE_PATH);
        values.put(MediaStore.Images.ImageColumns.WIDTH, mediaInfo.width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, mediaInfo.height);

        // This is the same column as the DATE_MODIFIED put above, and ContentValues keeps the last
        // put, so the stored value is the current time.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        // A temporary image is inserted as pending (1), which keeps it hidden from other apps
        // until the flag is cleared.
        values.put(MediaStore.MediaColumns.IS_PENDING, mediaInfo.temporaryImage ? 1 : 0);

        Location location = mediaInfo.location;
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }
        return values;
    }

    /**
     * Inserts on the volume picked by sSaveSDCard and returns null if the insert throws
     * IllegalArgumentException; the bytes are written afterwards by addImage using this Uri.
     */
    public static Uri makeUri(MediaSaver.MediaInfo mediaInfo) {
        ContentValues values = makeContentValue(mediaInfo);
        Uri storageUri = Storage.getImageUri(isSaveSDCard());
        Uri uri = null;
        try {
            uri = mediaInfo.resolver.insert(storageUri, values);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Could not make uri for storageUri: " + storageUri, e);
        }
        return uri;
    }

    /**
     * Any write failure is printed and not rethrown, so callers get no signal and the row can
     * remain without image data.
     */
    public static void addImage(MediaSaver.MediaInfo mediaInfo) {
        try (OutputStream outputStream = mediaInfo.resolver.openOutputStream(mediaInfo.uri)){
            outputStream.write(mediaInfo.data);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the metadata of an existing row, recomputing IS_PENDING from temporaryImage, then
     * overwrites its bytes. Write exceptions are caught and dropped, and the broadcast is posted
     * either way.
     */
    public static void updateOriginalImage(MediaSaver.MediaInfo mediaInfo) {
        ContentValues values = makeContentValue(mediaInfo);
        mediaInfo.resolver.update(mediaInfo.uri, values, null);

        try (OutputStream outStream = mediaInfo.resolver.openOutputStream(mediaInfo.uri)){
            outStream.write(mediaInfo.data);
            outStream.flush();
        } catch (Exception e) {

        }

        CameraBGExecutor.instance().postTask(() -> {
            CameraUtil.broadcastNewPicture(SHCameraApp.getAppContext(), mediaInfo.uri);
        });
    }

    /**
     * Builds the same columns as makeContentValue but always sets IS_PENDING to 0 and uses a
     * per-burst folder, e.g. folderName "B1" gives "DCIM/Camera/Burstshoot/B1". The insert is not
     * wrapped, so an IllegalArgumentException from it reaches the caller.
     */
    public static Uri addBurstImage(MediaSaver.MediaInfo mediaInfo) {
        String fileName = mediaInfo.title != null ? mediaInfo.title : CameraUtil.instance().createJpegName(mediaInfo.dateTaken);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName + POSTFIX_JPEG);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, mediaInfo.dateTaken);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, mediaInfo.dateTaken / 1000);

        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, MIME_TYPE_JPEG);

        if ((mediaInfo.width == 0) || (mediaInfo.height == 0)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(mediaInfo.data, 0, mediaInfo.data.length, options);
            mediaInfo.width = options.outWidth;
            mediaInfo.height = options.outHeight;
        }

        values.put(MediaStore.Images.ImageColumns.ORIENTATION, mediaInfo.orientation);
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, RELATIVE_BURST_PATH + File.separator + mediaInfo.folderName);
        values.put(MediaStore.Images.ImageColumns.WIDTH, mediaInfo.width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, mediaInfo.height);

        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);

        Location location = mediaInfo.location;
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }

        Uri uri = mediaInfo.resolver.insert(getImageUri(isSaveSDCard()), values);

        try (OutputStream outStream = mediaInfo.resolver.openOutputStream(uri)){
            outStream.write(mediaInfo.data);
            outStream.flush();
        } catch (Exception e) {

        }

        // Posted to the executor so the caller does not wait on the broadcast.
        CameraBGExecutor.instance().postTask(() -> {
            CameraUtil.broadcastNewPicture(SHCameraApp.getAppContext(), uri);
        });

        return uri;
    }

    /**
     * Only MPEG_4 maps to MP4; every other value, including unknown ints, yields 3GPP.
     */
    public static String convertOutputFormatToMimeType(int outputFileFormat) {
        if (outputFileFormat == MediaRecorder.OutputFormat.MPEG_4) {
            return MIME_TYPE_MP4;
        }
        return MIME_TYPE_3GPP;
    }

    /**
     * Mirrors the MIME mapping: MPEG_4 gives ".mp4" and anything else ".3gp".
     */
    public static String convertOutputFormatToFileExt(int outputFileFormat) {
        if (outputFileFormat == MediaRecorder.OutputFormat.MPEG_4) {
            return POSTFIX_MP4;
        }
        return POSTFIX_3GP;
    }
}
