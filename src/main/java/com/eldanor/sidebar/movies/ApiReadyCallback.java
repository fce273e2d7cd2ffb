/*
 * Receives the connected movie database client and the poster size chosen for it.
 */
package com.eldanor.sidebar.movies;

import info.movito.themoviedbapi.TmdbApi;

public interface ApiReadyCallback {

    void onApiReady(TmdbApi api, String posterSize);

}
