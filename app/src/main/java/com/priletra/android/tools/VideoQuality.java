package com.priletra.android.tools;

/**
 * VOD quality the user prefers; its name is stored in the VOD_QUALITY preference and matched with
 * the quality type names of a VOD content (type 1 = SD, other types = HD).
 */
public enum VideoQuality {
    HD, SD
}
