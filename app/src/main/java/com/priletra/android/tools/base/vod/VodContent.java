package com.priletra.android.tools.base.vod;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of one playable title (middleware vod-expand) with its stream variants.
 */
public class VodContent {

    private int id;
    private String name;
    private String description;
    private String genre;
    private String country;
    private String iconUrl;
    private String coverUrl;
    private Integer year;
    private String cast;
    private boolean canPlay;
    private boolean onlyTV;
    private String season;
    private String episode;
    private final List<VodContentQuality> qualities = new ArrayList<>();

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public String getCast() {
        return cast;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    /**
     * The user may play the title: only when the middleware sent a positive "play"; without it
     * the title is not playable.
     */
    public boolean canPlay() {
        return canPlay;
    }

    public void setCanPlay(int play) {
        this.canPlay = play > 0;
    }

    /**
     * The title plays only on the TV set-top box.
     */
    public boolean isOnlyTV() {
        return onlyTV;
    }

    public void setOnlyTV(boolean onlyTV) {
        this.onlyTV = onlyTV;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public void setEpisode(String episode) {
        this.episode = episode;
    }

    /**
     * The stream variants, in the order received; never null.
     */
    public List<VodContentQuality> getQualities() {
        return qualities;
    }

    /**
     * The first variant whose type string ("HD"/"SD") equals typeStr, or null.
     */
    public VodContentQuality getQuality(String typeStr) {
        if (typeStr == null) {
            return null;
        }
        for (VodContentQuality quality : qualities) {
            if (typeStr.equals(quality.getTypeStr())) {
                return quality;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "VodContent{id=" + id + ", name=" + name + ", year=" + year + ", canPlay=" + canPlay
                + ", onlyTV=" + onlyTV + ", season=" + season + ", episode=" + episode
                + ", qualities=" + qualities + "}";
    }
}
