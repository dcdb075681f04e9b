package com.priletra.android.tools.base.vod;

import android.graphics.Bitmap;

/**
 * One search hit (search service hits.hits[]._source) in Georgian and English, with its poster and,
 * once opened, the VodCategory made from it.
 */
public class SearchVod {

    /** hitType of a movie; other hit types are series. */
    public static final String HIT_TYPE_MOVIE = "movie";

    private String nameGe;
    private String nameEn;
    private String descriptionGe;
    private String descriptionEn;
    private String countryGe;
    private String countryEn;
    private String directorGe;
    private String directorEn;
    private String genreGe;
    private String genreEn;
    private String castCrewGe;
    private String castCrewEn;
    private String releaseYear;
    private int id;
    private int vodId;
    private int posterId;
    private String posterUrl;
    private String seasons;
    private String hitType;
    private boolean amediateka;
    private Bitmap poster;
    private VodCategory vodCategory;

    public String getNameGe() {
        return nameGe;
    }

    public void setNameGe(String nameGe) {
        this.nameGe = nameGe;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setDescriptionGe(String descriptionGe) {
        this.descriptionGe = descriptionGe;
    }

    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    public String getCountryGe() {
        return countryGe;
    }

    public void setCountryGe(String countryGe) {
        this.countryGe = countryGe;
    }

    public String getCountryEn() {
        return countryEn;
    }

    public void setCountryEn(String countryEn) {
        this.countryEn = countryEn;
    }

    public void setDirectorGe(String directorGe) {
        this.directorGe = directorGe;
    }

    public void setDirectorEn(String directorEn) {
        this.directorEn = directorEn;
    }

    public String getGenreGe() {
        return genreGe;
    }

    public void setGenreGe(String genreGe) {
        this.genreGe = genreGe;
    }

    public String getGenreEn() {
        return genreEn;
    }

    public void setGenreEn(String genreEn) {
        this.genreEn = genreEn;
    }

    public String getCastCrewGe() {
        return castCrewGe;
    }

    public void setCastCrewGe(String castCrewGe) {
        this.castCrewGe = castCrewGe;
    }

    public String getCastCrewEn() {
        return castCrewEn;
    }

    public void setCastCrewEn(String castCrewEn) {
        this.castCrewEn = castCrewEn;
    }

    public String getReleaseYear() {
        return releaseYear;
    }

    public void setReleaseYear(String releaseYear) {
        this.releaseYear = releaseYear;
    }

    /**
     * Category id of a series (vod-tree-append par).
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Content id of a movie (vod-expand vid).
     */
    public int getVodId() {
        return vodId;
    }

    public void setVodId(int vodId) {
        this.vodId = vodId;
    }

    /**
     * The coverId of the hit.
     */
    public int getPosterId() {
        return posterId;
    }

    public void setPosterId(int posterId) {
        this.posterId = posterId;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public void setSeasons(String seasons) {
        this.seasons = seasons;
    }

    public void setHitType(String hitType) {
        this.hitType = hitType;
    }

    /**
     * A movie (opened by its content) rather than a series (opened by its category tree): the hit
     * type is "movie" (any case).
     */
    public boolean isMovie() {
        return HIT_TYPE_MOVIE.equalsIgnoreCase(hitType);
    }

    public boolean isAmediateka() {
        return amediateka;
    }

    public void setAmediateka(boolean amediateka) {
        this.amediateka = amediateka;
    }

    public Bitmap getPoster() {
        return poster;
    }

    public void setPoster(Bitmap poster) {
        this.poster = poster;
    }

    /**
     * No poster to load: the hit has no cover id or poster URL.
     */
    public boolean noPoster() {
        return posterId <= 0 || posterUrl == null || posterUrl.isEmpty();
    }

    public VodCategory getVodCategory() {
        return vodCategory;
    }

    public void setVodCategory(VodCategory vodCategory) {
        this.vodCategory = vodCategory;
    }
}
