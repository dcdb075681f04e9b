package com.priletra.android.tools.base.vod;

/**
 * Extra details of a title from the VOD details service (its IMDb rating).
 */
public class VodContentMini {

    private String imdb;

    public String getImdb() {
        return imdb;
    }

    public void setImdb(String imdb) {
        this.imdb = imdb;
    }
}
