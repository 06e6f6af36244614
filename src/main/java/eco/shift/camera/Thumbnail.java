/*
 * Builds small preview bitmaps for photos and videos found through MediaStore, and holds a content
 * uri together with its bitmap. getThumbnailFromContentResolver either looks up a given uri with
 * queryMedia or picks the newest image or video through getLastMediaFromContentResolver. That
 * lookup runs one-row queries in queryLastMedia, sorted by date taken. The chosen Media row is
 * then sized by getThumbnailSize and loaded with ContentResolver.loadThumbnail. Separate helpers
 * decode raw JPEG bytes with subsampling and EXIF rotation, grab and shrink a video frame, and
 * mask a bitmap into a circle. Most failures are logged and returned as null rather than thrown.
 */
package eco.shift.camera;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Size;

import eco.shift.camera.app.SHCameraApp;
import eco.shift.camera.debug.Log;
import eco.shift.camera.util.CameraUtil;
import eco.shift.camera.util.DimensUtil;
import eco.shift.camera.util.ExifUtil;

/**
 * Pairs a content uri with its preview bitmap; instances come from the createThumbnail factories
 * or from the no-argument constructor followed by the setters.
 */
public class Thumbnail {

    public static final String TAG = "Thumbnail";

    private Uri mUri;
    private Bitmap mBitmap;

    public Thumbnail() { }

    private Thumbnail(Uri uri, Bitmap bitmap) {
        mUri = uri;
        mBitmap = bitmap;
    }

    public void setUri(Uri uri) {
        this.mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * A Thumbnail from the no-argument constructor starts invalid and becomes valid only after
     * both setUri and setBitmap have been given non-null values.
     */
    public boolean isValid() {
        return mBitmap != null && mUri != null;
    }

    /**
     * Every factory funnels through here or returns null itself, so callers must null-check the
     * result; a null uri is accepted but leaves isValid false.
     */
    public static Thumbnail createThumbnail(Uri uri, Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "Failed to create thumbnail from null bitmap");
            return null;
        }

        return new Thumbnail(uri, bitmap);
    }

    /**
     * Only "image/jpeg" and "video/mp4" rows get a bitmap; any other mime type, a missing or
     * trashed row, or an exception leaves bitmap null, so the final call returns null.
     */
    public static Thumbnail createThumbnail(ContentResolver resolver, Uri uri) {
        Bitmap bitmap = null;
        try{
            Media media = queryMedia(resolver, uri);
            if (media != null) {
                if("image/jpeg".equals(media.mimeType)) {
                    bitmap = resolver.loadThumbnail(uri, getThumbnailSize(media), null);
                } else if("video/mp4".equals(media.mimeType)) {
                    bitmap = createVideoThumbnailBitmap(SHCameraApp.getAppContext(), uri, DimensUtil.getThumbnailViewWidth());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to create thumbnail", e);
        }
        return createThumbnail(uri, bitmap);
    }

    /**
     * Unlike the uri overload, this asks loadThumbnail whatever the mime type, and it also
     * requires CameraUtil.isUriValid to accept the uri before returning a thumbnail.
     */
    public static Thumbnail createThumbnail(ContentResolver resolver, Media media) {
        Bitmap bitmap = null;
        try{
            bitmap = resolver.loadThumbnail(media.uri, getThumbnailSize(media), null);
        } catch (Exception e) {
            Log.e(TAG, "createThumbnail, e = ", e);
        }
        if (CameraUtil.isUriValid(media.uri, resolver) && bitmap != null) {
            return createThumbnail(media.uri, bitmap);
        }
        return null;
    }

    /**
     * Decodes in two passes: the first reads only the header dimensions, and the second decodes
     * pixels with a sample size chosen from them.
     */
    public static Bitmap createThumbBitmap(byte[] data) {
        if (data == null || data.length <= 0) {
            Log.e(TAG, "createThumbBitmap, data is null.");
            return null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // BitmapFactory reports -1 dimensions when the header cannot be parsed, so such data
            // is rejected before any pixel memory is allocated.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                Log.e(TAG, "createThumbBitmap, decode error.");
                return null;
            }
            // Orientation 0 is passed because rotation is applied afterwards from EXIF, so the
            // target size stays in the raw, unrotated pixel layout.
            Size thumbnailSize = getThumbnailSize(
                    options.outWidth, options.outHeight, 0 /* orientation */);
            // computeSampleSize is given the thumbnail's pixel count, width times height from
            // getThumbnailSize.
            options.inSampleSize = CameraUtil.computeSampleSize(options, -1,
                    thumbnailSize.getWidth() * thumbnailSize.getHeight());
            // Without resetting this flag the second decode would again return only bounds and no
            // bitmap.
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // Calculate expect orientation value.
            int orientation = ExifUtil.getOrientation(data);
            // The rotated copy takes the bounds of the transformed image, so a 400x300 decode
            // rotated by 90 comes back as 300x400; orientation 0 returns the decoded bitmap
            // unchanged.
            if (orientation != 0) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Matrix m = new Matrix();
                m.setRotate(orientation, width / 2, height / 2);
                return Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);
            } else {
                return bitmap;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to create bitmap for thumbnail", e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "Thumbnail{" +
                "mUri=" + mUri +
                ", mBitmap=" + (mBitmap != null ? mBitmap.getWidth() + "x" + mBitmap.getHeight() : mBitmap) +
                '}';
    }

    /**
     * A negative time lets MediaMetadataRetriever return any frame it considers representative;
     * try-with-resources closes the retriever even when setDataSource throws.
     */
    public static Bitmap createVideoThumbnailBitmap(Context context, Uri uri, int desiredWidth) {
        Bitmap result = null;
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(context, uri);
            result = retriever.getFrameAtTime(-1);
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve bitmap", e);
        }

        // Return early if the frame retrieval was unsuccessful.
        if (result == null) {
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        // Only shrinks, never enlarges, keeping the aspect ratio: a 1920x1080 frame with
        // desiredWidth 200 gives scale 0.1042 and a 200x113 bitmap, while a 160-wide frame is
        // returned as is.
        if (width > desiredWidth) {
            float scale = desiredWidth / (float) width;
            result = Bitmap.createScaledBitmap(result,
                    Math.round(width * scale), Math.round(height * scale), true);
        }
        return result;
    }

    /**
     * Returns whichever of the newest image and newest video has the larger dateTaken; a tie goes
     * to the image, and null comes back only when both queries find nothing.
     */
    public static Media getLastMediaFromContentResolver(ContentResolver resolver) {
        Media media;
        Media imageMedia = getLastImageThumbnail(resolver);
        Media videoMedia = getLastVideoThumbnail(resolver);
        if ((imageMedia != null) || (videoMedia != null)) {
            if (imageMedia == null) {
                media = videoMedia;
            } else if (videoMedia == null) {
                media = imageMedia;
            } else {
                if (imageMedia.dateTaken >= videoMedia.dateTaken) {
                    media = imageMedia;
                } else {
                    media = videoMedia;
                }
            }
        } else {
            return null;
        }

        return media;
    }

    /**
     * A null sourceUri means "newest captured media"; otherwise only that uri is looked up, and
     * either way the row goes through the Media overload of createThumbnail.
     */
    public static Thumbnail getThumbnailFromContentResolver(ContentResolver resolver, Uri sourceUri) {
        Media media;
        if (sourceUri == null) {
            media = getLastMediaFromContentResolver(resolver);
        } else {
            media = queryMedia(resolver, sourceUri);
        }
        if (media == null) {
            Log.e(TAG, "getLastThumbnailFromContentResolver, lastMedia is null.");
            return null;
        }
        Log.d(TAG,"media = " + media.toString());

        return createThumbnail(resolver, media);
    }

    public static Size getThumbnailSize(Media media) {
        return getThumbnailSize(media.width, media.height, media.orientation);
    }

    /**
     * Divides both sides by one integer ratio so the shorter side lands at or just above the view
     * width. For 4000x3000 with view width 200, ratio is min(20, 15) = 15, giving 266x200. A
     * 150x100 source gives ratio 0, raised to 1, so it stays 150x100. Unknown sizes of zero or
     * less fall back to a view-width square.
     */
    public static Size getThumbnailSize(int width, int height, int orientation) {
        int ratio = 1;
        int desireThumbWidth = DimensUtil.getThumbnailViewWidth();

        if (width > 0 && height > 0) {
            // Keep the ratio at least 1 for sources smaller than the thumbnail view.
            ratio = Math.max(1, Math.min(
                    width / desireThumbWidth,
                    height / desireThumbWidth));
            width = width / ratio;
            height = height / ratio;
        } else {
            width = desireThumbWidth;
            height = desireThumbWidth;
        }

        // Rotations of 90 or 270 swap the sides so the size matches the displayed orientation;
        // other values, including 180, keep them.
        if ( orientation == 90 || orientation == 270 )
            return new Size(height, width);
        else
            return new Size(width, height);
    }

    /**
     * The query made when Storage reports an SD card wins only when its dateTaken is strictly
     * newer; a tie or a null result keeps the first query's row.
     */
    private static Media getLastImageThumbnail(ContentResolver resolver) {
        Media lastPhotoMedia = getLastImageThumbnail(resolver, false);
        if (Storage.isSDCardAvailable()) {
            Media lastSDCardPhotoMedia = getLastImageThumbnail(resolver, true);
            if (lastSDCardPhotoMedia != null &&
                    (lastPhotoMedia == null || lastSDCardPhotoMedia.dateTaken > lastPhotoMedia.dateTaken)) {
                return lastSDCardPhotoMedia;
            }
        }
        return lastPhotoMedia;
    }

    /**
     * Matches rows whose RELATIVE_PATH starts with Storage.RELATIVE_PATH, newest dateTaken first
     * with the higher id breaking ties. The projection order must stay id, orientation, date
     * taken, width, height, mime type, because queryLastMedia reads those columns by index.
     */
    private static Media getLastImageThumbnail(ContentResolver resolver, boolean isSdCard) {
        return queryLastMedia(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                 MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?" + " AND " + MediaStore.Images.ImageColumns._ID + " > ?",
                new String[]{Storage.RELATIVE_PATH + "%", Long.toString(-1)},
                new String[]{
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.ORIENTATION,
                        MediaStore.Images.ImageColumns.DATE_TAKEN,
                        MediaStore.Images.ImageColumns.WIDTH,
                        MediaStore.Images.ImageColumns.HEIGHT,
                        MediaStore.Images.ImageColumns.MIME_TYPE},
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC,"
                        + MediaStore.Images.ImageColumns._ID + " DESC");
    }

    /**
     * Same selection rule as for images: the SD card result replaces the first one only when it is
     * strictly newer.
     */
    private static Media getLastVideoThumbnail(ContentResolver resolver) {
        Media lastVideoMedia = getLastVideoThumbnail(resolver, false);
        if (Storage.isSDCardAvailable()) {
            Media lastSdCardVideoMedia = getLastVideoThumbnail(resolver, true);
            if (lastSdCardVideoMedia != null &&
                    (lastVideoMedia == null || lastSdCardVideoMedia.dateTaken > lastVideoMedia.dateTaken)) {
                return lastSdCardVideoMedia;
            }
        }
        return lastVideoMedia;
    }

    /**
     * The projection order here must match the column indices read in queryLastMedia, exactly as
     * for images.
     */
    private static Media getLastVideoThumbnail(ContentResolver resolver, boolean isSdCard) {
        return queryLastMedia(resolver,MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                 MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?" + " AND " + MediaStore.Video.VideoColumns._ID + " > ?" ,
                new String[]{Storage.RELATIVE_PATH + "%", Long.toString(-1)},
                new String[]{
                        MediaStore.Video.VideoColumns._ID,
                        MediaStore.Video.VideoColumns.ORIENTATION,
                        MediaStore.Video.VideoColumns.DATE_TAKEN,
                        MediaStore.Video.VideoColumns.WIDTH,
                        MediaStore.Video.VideoColumns.HEIGHT,
                        MediaStore.Video.VideoColumns.MIME_TYPE},
                MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC,"
                        + MediaStore.Video.VideoColumns._ID + " DESC");
    }

    /**
     * Reads at most the first row at uri, skipping trashed items through IS_TRASHED=0. A null
     * cursor, no row or any exception yields null. The returned Media keeps the uri as given, and
     * the cursor indices depend on the projection order above.
     */
    public static Media queryMedia(ContentResolver resolver, Uri uri) {

        String[] projection = new String[] {
                MediaStore.MediaColumns._ID,MediaStore.MediaColumns.ORIENTATION,MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.MIME_TYPE};

        try (Cursor cursor = resolver.query(uri, projection,
                "(" + MediaStore.MediaColumns.IS_TRASHED + "=0)", null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new Media(cursor.getLong(0), cursor.getInt(1), cursor.getLong(2), uri,
                        cursor.getInt(3), cursor.getInt(4), cursor.getString(5));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to query media", e);
        }
        return null;
    }

    /**
     * The row limit of one is passed through Bundle query arguments alongside selection and sort
     * order, and the result's uri is rebuilt by appending the row id to the collection uri.
     */
    private static Media queryLastMedia(ContentResolver resolver, Uri collection, String selection,
                                        String[] selectionArgs, String[] projection, String sortOrder) {
        Bundle queryArgs = new Bundle();
        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
        try (Cursor cursor = resolver.query(collection, projection, queryArgs, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                return new Media(id, cursor.getInt(1), cursor.getLong(2),
                        ContentUris.withAppendedId(collection, id), cursor.getInt(3), cursor.getInt(4),
                        cursor.getString(5));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to query last media", e);
        }
        return null;
    }

    /**
     * Snapshot of one MediaStore row: dateTaken orders candidates, width, height and orientation
     * size the thumbnail, and mimeType chooses the image or video path.
     */
    public static class Media {

        public final long id;
        public final int orientation;
        public final long dateTaken;
        public final Uri uri;
        public final int width;
        public final int height;
        public String mimeType;

        public Media(long id, int orientation, long dateTaken, Uri uri, int width, int height, String mimeType) {
            this.id = id;
            this.orientation = orientation;
            this.dateTaken = dateTaken;
            this.uri = uri;
            this.width = width;
            this.height = height;
            this.mimeType = mimeType;
        }

        @Override
        public String toString() {
            return "Media{" +
                    "id=" + id +
                    ", orientation=" + orientation +
                    ", dateTaken=" + dateTaken +
                    ", uri=" + uri +
                    ", width=" + width +
                    ", height=" + height +
                    ", mimeType='" + mimeType + '\'' +
                    '}';
        }
    }

    /**
     * Crops the centre square of source, draws an opaque circle, then paints the square over it
     * with SRC_IN so pixels survive only inside the circle. For a 400x300 source, startX is 50 and
     * the crop is 300x300.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap source, int viewWidth, int viewHeight) {
        long startTime = System.currentTimeMillis();

        if (source == null)    return null;

        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap squareBitmap = source;
        if (width > height) {
            int startX = (width - height) / 2;
            squareBitmap = Bitmap.createBitmap(source, startX, 0, height, height);
        } else if (width < height) {
            int startY = (height - width) / 2;
            squareBitmap = Bitmap.createBitmap(source, 0, startY, width, width);
        }

        int squareWidth = squareBitmap.getWidth();
        int squareHeight = squareBitmap.getHeight();
        int halfSquare = squareWidth/2;
        Bitmap output = Bitmap.createBitmap(squareWidth, squareHeight,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, squareWidth, squareHeight);
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clearing to fully transparent keeps everything outside the circle transparent; the
        // circle's colour does not appear in the output, since SRC_IN uses only its alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, halfSquare, halfSquare, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(squareBitmap, rect, rect, paint);
        // The circular square is stretched to viewWidth by viewHeight, so unequal view sides turn
        // it into an ellipse.
        return Bitmap.createScaledBitmap(output, viewWidth, viewHeight, true);
    }
}
