package com.priletra.android.tools.base;

/**
 * One programme of a channel's guide. Times are milliseconds since the epoch, already moved by the
 * EPG time shift; the description holds the "HH:mm" start label.
 */
public class Epg {

    private String name;
    private String description;
    private long startTime;
    private long endTime;
    private Channel channel;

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

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEnd(long endTime) {
        this.endTime = endTime;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * True when the programme has started (it can be replayed from its start).
     */
    public boolean isPastNow() {
        return startTime <= System.currentTimeMillis();
    }
}
