package com.priletra.android.tools.config;

import org.json.JSONObject;

/**
 * UI feature switches of the configuration ("currentUIStructure" object of the config JSON).
 */
public class UIStructure {
    private final boolean pixEnabled;

    UIStructure(JSONObject json) {
        pixEnabled = json.optBoolean("pixEnabled", false);
    }

    /** Whether picture (pix) rewind may be shown. */
    public boolean isPixEnabled() {
        return pixEnabled;
    }
}
