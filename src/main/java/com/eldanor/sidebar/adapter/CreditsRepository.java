/*
 * Holds the fixed list of third-party credits shown on the credits screen, built once into a
 * process-wide singleton. getInstance creates the repository and fills it on first use, and later
 * calls return that same instance and list. Each Credit carries a title, a URL and a license, plus
 * an optional summary and icon set through chained setters.
 */
package com.eldanor.sidebar.adapter;

import com.eldanor.sidebar.R;

import java.util.ArrayList;
import java.util.List;

public class CreditsRepository {
    private static volatile CreditsRepository instance;
    List<Credit> credits = new ArrayList<>();

    /**
     * Lazy singleton: populateCredits runs inside the lock right after construction, before the
     * instance is returned.
     */
    public static CreditsRepository getInstance() {
        if(instance == null) {
            synchronized (CreditsRepository.class) {
                instance = new CreditsRepository();
                instance.populateCredits();
            }
        }

        return instance;
    }

    private void populateCredits() {
        credits.add(new Credit("Android Holo ColorPicker", "https://github.com/LarsWerkman/HoloColorPicker", License.APACHE_2_0));
        credits.add(new Credit("Android support libs", "https://developer.android.com/tools/support-library", License.APACHE_2_0));
        credits.add(new Credit("Joda-Time", "https://github.com/JodaOrg/joda-time", License.APACHE_2_0));
        credits.add(new Credit("PLAID by Nick Butcher", "https://github.com/nickbutcher/plaid", License.APACHE_2_0));
        credits.add(new Credit("RecyclerView Animators", "https://github.com/wasabeef/recyclerview-animators", License.APACHE_2_0));
        credits.add(new Credit("RoundedImageView", "https://github.com/vinc3m1/RoundedImageView", License.APACHE_2_0));
        // The only entry with a summary and an icon; the chained setters return the same Credit,
        // so the configured object is the one that gets added.
        credits.add(new Credit("The Movie Database",
                "http://www.themoviedb.org/",
                License.UNKNOWN)
                    .setSummary("This product uses the TMDb API but is not endorsed or certified by TMDb.")
                    .setIconRes(R.drawable.var_6_0_tmdb_green));
        credits.add(new Credit("themoviedbapi", "https://github.com/holgerbrandl/themoviedbapi", License.FREE_BSD));
    }

    /**
     * Returns the live field rather than a copy, so the adapter reads the entries in insertion
     * order.
     */
    public List<Credit> getCredits() {
        return credits;
    }

    public class Credit {
        private String title;
        private String url;
        private String summary;
        private License license;
        /**
         * -1 is the no-icon marker that the adapter checks before setting an image resource.
         */
        private int iconRes = -1;

        public Credit(String title, String url, License license) {
            this.title = title;
            this.url = url;
            this.license = license;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getSummary() {
            return summary;
        }

        /**
         * Returns this so the call can be chained onto the constructor.
         */
        public Credit setSummary(String summary) {
            this.summary = summary;

            return this;
        }

        public int getIconRes() {
            return iconRes;
        }

        public Credit setIconRes(int iconRes) {
            this.iconRes = iconRes;

            return this;
        }
    }

    public enum License {
        UNKNOWN,
        APACHE_2_0,
        FREE_BSD
    }
}
