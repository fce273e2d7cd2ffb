/*
 * Network helpers: one reports whether a connection is up, and the other is a blocking download
 * that turns an image URL into a Bitmap, logging and returning null on I/O failure.
 */
package com.eldanor.sidebar.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoader {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, which counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Downloads and decodes the image at the url.
     *
     * @return the bitmap or null if it could not be loaded
     */
    public static Bitmap loadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            // A malformed url throws MalformedURLException, which is an IOException, so it also
            // ends in null.
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream input = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, so null can also mean a
                // reachable response that is not an image.
                return BitmapFactory.decodeStream(input);
            } finally {
                // The stream is closed here, before the outer finally disconnects the connection.
                input.close();
            }
        } catch (IOException e) {
            Log.e("BitmapLoader", "could not load " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
