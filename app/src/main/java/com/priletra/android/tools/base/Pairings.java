package com.priletra.android.tools.base;

/**
 * A TV paired over SilkCast, as in the "pairings" object of a "reconnected" message
 * ({"UUID": ..., "device": ..., "connected": ...}); the fields are the JSON keys. The id is read
 * as the field UUID and through getUUID() (Kotlin: uuid).
 */
public class Pairings {

    public String UUID;
    public boolean connected;
    public String device;

    public Pairings(String UUID, boolean connected, String device) {
        this.UUID = UUID;
        this.connected = connected;
        this.device = device;
    }

    public String getUUID() {
        return UUID;
    }

    @Override
    public String toString() {
        return "Pairings(UUID=" + UUID + ", connected=" + connected + ", device=" + device + ")";
    }
}
