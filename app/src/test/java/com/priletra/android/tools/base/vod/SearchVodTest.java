/*
 * Checks that SearchVod.isMovie is true for the hit type "movie" regardless of letter case, and
 * false for another type or for null.
 */
package com.priletra.android.tools.base.vod;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SearchVodTest {

    private static boolean isMovie(String hitType) {
        SearchVod hit = new SearchVod();
        hit.setHitType(hitType);
        return hit.isMovie();
    }

    @Test
    public void onlyMovieHitsAreMovies() {
        assertEquals(true, isMovie("movie"));
        assertEquals(true, isMovie("Movie"));
        assertEquals(false, isMovie("series"));
        assertEquals(false, isMovie(null));
    }
}
