package eco.shift.camera.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the device's media storage: the system MediaStore provider (images and videos in
 * one table, files under the volume's relative paths, a name taken in its folder numbered, pending
 * rows hidden from queries, a published row's size and playing time read from its file,
 * thumbnails served from the file itself) and the external volumes it lives on: the primary one,
 * with free space, and a removable SD card when a test mounts one; each volume keeps its files in
 * its own directory.
 */
public class FakeMediaStore extends ContentProvider {
    private static final long FREE_BYTES = 8L << 30;
    /** MediaStore volume name to the directory of that volume. */
    private static final Map<String, File> sVolumeDirs = new HashMap<>();
    private SQLiteDatabase mDb;

    /**
     * Mounts the primary volume and registers the provider for the "media" authority.
     */
    public static void install(Context context) {
        sVolumeDirs.clear();
        mount(context, new StorageVolumeBuilder("primary", new File(context.getCacheDir(),
                "storage"), "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Mounts a removable SD card with free space after the primary volume; returns its directory.
     */
    public static File mountSdCard(Context context) {
        String uuid = "1A2B-3C4D";
        StorageVolume volume = new StorageVolumeBuilder("public:179,1",
                new File(context.getCacheDir(), uuid), "SD card", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).setFsUuid(uuid)
                .build();
        mount(context, volume);
        return volume.getDirectory();
    }

    private static void mount(Context context, StorageVolume volume) {
        File dir = volume.getDirectory();
        dir.mkdirs();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(volume);
        int blocks = (int) (FREE_BYTES / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
        sVolumeDirs.put(volume.getMediaStoreVolumeName(), dir);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // Columns beyond these are added as the app first writes them.
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " media_type INTEGER, volume_name TEXT, _data TEXT, title TEXT,"
                + " _display_name TEXT, mime_type TEXT, relative_path TEXT, datetaken INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, orientation INTEGER DEFAULT 0,"
                + " width INTEGER, height INTEGER, _size INTEGER, duration INTEGER,"
                + " is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0)");
        return true;
    }

    private void addColumns(ContentValues values) {
        for (String key : values.keySet()) {
            // A cached "SELECT *" keeps the columns it was compiled with; the pragma's rows are
            // read afresh each time.
            try (Cursor c = mDb.rawQuery("SELECT 1 FROM pragma_table_info('files') WHERE name=?",
                    new String[]{key})) {
                if (!c.moveToFirst()) {
                    mDb.execSQL("ALTER TABLE files ADD COLUMN " + key);
                }
            }
        }
    }

    /**
     * content://media/VOLUME/(images|video)/media[/ID]; volume "external" means every volume.
     */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        StringBuilder where = new StringBuilder("is_pending=0 AND media_type=")
                .append("video".equals(path.get(1)) ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        if (!MediaStore.VOLUME_EXTERNAL.equals(path.get(0))) {
            where.append(" AND volume_name='").append(path.get(0)).append('\'');
        }
        if (path.size() > 3) {
            where.append(" AND _id=").append(Long.parseLong(path.get(3)));
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(')');
        }
        return where.toString();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        ContentValues row = new ContentValues(values);
        row.put("media_type", "video".equals(path.get(1))
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        row.put("volume_name", path.get(0));
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        // "external" stores on the primary volume, as the system provider does.
        File volumeDir = sVolumeDirs.get(MediaStore.VOLUME_EXTERNAL.equals(path.get(0))
                ? MediaStore.VOLUME_EXTERNAL_PRIMARY : path.get(0));
        if (volumeDir == null) {
            throw new IllegalArgumentException("Volume " + path.get(0) + " is not mounted");
        }
        File dir = new File(volumeDir, relativePath != null ? relativePath : "");
        dir.mkdirs();
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        name = name != null ? name : "media";
        // A name already taken in the folder gets " (1)", " (2)", ... before its extension, as
        // the system provider gives it: two photos of the same second keep their own files.
        int dot = name.lastIndexOf('.') >= 0 ? name.lastIndexOf('.') : name.length();
        String unique = name;
        for (int i = 1; DatabaseUtils.queryNumEntries(mDb, "files", "_data = ?",
                new String[]{new File(dir, unique).getPath()}) > 0; i++) {
            unique = name.substring(0, dot) + " (" + i + ")" + name.substring(dot);
        }
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, unique);
        row.put("_data", new File(dir, unique).getPath());
        addColumns(row);
        return ContentUris.withAppendedId(uri, mDb.insert("files", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query("files", projection, where(uri, selection), selectionArgs, null, null,
                sortOrder);
    }

    /**
     * Pending rows are reachable here: their owner finishes them by id. Publishing a row
     * (IS_PENDING 0) scans its file: its size, and a video's playing time, come from the file.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        if (Integer.valueOf(0).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))) {
            File file = new File(column(uri, "_data"));
            row.put(MediaStore.MediaColumns.SIZE, file.length());
            if ("3".equals(column(uri, "media_type"))) {
                try {
                    row.put(MediaStore.MediaColumns.DURATION,
                            Mp4Writer.read(Files.readAllBytes(file.toPath()))[2]);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        addColumns(row);
        return mDb.update("files", row, "_id=" + ContentUris.parseId(uri), null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("files", "_id=" + ContentUris.parseId(uri), null);
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, "mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = column(uri, "_data");
        if (data == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }

    private String column(Uri uri, String column) {
        try (Cursor c = mDb.query("files", new String[]{column},
                "_id=" + ContentUris.parseId(uri), null, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
