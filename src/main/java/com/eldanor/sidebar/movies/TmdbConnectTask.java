package com.eldanor.sidebar.movies;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.util.Utils;

import info.movito.themoviedbapi.TmdbApi;

/**
 * Login to TheMovieDb and get an api reference
 */
public class TmdbConnectTask extends AsyncTask<Void, Void, TmdbApi> {

    /**
     * Stored encoded; connectToApi decodes it with Utils.xorWithDefaultKey before building the
     * client.
     */
    private static String encryptedApiKey = "5g5;13157f4:1`:;ge`" +
            "g4g;e`65f:ee`";

    ApiReadyCallback callback;

    String posterSize;

    Context context;

    public TmdbConnectTask(Context context, ApiReadyCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected TmdbApi doInBackground(Void... params) {
        return connectToApi();
    }

    @Override
    protected void onPostExecute(TmdbApi api) {
        deliverApi(api);
    }

    protected TmdbApi connectToApi() {
        TmdbApi tmdbApi = null;
        // Any exception, including one from choosing the poster size, is only logged; a client
        // built before the failure is still delivered, possibly with a null posterSize.
        try {

            // decrypt the api key
            String apiKey = Utils.xorWithDefaultKey(encryptedApiKey);

            // Build TmdbApi client
            tmdbApi = new TmdbApi(apiKey);

            // Choose a poster resolution for the current appWidget dimensions, not to load
            // larger images than displayed
            this.posterSize = choosePosterSize(tmdbApi);

        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "failed to connect to database");
        }

        return tmdbApi;
    }

    protected void deliverApi(TmdbApi api) {
        callback.onApiReady(api, posterSize);
    }

    /**
     * Choose a poster size that doesn't waste bytes
     * <p>
     * Takes the last listed poster size whose width does not exceed the appWidget poster width.
     * A size without a width falls back to the second listed poster size if none was chosen yet.
     *
     * @param api Connector to database
     * @return Poster size corresponding to current appWidget width
     */
    private String choosePosterSize(TmdbApi api) {
        // Stays null if no listed size qualifies, and the caller then gets a null posterSize.
        String current = null;

        // adjust the size to density
        int posterWidth = context.getResources().getDimensionPixelSize(R.dimen.widget_movie_poster_width);

        // Example: sizes w92, w154, w185 and original with a 170 px width give w154, since w185 is
        // too wide and original has no width, so the earlier choice stays.
        for (String size : api.getConfiguration().getPosterSizes()) {
            // can't compare String with int
            int offset = size.indexOf("w");
            if(offset > -1) {
                try {
                    // The text after the first 'w' must parse as an int; otherwise the size string
                    // is kept as listed.
                    if(Integer.valueOf(size.substring(offset+1)) > posterWidth) {
                        // too wide, keep the size chosen so far
                        size = current;
                    }
                } catch (NumberFormatException nfe) {
                }
            } else if(TextUtils.isEmpty(current)) {
                // Needs at least two listed sizes; fewer throws, and the error ends up in
                // connectToApi's catch.
                size = api.getConfiguration().getPosterSizes().get(1);
            } else {
                size = current;
            }
            if(encryptedApiKey == null && size != null) {
                size = size.trim();
            }
            current = size;
        }

        return current;
    }

}
