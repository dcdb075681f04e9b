package com.priletra.android.tools.base.vod;

import java.util.List;

/**
 * One stream variant of a title: its content id (DASH, licence and pix paths), type (1 SD,
 * otherwise HD), audio languages and length.
 */
public class VodContentQuality {

    public static final int TYPE_SD = 1;
    public static final int TYPE_HD = 2;

    private int id;
    private int type;
    private String name;
    private List<String> languageList;
    private int duration;
    private VodPixInfo vodPixInfo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * "SD" for type 1, "HD" otherwise (the names of VideoQuality).
     */
    public String getTypeStr() {
        return type == TYPE_SD ? "SD" : "HD";
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLanguageList(List<String> languageList) {
        this.languageList = languageList;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public VodPixInfo getVodPixInfo() {
        return vodPixInfo;
    }

    public void setVodPixInfo(VodPixInfo vodPixInfo) {
        this.vodPixInfo = vodPixInfo;
    }

    @Override
    public String toString() {
        return "VodContentQuality{id=" + id + ", type=" + type + ", name=" + name
                + ", languages=" + languageList + ", duration=" + duration + "}";
    }
}
