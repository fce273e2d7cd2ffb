/*
 * Receives a loaded poster, possibly null, with its cache key and target views.
 */
package com.eldanor.sidebar.movies;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

public interface PosterLoadedCallback {

    void onPosterLoaded(Bitmap poster, String cacheKey, ImageView imageView, ProgressBar progressBar);

}
