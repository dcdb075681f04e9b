package com.priletra.android.tools.config;

/**
 * One aQua streaming server of a channel, read from an "ip:portBase:portCount" entry of the
 * channel's MEDIA_SERVER_IP setting.
 */
public class OTTParams {
    private String ip;
    private int portBase;
    private int portCount;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPortBase() {
        return portBase;
    }

    public void setPortBase(int portBase) {
        this.portBase = portBase;
    }

    public int getPortCount() {
        return portCount;
    }

    public void setPortCount(int portCount) {
        this.portCount = portCount;
    }
}
