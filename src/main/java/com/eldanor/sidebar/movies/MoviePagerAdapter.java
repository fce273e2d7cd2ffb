/*
 * Builds one page per movie, showing the title, a localized release date, the description, a page
 * counter, the poster and the genres. The movie list, configuration, poster size and API client
 * all come from the MovieProvider on each call, so the page count follows the provider's current
 * list. A poster comes straight from the in-memory cache when present; otherwise a PosterLoadTask
 * is started with this adapter as its callback, and the callback stores the bitmap in the cache
 * before showing it. Each page also starts a MovieDetailsTask that fills in the genres and enables
 * the IMDb link once the full movie record arrives.
 */
package com.eldanor.sidebar.movies;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.util.AnalyticsTracker;
import com.eldanor.sidebar.util.Utils;
import com.eldanor.sidebar.util.listeners.DisallowInterceptTouchListener;

import info.movito.themoviedbapi.TmdbApi;
import info.movito.themoviedbapi.TmdbMovies;
import info.movito.themoviedbapi.model.Genre;
import info.movito.themoviedbapi.model.MovieDb;
import info.movito.themoviedbapi.model.config.TmdbConfiguration;
import info.movito.themoviedbapi.tools.MovieDbException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class MoviePagerAdapter extends PagerAdapter implements PosterLoadedCallback {
    private Context context;
    private MovieProvider provider;

    // cache bitmaps of already downloaded/loaded posters
    private BitmapMemoryCache cache;

    /**
     * These fields are reassigned on every instantiateItem call, so after it returns they point at
     * the views of the most recently created page; the background tasks are handed their own view
     * references instead.
     */
    private TextView titleView;
    private ImageView posterView;
    private ImageView imdbView;
    private TextView releaseDateView;
    private TextView genreView;
    private TextView overviewView;
    private TextView numberView;
    private ProgressBar progressBar;

    /**
     * One listener instance is shared by the description view of every page.
     */
    DisallowInterceptTouchListener touchListener = new DisallowInterceptTouchListener();
    // Specify the date pattern used at date formatting
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Supplies the data this adapter reads on demand; getMovies may return null, which getCount
     * treats as zero pages.
     */
    public interface MovieProvider {
        List<MovieDb> getMovies();

        TmdbConfiguration getConfiguration();

        String getPosterSize();

        TmdbApi getApi();
    }

    /**
     * Inner class, so it reads the enclosing adapter's provider to reach the API client.
     */
    public class MovieDetailsTask extends AsyncTask<MovieDb, Void, MovieDb> {
        Context context;
        ImageView imdbView;
        TextView genresView;

        public MovieDetailsTask(Context context, ImageView imdbView, TextView genresView) {
            this.context = context;
            this.imdbView = imdbView;
            this.genresView = genresView;
        }

        @Override
        protected MovieDb doInBackground(MovieDb... movies) {
            return fetchDetails(movies);
        }

        protected MovieDb fetchDetails(MovieDb... movies) {
            MovieDb extendedDetails = null;
            try {
                TmdbMovies movieApi = provider.getApi().getMovies();
                // Only the first movie passed to execute is used, and only its id is sent.
                int id = movies[0].getId();
                String locale = Utils.getAppLocale().getLanguage();
                extendedDetails = movieApi.getMovie(id, locale);
            } catch (MovieDbException e) {
                // The error is reported and null is returned, which leaves the IMDb icon dimmed
                // and without a click action.
                AnalyticsTracker.sendException(this.context, e);
            }
            return extendedDetails;
        }

        @Override
        protected void onPostExecute(MovieDb extendedDetails) {
            displayDetails(extendedDetails);
        }

        /**
         * Runs on the main thread and always clears and hides the genre line first, so a failed
         * lookup shows no genres at all.
         */
        protected void displayDetails(final MovieDb movie) {

            // reset genres of this page before showing the loaded ones
            genresView.setText("");
            genresView.setVisibility(View.GONE);

            // show new movie details
            if (movie != null) {
                String genres = joinGenres(movie);

                if (!TextUtils.isEmpty(genres)) {
                    genresView.setText(genres);
                    genresView.setVisibility(View.VISIBLE);
                }

                // Restores full opacity after instantiateItem dimmed the icon to half, which marks
                // the link as ready.
                imdbView.setAlpha(1.0f);
                imdbView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = String.format("http://www.imdb.com/title/%s/", movie.getImdbID());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    }
                });
            }
        }

    }

    public MoviePagerAdapter(Context context, MovieProvider provider) {
        this.context = context;
        this.provider = provider;
        // Converts the maximum heap from bytes to kilobytes and gives the cache one eighth of it;
        // for example, a 64 MB heap is 65536 KB, which gives an 8192 KB cache.
        int memory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = memory / 8;
        cache = new BitmapMemoryCache(cacheSize);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.widget_cinema, container, false);

        // views
        posterView = (ImageView) view.findViewById(R.id.widget_movie_image);
        imdbView = (ImageView) view.findViewById(R.id.imdb);
        titleView = (TextView) view.findViewById(R.id.widget_movie_title);
        releaseDateView = (TextView) view.findViewById(R.id.widget_movie_subheading);
        genreView = (TextView) view.findViewById(R.id.widget_movie_subheading_smaller);
        overviewView = (TextView) view.findViewById(R.id.widget_movie_description);
        // The counter shows position plus one over getCount; for example, position 0 of 20 movies
        // reads 1/20.
        numberView = (TextView) view.findViewById(R.id.widget_movie_number);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Assumes position is within the provider's current list.
        MovieDb movie = provider.getMovies().get(position);

        // release date
        String date = movie.getReleaseDate();
        if (!TextUtils.isEmpty(date)) {
            try {
                // Parses the yyyy-MM-dd value and reformats it in the device's default date style.
                java.util.Date releaseDate = dateFormat.parse(date);
                date = SimpleDateFormat.getDateInstance().format(releaseDate);
            } catch (ParseException e) {
                // On a parse failure the raw text from the movie record is shown unchanged.
                e.printStackTrace();
            }
            releaseDateView.setText(date);
        } else {
            releaseDateView.setText("");
        }

        // reset genre
        genreView.setText("");
        genreView.setVisibility(View.GONE);

        // fill view with movie
        titleView.setText(movie.getTitle());
        overviewView.setText(movie.getOverview());
        overviewView.setOnTouchListener(touchListener);

        // page numbers
        numberView.setText((position + 1) + "/" + getCount());

        // hide image until loaded
        progressBar.setVisibility(View.VISIBLE);
        posterView.setVisibility(View.INVISIBLE);
        // The view must be added to the container before it is returned, as the PagerAdapter
        // contract requires.
        container.addView(view);

        // poster
        String key = stripPathPrefix(movie.getPosterPath());
        Bitmap poster = key == null ? null : cache.getBitmap(key);
        // A cache hit is shown synchronously, so no download task is started.
        if (poster != null || key == null) {
            // show poster immediately, or the placeholder for a movie without a poster
            showPoster(poster, posterView, progressBar);
        } else {
            // retrieve poster
            String url = buildPosterUrl(movie);
            // The cache key is the poster path without its leading part, so both the file cache
            // and the memory cache use that key.
            new PosterLoadTask(this, url, progressBar, posterView, key)
                    .execute();
        }

        // imdb
        imdbView.setAlpha(0.5f);
        // The icon stays at half opacity until the details task finishes.
        new MovieDetailsTask(context, imdbView, genreView).execute(movie);

        // The page view itself is returned as the page key, which isViewFromObject compares by
        // identity.
        return view;
    }

    /**
     * Strips everything up to and including the first slash of the poster path
     *
     * @param posterPath Poster path
     * @return Poster path without its leading part
     */
    private String stripPathPrefix(String posterPath) {
        // Example: "/abc.jpg" becomes "abc.jpg"; a path without a slash, or null, is returned unchanged.
        int offset = posterPath == null ? -1 : posterPath.indexOf("/");
        if (offset > -1) {
            posterPath = posterPath.substring(offset + 1);
        }
        return posterPath;
    }


    private String buildPosterUrl(MovieDb movie) {
        // build poster url
        String baseUrl = provider.getConfiguration().getBaseUrl();
        String size = provider.getPosterSize();
        // Unlike the cache key, the full poster path is appended here, leading slash included; for
        // example, size w185 and path /abc.jpg give the base URL followed by w185/abc.jpg.
        return baseUrl + size + movie.getPosterPath();
    }

    /**
     * Called on the main thread with the views captured when that page was created, not the
     * adapter's current view fields.
     */
    @Override
    public void onPosterLoaded(Bitmap poster, String cacheKey, ImageView imageView, ProgressBar progressBar) {
        // keep poster in memory cache; a failed download (null) shows the placeholder
        if (poster != null)
            cache.cacheIfAbsent(cacheKey, poster);
        // The cacheIfAbsent call keeps the first bitmap if two pages load the same key.
        showPoster(poster, imageView, progressBar);
    }

    /**
     * A null bitmap shows the centered movie icon; a real poster is fitted to the view.
     */
    private void showPoster(Bitmap poster, ImageView imageView, ProgressBar progressBar) {
        if (poster != null) {
            imageView.setImageBitmap(poster);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            imageView.setImageResource(R.drawable.ic_movie_black_24dp);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
        }

        progressBar.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the adapter can exist before the movies arrive.
        return provider.getMovies() == null ? 0 : provider.getMovies().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added and returned as the page key.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions are zero-based, so position 0 gives "Page 1".
        return "Page " + (position + 1);
    }

    /**
     * Joins the genre names with " | " between them; for example, Action and Drama give "Action |
     * Drama", while a null or empty genre list gives an empty string.
     */
    private String joinGenres(MovieDb movie) {
        List<Genre> genres = movie.getGenres();

        String genreList = "";
        if (genres != null && genres.size() > 0) {
            for (int i = 0; i < genres.size(); i++) {
                String genre = genres.get(i).getName();

                genreList += genre;

                // The separator is skipped after the last genre, so the result never ends with " |
                // ".
                if (i < genres.size() - 1) {
                    genreList += " | ";
                }
            }
        }
        return genreList;
    }

}
