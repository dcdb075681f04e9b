package com.priletra.android.tools.base;

/**
 * One thumbnail slot of the VOD picture strip: its position in the video, its picture URL (built
 * once), its time label and whether its picture is being loaded.
 */
public class Pix {

    private long time;
    private StringBuilder url;
    private String visibleTime;
    private boolean loadInProgress;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public StringBuilder getUrl() {
        return url;
    }

    public void setUrl(StringBuilder url) {
        this.url = url;
    }

    public String getVisibleTime() {
        return visibleTime;
    }

    public void setVisibleTime(String visibleTime) {
        this.visibleTime = visibleTime;
    }

    public boolean isLoadInProgress() {
        return loadInProgress;
    }

    public void setLoadInProgress(boolean loadInProgress) {
        this.loadInProgress = loadInProgress;
    }
}
