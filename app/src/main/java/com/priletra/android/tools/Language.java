package com.priletra.android.tools;

/**
 * App languages; toString() gives the code kept in the APP_LANGUAGE preference.
 */
public enum Language {
    Georgian("ge"), English("en");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
