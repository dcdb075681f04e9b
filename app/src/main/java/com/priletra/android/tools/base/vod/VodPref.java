package com.priletra.android.tools.base.vod;

import java.util.HashMap;
import java.util.Map;

/**
 * Watch progress of one title (history entry), kept as Gson JSON in the preferences and rebuilt
 * from the user-data server. Times are in ms. For a series, seasonIndex/seriesIndex are the last
 * episode watched and seriesTimesMap holds every episode's progress by "season,episode".
 */
public class VodPref {

    private int id;
    private long time;
    private long duration;
    private int seasonIndex;
    private int seriesIndex;
    private boolean isAmediateka;
    private boolean isSeries;
    private final Map<String, SeriesTimes> seriesTimesMap = new HashMap<>();

    /**
     * The cover id of the title.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getSeasonIndex() {
        return seasonIndex;
    }

    public void setSeasonIndex(int seasonIndex) {
        this.seasonIndex = seasonIndex;
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public void setSeriesIndex(int seriesIndex) {
        this.seriesIndex = seriesIndex;
    }

    public boolean isAmediateka() {
        return isAmediateka;
    }

    public void setIsAmediateka(boolean isAmediateka) {
        this.isAmediateka = isAmediateka;
    }

    public boolean isSeries() {
        return isSeries;
    }

    public void setIsSeries(boolean isSeries) {
        this.isSeries = isSeries;
    }

    /**
     * Progress per episode, key "season,episode".
     */
    public Map<String, SeriesTimes> getSeriesTimesMap() {
        return seriesTimesMap;
    }

    /**
     * Progress of one episode.
     */
    public class SeriesTimes {

        private long time;
        private long duration;
        private String indexes;

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        /**
         * "season,episode".
         */
        public String getIndexes() {
            return indexes;
        }

        public void setIndexes(String indexes) {
            this.indexes = indexes;
        }
    }
}
