// Stand-in for the device's media provider (com.android.providers.media.MediaProvider, authority
// MediaStore.AUTHORITY), which Robolectric does not have. It holds the device's images and videos in an
// in-memory SQLite database and answers queries of content://media/external/file, .../images/media and
// .../video/media (and /ID) with the caller's projection, selection, arguments and sort order. Each image is a
// small PNG of one colour that it writes under DCIM at run time; the thumbnail of an image or video (what
// MediaStore's Thumbnails.getThumbnail opens) is such a PNG under DCIM/.thumbnails.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, media_type INTEGER,"
                + " mime_type TEXT, title TEXT)");
        return true;
    }

    /** Adds an image or video added at the given time (seconds), with its thumbnail of one colour; returns its id. */
    public long addMedia(boolean video, long dateAdded, int color, String title) {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, new File(dcim, title + (video ? ".mp4" : ".png")).getPath());
        values.put(MediaStore.Files.FileColumns.DATE_ADDED, dateAdded);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, video
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, video ? "video/mp4" : "image/png");
        values.put(MediaStore.Files.FileColumns.TITLE, title);
        long id = db.insert("files", null, values);
        writePng(thumbnail(id), color);
        if (!video) writePng(new File(values.getAsString(MediaStore.Files.FileColumns.DATA)), color);
        return id;
    }

    private static File thumbnail(long id) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ".thumbnails/" + id + ".png");
    }

    private static void writePng(File file, int color) {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, args);
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    /** The rows a URI names: external/file, external/images/media or external/video/media, each with an optional /ID. */
    private static String where(Uri uri, List<String> args) {
        List<String> segments = uri.getPathSegments();
        int size = segments.size();
        String where;
        if (size >= 2 && size <= 3 && segments.get(1).equals("file")) {
            where = null;
        } else if (size >= 3 && size <= 4 && segments.get(2).equals("media")
                && (segments.get(1).equals("images") || segments.get(1).equals("video"))) {
            where = "media_type = ?";
            args.add(String.valueOf(segments.get(1).equals("images")
                    ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        } else {
            // Audio, downloads and the other tables of the real media provider are not known here
            // and end in this exception.
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (size == 4 || size == 3 && segments.get(1).equals("file")) {
            where = where == null ? "_id = ?" : where + " AND _id = ?";
            args.add(uri.getLastPathSegment());
        }
        return where;
    }

    /** The thumbnail of an image or video, as ContentResolver.loadThumbnail asks for it ("image/*"). */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // The MIME filter and the options are not read, so every call gets the same 96-pixel
        // thumbnail, while the real provider makes one near the size the options ask for.
        List<String> args = new ArrayList<>();
        try (Cursor cursor = db.query("files", new String[]{"_id"}, where(uri, args), args.toArray(new String[0]),
                null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail(cursor.getLong(0)),
                    ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the real media provider returns the MIME type of the table or
        // the item.
        return null;
    }

    /**
     * Inserts, updates and deletes all throw in this stub, while the real media provider carries
     * them out.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
