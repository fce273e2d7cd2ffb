/*
 * Shows movies from The Movie Database in a swipeable pager. createView starts TmdbConnectTask
 * when the network is up. onApiReady stores the api and poster size, then runs DiscoverMoviesTask
 * for the current page, whose results arrive in onMoviesLoaded. Swiping near the end of the loaded
 * list raises the page counter and fetches more, appending to the same list. The pager adapter
 * reads movies, api and poster size back through the MovieProvider methods.
 */
package com.eldanor.sidebar.widget;

import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.model.DashboardWidget;
import com.eldanor.sidebar.util.BitmapLoader;
import com.eldanor.sidebar.movies.ApiReadyCallback;
import com.eldanor.sidebar.movies.DiscoverMoviesTask;
import com.eldanor.sidebar.movies.MoviePagerAdapter;
import com.eldanor.sidebar.movies.MoviesCallback;
import com.eldanor.sidebar.movies.TmdbConnectTask;

import info.movito.themoviedbapi.TmdbApi;
import info.movito.themoviedbapi.model.MovieDb;
import info.movito.themoviedbapi.model.config.TmdbConfiguration;

import java.util.List;

public class CinemaWidget extends BaseWidget implements MoviesCallback, ApiReadyCallback, MoviePagerAdapter.MovieProvider {

    TmdbApi api;

    ViewPager pager;

    MoviePagerAdapter pagerAdapter;

    TextView emptyView;

    String posterSize;

    /**
     * One-based page counter; onMoviesLoaded replaces the list for page 1 and appends to it for
     * any later page.
     */
    int page = 1;

    List<MovieDb> movies;

    public CinemaWidget(AppCompatActivity activity, DashboardWidget dashboardWidget) {
        super(activity, dashboardWidget);
        pagerAdapter = new MoviePagerAdapter(getContext(), this);
    }

    @Override
    public View createView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.widget_cinema_pager, null, true);
        emptyView = (TextView) root.findViewById(R.id.no_data);
        emptyView.setVisibility(View.GONE);
        pager = (ViewPager) root.findViewById(R.id.widget_cinema_viewpager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // load the next page when the second to last movie is reached
                if(movies != null) {
                    // Example: with 20 movies loaded, selecting index 18 requests page 2; once 40
                    // are loaded, index 38 requests page 3.
                    if (position == movies.size()-2) {
                        loadNextPage();
                    }
                }
            }
        });

        // Reuses the api and the list already loaded, so a view built again does not reconnect or
        // refetch.
        if(api != null && movies != null) {
            setProgressVisible(false);
            pager.setVisibility(View.VISIBLE);
        } else {
            // Without a network no connection is tried and the empty text says so; the pager stays
            // invisible rather than gone.
            if (BitmapLoader.isNetworkAvailable(getContext())) {
                setProgressVisible(true);
                pager.setVisibility(View.INVISIBLE);
                new TmdbConnectTask(getContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                setProgressVisible(false);
                emptyView.setText(getContext().getString(R.string.widget_movie_no_network));
                emptyView.setVisibility(View.VISIBLE);
                pager.setVisibility(View.INVISIBLE);
            }
        }
        return root;
    }

    @Override
    public void onApiReady(TmdbApi api, String posterSize) {
        this.api = api;
        this.posterSize = posterSize;

        // A null api shows the no-data text and stops there, so no movie query runs.
        if(api == null) {
            emptyView.setText(getContext().getString(R.string.widget_movie_no_data));
            emptyView.setVisibility(View.VISIBLE);
            setProgressVisible(false);
        } else {
            new DiscoverMoviesTask(this, page).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, api);
        }
    }

    @Override
    public void onMoviesLoaded(List<MovieDb> results) {
        if(page > 1) {
            movies.addAll(results);
        } else {
            movies = results;
        }
        // The adapter is told to redraw after the list changes, and the pager is shown again after
        // loadNextPage hid it.
        pagerAdapter.notifyDataSetChanged();
        pager.setVisibility(View.VISIBLE);
        setProgressVisible(false);
    }

    private void loadNextPage() {
        // The page is raised before the task starts, so onMoviesLoaded sees page > 1 and appends.
        page++;
        setProgressVisible(true);
        pager.setVisibility(View.INVISIBLE);
        new DiscoverMoviesTask(this, page).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, api);
    }

    @Override
    public List<MovieDb> getMovies() {
        return movies;
    }

    @Override
    public TmdbConfiguration getConfiguration() {
        return api.getConfiguration();
    }

    @Override
    public String getPosterSize() {
        return posterSize;
    }

    @Override
    public TmdbApi getApi() {
        return api;
    }
}
