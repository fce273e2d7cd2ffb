/*
 * Static helpers for photos and posters, with no state between calls. One rotates a decoded photo
 * by its EXIF orientation. Two load a photo from a content URI, falling back to a contact's stored
 * photo. Two read and write JPEG posters in a movieposter folder under the app cache directory.
 * One builds a string key for an app within a group. Several of them return null on failure
 * instead of throwing.
 */
package com.eldanor.sidebar.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * Returns null both for a null bitmap and when the file's EXIF data cannot be read, even if
     * the bitmap itself was valid.
     */
    public static Bitmap fixOrientation(Bitmap bitmap, String mCurrentPhotoPath){
        if (bitmap == null) {
            return null;
        }
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(mCurrentPhotoPath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // A missing tag reads as ORIENTATION_NORMAL, so files without EXIF orientation come back
        // unrotated.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotate = 0;

        switch (orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;

            // Mirrored and transposed orientations also land here and get no rotation.
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                rotate = 0;
                break;
        }

        // A 4000x3000 photo tagged ROTATE_90 becomes a 3000x4000 bitmap; with rotate 0 the
        // passed-in instance is returned unchanged.
        if (rotate != 0) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // Setting pre rotate
            Matrix mtx = new Matrix();
            mtx.preRotate(rotate);

            // Rotating Bitmap & convert to ARGB_8888
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
            // The copy is mutable and ARGB_8888 whatever the source config was.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return bitmap;
    }

    /**
     * An empty or null photoId returns null at once, without trying the contact photo; otherwise a
     * failed or null URI load falls back to the contact's own photo.
     */
    public static Bitmap loadBitmapOrContactPhoto(String photoId, long contactId, Context context) {
        Bitmap bitmapFromUri = null;
        if (!TextUtils.isEmpty(photoId)) {
            try {
                bitmapFromUri = loadBitmapFromUri(photoId, context);
            } catch (Exception e) {
                // fall back to the contact photo below
            }
            if (bitmapFromUri == null) {
                bitmapFromUri = loadContactPhoto(context.getContentResolver(), contactId);
            }
        }
        return bitmapFromUri;
    }

    public static Bitmap loadBitmapFromUri(String photoId, Context context) {
        Bitmap bitmapFromUri = null;
        AssetFileDescriptor afd = null;
        try {
            // photoId is read as a URI string and opened read-only through the content resolver.
            Uri uri = Uri.parse(photoId);
            afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = afd.getFileDescriptor();
            if (fileDescriptor != null) {
                // Null options and padding decode at full size; data that is not an image yields
                // null.
                bitmapFromUri = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
            }
        } catch (FileNotFoundException e1) {

        } finally {
            if (afd != null) {
                try {
                    // Closed in finally so the descriptor is released whether decoding worked or
                    // not; the decoded bitmap no longer needs it.
                    afd.close();
                } catch (IOException e) {

                }
            }
        }
        return bitmapFromUri;
    }

    public static Bitmap loadContactPhoto(ContentResolver cr, long contactId) {
        // Opens the contacts provider's photo for this contact id; a null stream means the contact
        // has no photo.
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        if (input == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        try {
            input.close();
        } catch (IOException e) {
            Log.e("=> ImageUtils", "Could not close Contact Photo Input Stream");
        }
        return bitmap;
    }

    public static Bitmap loadMoviePoster(String fileId, Context context) {
        // Reads from cacheDir/movieposter, the folder saveMoviePoster writes to, with fileId as
        // the file name; a missing file decodes to null.
        String dirName = context.getCacheDir() + File.separator + "movieposter";
        String path = new File(dirName, fileId).getAbsolutePath();

        return BitmapFactory.decodeFile(path);
    }

    public static void saveMoviePoster(Bitmap bitmap, String path, Context context) {
        File dir = new File(context.getCacheDir() + File.separator + "movieposter");
        if (!dir.exists()) {
            // Created on first use so the FileOutputStream below can open the file.
            dir.mkdirs();
        }
        File file = new File(dir, path);
        try {
            OutputStream outputStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting; any failure is only logged, so callers get
            // no signal that nothing was written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            Log.e("ImageUtils", "Error writing bitmap", e);
        }
    }

    public static String makeKey(AppEntry appEntry, AppGroup appGroup) {
        // Joins group id and package name with a hyphen: group 7 and package "a.b" give "7-a.b".
        return appGroup.getId() + "-" + appEntry.getPackageName();
    }
}
