package com.priletra.android.tools;

/**
 * One name/value field of a form request (see {@link Net#getStringFromUrl(String, java.util.List)}).
 */
public class StrPair {
    private final String name;
    private final String value;

    public StrPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
