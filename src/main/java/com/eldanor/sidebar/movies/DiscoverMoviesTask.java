/*
 * Fetches one page of movies released within the last twelve months from the movie database,
 * sorted by descending popularity and titled in the app locale's language. The work runs on a
 * background thread, and the list is then handed to the MoviesCallback on the main thread. The
 * client is passed as the first argument to execute. If a MovieDbException occurs, it is logged
 * and the callback receives null instead of a list.
 */
package com.eldanor.sidebar.movies;

import android.os.AsyncTask;
import android.util.Log;

import info.movito.themoviedbapi.TmdbApi;
import info.movito.themoviedbapi.model.Discover;
import info.movito.themoviedbapi.model.MovieDb;
import info.movito.themoviedbapi.model.config.TmdbConfiguration;
import info.movito.themoviedbapi.tools.MovieDbException;

import java.util.List;

import com.eldanor.sidebar.util.Utils;
import org.joda.time.DateTime;

public class DiscoverMoviesTask extends AsyncTask<TmdbApi, Void, List<MovieDb>> {

    MoviesCallback listener;
    /**
     * The result page to request, passed straight through to the Discover query.
     */
    int page;

    TmdbConfiguration configuration;

    public DiscoverMoviesTask(MoviesCallback listener, int page) {
        this.listener = listener;
        this.page = page;
    }

    /**
     * Loads movies from the Movie Database api, sorted by popularity
     */
    @Override
    protected List<MovieDb> doInBackground(TmdbApi... api) {
        // fetch data from api
        List<MovieDb> movies = null;
        // Only the first client passed to execute is used; the task needs at least one.
        TmdbApi tmdb = api[0];
        try {
            this.configuration = tmdb.getConfiguration();

            DateTime now = new DateTime();
            org.joda.time.format.DateTimeFormatter localFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd");

            // The lower release date bound is twelve months before now, formatted as yyyy-MM-dd by
            // the pattern above.
            DateTime startDate = now.minusMonths(12);
            final String startDateText = localFormatter.print(startDate);
            // Only the language part of the app locale is sent, such as "en" rather than a full
            // language and country tag.
            final String locale = Utils.getAppLocale().getLanguage();

            Discover discoverRequest = new Discover()
                    .language(locale)
                    .page(page)
                    .releaseDateGte(startDateText)
                    .sortBy("popularity.desc");

            movies = tmdb.getDiscover()
                    .getDiscover(discoverRequest)
                    .getResults();
        } catch (MovieDbException e) {
            // The failure is only logged, so movies stays null and null is what gets delivered.
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }

        return movies;
    }

    @Override
    protected void onPostExecute(List<MovieDb> movies) {
        deliverMovies(movies);
    }

    protected void deliverMovies(List<MovieDb> movies) {
        // The listener gets null when the request failed, so implementations must handle that
        // case.
        listener.onMoviesLoaded(movies);
    }

}
