/*
 * Holds an aQua IP, a connection count and a port base and count as plain fields, set one at a
 * time through package-private setters that do no checking.
 */
package com.priletra.android.client.lib;

/**
 * The aQua address last given to the native library.
 */
class AquaParams {
    private String ip;
    private int connectionsCount;
    private int portBase;
    private int portCount;

    void setIp(String ip) {
        this.ip = ip;
    }

    void setConnectionsCount(int connectionsCount) {
        this.connectionsCount = connectionsCount;
    }

    void setPortBase(int portBase) {
        this.portBase = portBase;
    }

    void setPortCount(int portCount) {
        this.portCount = portCount;
    }
}
