/*
 * Loads a movie poster bitmap on a background thread. It first looks in file storage under the
 * cache key, and only on a miss downloads from the URL and saves a successful download back to
 * storage. The result, or null when both sources fail, goes to the callback on the main thread
 * along with the image view and progress bar the task was built with, so the right page gets
 * updated.
 */
package com.eldanor.sidebar.movies;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.eldanor.sidebar.util.BitmapLoader;
import com.eldanor.sidebar.util.ImageUtils;

public class PosterLoadTask extends AsyncTask<Void, Void, Bitmap> {

    Context context;

    String url;
    ImageView imageView;
    ProgressBar progressBar;
    String cacheKey;

    PosterLoadedCallback callback;

    public PosterLoadTask(PosterLoadedCallback callback, String posterUrl,
                          ProgressBar progressBar, ImageView imageView, String cacheKey) {
        this.callback = callback;
        this.url = posterUrl;
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.cacheKey = cacheKey;

        // The context is taken from the image view so the file storage helpers can be used without
        // a separate context argument.
        this.context = imageView.getContext();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return loadPoster();
    }

    @Override
    protected void onPostExecute(Bitmap poster) {
        deliverPoster(poster);
    }

    /**
     * First try loading poster from file. Afterwards load from Poster Url.
     *
     * @return Loaded Poster or null
     */
    protected Bitmap loadPoster() {
        // first check file cache
        Bitmap poster = ImageUtils.loadMoviePoster(this.cacheKey, this.context);

        // The download is attempted only when the file lookup returned nothing.
        if (poster == null) {
            poster = BitmapLoader.loadBitmap(url);

            // Only successful downloads are written to storage, so a failure is retried the next
            // time the poster is needed.
            if (poster != null) {
                // cache poster on storage
                ImageUtils.saveMoviePoster(poster, this.cacheKey, this.context);
            }
        }

        return poster;
    }

    protected void deliverPoster(Bitmap poster) {
        // The views are passed back unchanged so the callback can update exactly the page that
        // requested the poster.
        callback.onPosterLoaded(poster, cacheKey, imageView, progressBar);
    }

}
