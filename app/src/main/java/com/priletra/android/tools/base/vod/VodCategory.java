package com.priletra.android.tools.base.vod;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A node of the VOD tree (middleware vod-tree-append): a category, a series, a season, a movie or
 * an episode.
 * <ul>
 * <li>type ({@link #setCategory(int)}): {@link #TYPE_CATEGORY} is a category (a folder with
 * children, also a series), {@link #TYPE_BANNER} a banner (skipped by the loaders), anything else
 * a playable title.</li>
 * <li>flagnum ({@link #setExpandable(int)}, {@link #setSeries(int)}) is a set of bits:
 * {@link #FLAG_EXPANDABLE} the node has content to open (a movie, an episode, a season),
 * {@link #FLAG_SERIES} the node belongs to a series (the series and its seasons). A season
 * carries both, a genre neither.</li>
 * </ul>
 * Equality is identity.
 */
public class VodCategory {

    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_BANNER = 2;
    public static final int FLAG_EXPANDABLE = 1;
    public static final int FLAG_SERIES = 2;

    private int id;
    private int parentId;
    private int vodId;
    private int imageId;
    private String name;
    private String description;
    private int type;
    private int flugNum;
    private boolean category;
    private boolean banner;
    private boolean expandable;
    private boolean series;
    private boolean amediateka;
    private String posterUrl;
    private String bannerUrl;
    private Bitmap poster;
    private Bitmap bannerBitmap;
    private boolean noBanner;
    private List<VodCategory> children;
    private List<VodCategory> genreList;
    private int order;
    private VodContent vodContent;
    private VodContentMini vodContentMini;
    private VodPref vodPref;
    private int historyIndex;
    private boolean selected;
    private boolean visible;
    private boolean expanding;
    private boolean overrideIndexesAndStarTime;
    private long overriddenStarTime;
    private String overriddenIndexes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * Content id for vod-expand (0: nothing to play).
     */
    public int getVodId() {
        return vodId;
    }

    public void setVodId(int vodId) {
        this.vodId = vodId;
    }

    /**
     * Cover id: image URLs, and the key of history and favourites.
     */
    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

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

    /**
     * The raw type as received.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The raw flagnum as received.
     */
    public int getFlugNum() {
        return flugNum;
    }

    public void setFlugNum(int flugNum) {
        this.flugNum = flugNum;
    }

    /**
     * Sets the category and banner flags from the type.
     */
    public void setCategory(int type) {
        category = type == TYPE_CATEGORY;
        banner = type == TYPE_BANNER;
    }

    public void setCategory(boolean category) {
        this.category = category;
    }

    /**
     * The type the flags stand for: TYPE_CATEGORY, TYPE_BANNER or 0.
     */
    public int getCategory() {
        return category ? TYPE_CATEGORY : banner ? TYPE_BANNER : 0;
    }

    public boolean isCategory() {
        return category;
    }

    public boolean isBanner() {
        return banner;
    }

    /**
     * Sets the expandable flag from flagnum.
     */
    public void setExpandable(int flagnum) {
        expandable = (flagnum & FLAG_EXPANDABLE) != 0;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /**
     * The flagnum bit the flag stands for: FLAG_EXPANDABLE or 0.
     */
    public int getExpandable() {
        return expandable ? FLAG_EXPANDABLE : 0;
    }

    public boolean isExpandable() {
        return expandable;
    }

    /**
     * Sets the series flag from flagnum.
     */
    public void setSeries(int flagnum) {
        series = (flagnum & FLAG_SERIES) != 0;
    }

    public void setSeries(boolean series) {
        this.series = series;
    }

    /**
     * The flagnum bit the flag stands for: FLAG_SERIES or 0.
     */
    public int getSeries() {
        return series ? FLAG_SERIES : 0;
    }

    public boolean isSeries() {
        return series;
    }

    public boolean isAmediateka() {
        return amediateka;
    }

    public void setAmediateka(boolean amediateka) {
        this.amediateka = amediateka;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public Bitmap getPoster() {
        return poster;
    }

    public void setPoster(Bitmap poster) {
        this.poster = poster;
    }

    public Bitmap getBanner() {
        return bannerBitmap;
    }

    public void setBanner(Bitmap banner) {
        this.bannerBitmap = banner;
    }

    /**
     * True once loading the banner failed.
     */
    public boolean noBanner() {
        return noBanner;
    }

    public void setNoBanner(boolean noBanner) {
        this.noBanner = noBanner;
    }

    /**
     * Null until the children were loaded.
     */
    public List<VodCategory> getChildren() {
        return children;
    }

    public void setChildren(List<VodCategory> children) {
        this.children = children;
    }

    public int getChildrenCount() {
        return children == null ? 0 : children.size();
    }

    /**
     * Genre children (filter), null until loaded.
     */
    public List<VodCategory> getGenreList() {
        return genreList;
    }

    public void setGenreList(List<VodCategory> genreList) {
        this.genreList = genreList;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public VodContent getVodContent() {
        return vodContent;
    }

    public void setVodContent(VodContent vodContent) {
        this.vodContent = vodContent;
    }

    public VodContentMini getVodContentMini() {
        return vodContentMini;
    }

    public void setVodContentMini(VodContentMini vodContentMini) {
        this.vodContentMini = vodContentMini;
    }

    public VodPref getVodPref() {
        return vodPref;
    }

    public void setVodPref(VodPref vodPref) {
        this.vodPref = vodPref;
    }

    public int getHistoryIndex() {
        return historyIndex;
    }

    public void setHistoryIndex(int historyIndex) {
        this.historyIndex = historyIndex;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isExpanding() {
        return expanding;
    }

    public void setExpanding(boolean expanding) {
        this.expanding = expanding;
    }

    /**
     * Set by a SilkCast play command: the player starts at getOverriddenStarTime() and, for a
     * series, at the episode of getOverriddenIndexes().
     */
    public boolean getOverrideIndexesAndStarTime() {
        return overrideIndexesAndStarTime;
    }

    public void setOverrideIndexesAndStarTime(boolean overrideIndexesAndStarTime) {
        this.overrideIndexesAndStarTime = overrideIndexesAndStarTime;
    }

    public long getOverriddenStarTime() {
        return overriddenStarTime;
    }

    public void setOverriddenStarTime(long overriddenStarTime) {
        this.overriddenStarTime = overriddenStarTime;
    }

    /**
     * "season,series" indexes.
     */
    public String getOverriddenIndexes() {
        return overriddenIndexes;
    }

    public void setOverriddenIndexes(String overriddenIndexes) {
        this.overriddenIndexes = overriddenIndexes;
    }
}
