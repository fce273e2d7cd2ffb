/*
 * Receives one page of discovered movies, or null when loading failed.
 */
package com.eldanor.sidebar.movies;

import info.movito.themoviedbapi.model.MovieDb;

import java.util.List;

/**
 * Delivers loaded movies
 */
public interface MoviesCallback {

    void onMoviesLoaded(List<MovieDb> movies);

}
