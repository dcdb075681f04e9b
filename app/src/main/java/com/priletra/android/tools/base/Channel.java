package com.priletra.android.tools.base;

import android.graphics.Bitmap;
import android.util.LongSparseArray;

import com.priletra.android.tools.config.OTTParams;

import java.util.ArrayList;
import java.util.List;

/**
 * A live channel from the middleware's list-channels-all: ids, stream id, aQua entries, pix and
 * logo URLs, its package (if any) and its guide grouped by day.
 */
public class Channel {

    private int id;
    private int lid;
    private String name;
    private int streamId;
    private String pixUrl;
    private String logoUrl;
    private Bitmap logo;
    private boolean noLogo;
    private ChannelPackage channelPackage;
    private final List<OTTParams> ottParams = new ArrayList<>();
    /**
     * Key: start of the day in seconds (day start in ms / Time.second); value: that day's
     * programmes ordered by start.
     */
    private final LongSparseArray<List<Epg>> epgMap = new LongSparseArray<>();
    private boolean epgLoadingInProgress;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Sort key of the channel list (ascending).
     */
    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public String getPixUrl() {
        return pixUrl;
    }

    public void setPixUrl(String pixUrl) {
        this.pixUrl = pixUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * The logo URL to try once a plain (non-https) load of getLogoUrl() failed: the same address
     * over https. Null without a logo URL.
     */
    public String getBackupLogoUrl() {
        if (logoUrl == null) {
            return null;
        }
        if (logoUrl.regionMatches(true, 0, "http://", 0, 7)) {
            return "https://" + logoUrl.substring(7);
        }
        return logoUrl;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public void setNoLogo(boolean noLogo) {
        this.noLogo = noLogo;
    }

    public ChannelPackage getPackage() {
        return channelPackage;
    }

    public void setPackage(ChannelPackage channelPackage) {
        this.channelPackage = channelPackage;
    }

    public void addOttParams(OTTParams params) {
        ottParams.add(params);
    }

    /**
     * The aQua entry to tune on: the first one of MEDIA_SERVER_IP, or null when the channel has
     * none.
     */
    public OTTParams getCurrentOttParams() {
        return ottParams.isEmpty() ? null : ottParams.get(0);
    }

    public LongSparseArray<List<Epg>> getEpgMap() {
        return epgMap;
    }

    /**
     * Stores one day's programmes under its day key, replacing what the key held.
     */
    public void put(long dayKey, List<Epg> epgs) {
        epgMap.put(dayKey, epgs);
    }

    public boolean isEpgLoadingInProgress() {
        return epgLoadingInProgress;
    }

    public void setEpgLoadingInProgress(boolean epgLoadingInProgress) {
        this.epgLoadingInProgress = epgLoadingInProgress;
    }
}
