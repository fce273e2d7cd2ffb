/*
 * Robolectric tests of the cinema widget on the SidebarInfo dashboard, fed by a local
 * MovieDbServer that serves a JSON movie file. Each test applies a Device description holding the
 * cinema widget, starts the server on a data file and builds the activity through
 * openDashboard(File). It then finds the ViewPager's pages by their "n/total" counter. The device
 * and server fields are shared between the helpers and the tests, and the server is stopped after
 * every test. Tests that change the network or the clock do so before the dashboard opens, and the
 * clock is reset in a finally block.
 */
package com.eldanor.sidebar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.ui.SidebarInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.themoviedb.api.MovieDbServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CinemaWidgetTest {

    /**
     * Holds the movies.json that movies() writes; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Device device;
    /**
     * Stays null in tests that never start a server through openDashboard(File), which is why
     * stopServer checks it before stopping.
     */
    private MovieDbServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Builds the activity through setup(), lets the device settle so the widget's load has run,
     * and returns the widget's pager. The device field must already be set, or settle() throws a
     * NullPointerException.
     */
    private ViewPager openDashboard() {
        SidebarInfo dashboard = Robolectric.buildActivity(SidebarInfo.class).setup().get();
        device.settle();
        return (ViewPager) dashboard.findViewById(R.id.widget_cinema_viewpager);
    }

    private ViewPager openDashboard(File movies) throws Exception {
        // The device is applied before the server starts and before the activity is built, so the
        // widget sees the cinema configuration on its first load.
        device = new Device("widget: CINEMA").apply();
        server = MovieDbServer.start(movies);
        return openDashboard();
    }

    /** The pager's page that shows "n/...". */
    private static View page(ViewPager pager, int n) {
        // Only pages the ViewPager has created are its children: the current item and its
        // neighbours. A page far from the current item is therefore not found, so tests move the
        // current item first, as with setCurrentItem(20) before looking for page 21.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The "n/" prefix keeps n from matching a longer number: when looking for 1, "21/21"
            // does not start with "1/".
            if (text(page, R.id.widget_movie_number).startsWith(n + "/")) return page;
        }
        throw new AssertionError("no page " + n);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int posterWidth(View page) {
        ImageView poster = (ImageView) page.findViewById(R.id.widget_movie_image);
        // A hidden poster fails here before its width is read.
        assertEquals(View.VISIBLE, poster.getVisibility());
        // Throws ClassCastException when the poster's drawable is not a BitmapDrawable.
        return ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void showsThisYearsMoviesMostPopularFirstWithPosterGenresAndImdbLink() throws Exception {
        ViewPager pager = openDashboard(MovieDbServer.MOVIES);
        // The served release dates fall in the current year, so the expected subheading is built
        // from it.
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // Page 1 holds the most popular of the six served movies.
        View first = page(pager, 1);
        assertEquals("1/6", text(first, R.id.widget_movie_number));
        assertEquals("Orbit of Glass", text(first, R.id.widget_movie_title));
        assertEquals("May 9, " + year, text(first, R.id.widget_movie_subheading));
        assertTrue(text(first, R.id.widget_movie_description).startsWith("The crew of a failing research station"));
        assertEquals("Science Fiction | Thriller", text(first, R.id.widget_movie_subheading_smaller));
        assertEquals("The Clockmaker's Heist", text(page(pager, 2), R.id.widget_movie_title));
        assertTrue(posterWidth(first) > 0);
        // The poster of movie id 910003 must also be saved under the app's cache directory, not
        // only shown.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "movieposter/poster-910003.png");
        assertTrue(cached.isFile());

        View imdb = first.findViewById(R.id.imdb);
        assertEquals(1f, imdb.getAlpha(), 0f);
        imdb.performClick();
        // The click's intent is taken from the application's record of started activities.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.imdb.com/title/tt9910003/", opened.getDataString());
    }

    @Test
    public void withoutNetworkOrWithoutServerTheWidgetSaysSo() throws Exception {
        device = new Device("widget: CINEMA").apply();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A DISCONNECTED active network makes the widget report the missing connection instead of
        // showing movies.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The no_data text sits beside the pager, so the pager's parent is searched.
        View widget = (View) openDashboard().getParent();
        assertEquals("No network connection", text(widget, R.id.no_data));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.no_data).getVisibility());

        // a network, but the server is gone
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MovieDbServer.start(MovieDbServer.MOVIES).stop();
        // The device from the first half is reused; only the connectivity state changed before
        // this second activity is built.
        ViewPager pager = openDashboard();
        widget = (View) pager.getParent();
        assertEquals("No films found", text(widget, R.id.no_data));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.no_data).getVisibility());
        // While no_data shows, the pager is hidden but keeps its place in the layout, hence
        // INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, pager.getVisibility());
    }

    /** A data file of the movies 1 to count, released January 1 to count, most popular first; the first may have no poster. */
    private File movies(int count, boolean firstWithoutPoster) throws Exception {
        // Builds the JSON by hand. For i = 3 it writes id 3, imdb_id "tt0000003", title "Movie 3",
        // release "01-03" and popularity 97, so a lower number means a more popular movie.
        StringBuilder movies = new StringBuilder("{\"genres\": [], \"movies\": [");
        for (int i = 1; i <= count; i++) {
            movies.append(i > 1 ? "," : "").append(String.format("{\"id\": %d, \"imdb_id\": \"tt%07d\", \"title\": "
                    + "\"Movie %d\", \"overview\": \"\", \"release\": \"01-%02d\", \"popularity\": %d, \"genre_ids\": []"
                    + (i == 1 && firstWithoutPoster ? "}" : ", \"poster\": \"#336699\"}"), i, i, i, i, 100 - i));
        }
        // newFile throws if movies.json already exists, so this helper can run only once per test.
        File data = folder.newFile("movies.json");
        Files.write(data.toPath(), movies.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        return data;
    }

    @Test
    public void reachingTheSecondLastMovieLoadsTheNextPage() throws Exception {
        // Of the 21 movies, only 20 are in the adapter after the first load.
        ViewPager pager = openDashboard(movies(21, false));
        assertEquals(20, pager.getAdapter().getCount());

        // Item 17 is page 18, which does not yet trigger a further load.
        pager.setCurrentItem(17, false);
        device.settle();
        assertEquals(20, pager.getAdapter().getCount());
        // Item 18 is page 19, the second last of the 20 loaded; it loads the next page and brings
        // the count to 21.
        pager.setCurrentItem(18, false);
        device.settle();
        assertEquals(21, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Moving to item 20 makes the pager create page 21, so page() can find it.
        pager.setCurrentItem(20, false);
        device.settle();
        assertEquals("Movie 21", text(page(pager, 21), R.id.widget_movie_title));
        assertEquals("21/21", text(page(pager, 21), R.id.widget_movie_number));
    }

    @Test
    public void earlyInTheYearTheLastTwelveMonthsStillBringLastYearsMovies() throws Exception {
        // January 5 of next year: the stand-in's movies are all from this year
        DateTimeUtils.setCurrentMillisFixed(new DateTime(Calendar.getInstance().get(Calendar.YEAR) + 1, 1, 5, 12, 0).getMillis());
        try {
            // All six served movies come back when the date is early in the following year.
            assertEquals(6, openDashboard(MovieDbServer.MOVIES).getAdapter().getCount());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void aMovieWithoutAPosterOrWhosePosterCannotBeLoadedShowsThePlaceholder() throws Exception {
        // Four movies, the first without a poster: its image shows the placeholder, CENTER-scaled
        // and still visible.
        ViewPager pager = openDashboard(movies(4, true));
        ImageView poster = (ImageView) page(pager, 1).findViewById(R.id.widget_movie_image);
        assertEquals(ImageView.ScaleType.CENTER, poster.getScaleType());
        assertEquals(View.VISIBLE, poster.getVisibility());

        // the network goes while the user pages on
        server.stop();
        // With the server stopped, item 3 (page 4) cannot fetch its poster and must show the same
        // placeholder.
        pager.setCurrentItem(3, false);
        device.settle();
        poster = (ImageView) page(pager, 4).findViewById(R.id.widget_movie_image);
        assertEquals(ImageView.ScaleType.CENTER, poster.getScaleType());
        assertEquals(View.VISIBLE, poster.getVisibility());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void thePosterComesInTheLargestSizeThatFitsTheWidget() throws Exception {
        // the poster is 92dp = 276 px wide here: of w92 ... w342, w500, w780, original it takes w185
        assertEquals(185, posterWidth(page(openDashboard(MovieDbServer.MOVIES), 1)));
    }
}
