/*
 * Fetches the video-on-demand catalogue tree from the middleware and fills VodCategory objects in
 * place. load and filter request a category's children through the vod-tree-append call, skip
 * banner entries, expand series one more level and sort each level with the shared descending
 * OrderComparator. Episodes that carry a vod id then get their details from loadVodContent through
 * the vod-expand call. Every network call returns its body synchronously, so it blocks the calling
 * thread, and the retry loops can also sleep that thread for a second. The loaders return null;
 * their results appear only in the categories passed in and in the Repository lists, which
 * findTopVodCategoryByImageId later searches.
 */
package com.priletra.generic.android.mobile.tv.networking;

import com.google.gson.Gson;
import com.priletra.android.tools.Net;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.android.tools.base.vod.VodContent;
import com.priletra.android.tools.base.vod.VodContentMini;
import com.priletra.android.tools.base.vod.VodContentQuality;
import com.priletra.android.tools.base.vod.VodPixInfo;
import com.priletra.android.tools.base.vod.VodPref;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.App;
import com.priletra.generic.android.mobile.tv.helper.HelperPref;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.generic.android.mobile.tv.repository.RepositoryK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideotekaManager {

    /**
     * Replaces the children of vodCategory with the entries the middleware lists under its id,
     * then loads episodes and their details for each series child. The caller reads
     * vodCategory.getChildren() afterwards. A null category returns at once without any request.
     */
    public static ServerResponse load(VodCategory vodCategory) {

        if (vodCategory == null) return null;

        // Stays null if every attempt throws; otherwise holds the response of the last attempt
        // made.
        JSONObject jsonObject = null;

        // retry up to four times
        for (int i = 0; i < 4; i++) {
            try {
                // The URL is rebuilt on each attempt so that a session id renewed by openAndLogin
                // is used by the next try; par carries the id of the category whose children are
                // wanted.
                String url = AppConfig.getMiddlewareUrl() + "?m=vod-tree-append&sid=" + Repository.getSessionId() + "&par=" + vodCategory.getId() + "&prv=0&cnt=1000&src=0";

                String result = Net.getStringFromUrl(url, null);
                jsonObject = new JSONObject(result);

                String error = Priletra.isError(jsonObject);
                if (error != null) {

                    // A 404 "Vod not found" triggers a fresh login before the next attempt. getInt
                    // throws if the error response has no code, which sends this attempt to the
                    // catch instead.
                    if ("Vod not found".equals(error) && jsonObject.getInt("code") == 404) {
                        SessionManager.openAndLogin();
                    } else {
                        Util.log("Load vod contains some errors: " + error + "\nRetrying loadVodContent (" + i + ")");
                    }
                    // Only error responses wait one second between attempts; four error responses
                    // in a row add up to four seconds of pauses.
                    Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                    continue;
                }

                break; //we have got our result
            } catch (Exception e) {
                // Thrown exceptions, such as a failed request or a body that is not JSON, are
                // logged and retried at once without the pause.
                Util.log("Problem, while loading child vod cat [" + vodCategory.getName() + ":" + vodCategory.getId() + "] => " + e.toString() + "\nRetrying load " + i);
            }
        }

        try {

            // Read before the children are cleared: if every attempt failed, this throws into the
            // catch below and the category keeps its old children.
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            // An existing list object is reused, so anything holding that reference sees the new
            // children.
            List<VodCategory> categories;
            if (vodCategory.getChildren() != null) {
                vodCategory.getChildren().clear();
                categories = vodCategory.getChildren();
            } else {
                categories = new ArrayList<>();
                vodCategory.setChildren(categories);
            }

            // The rating lookup runs only while no VodContentMini is set; a failed lookup leaves
            // it null, so the next load tries again.
            if (vodCategory.getVodContentMini() == null) { //means mini is null
                extractIMDb(vodCategory);
            }

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject vodCatObj = jsonArray.getJSONObject(i);

                VodCategory tempCategory = new VodCategory();
                tempCategory.setId(vodCatObj.getInt("id"));
                tempCategory.setParentId(vodCatObj.getInt("parid"));
                tempCategory.setDescription(vodCatObj.getString("descr"));
                tempCategory.setName(vodCatObj.getString("name"));
                tempCategory.setDescription(vodCatObj.getString("descr"));
                tempCategory.setVodId(vodCatObj.getInt("vodid"));
                tempCategory.setCategory(vodCatObj.getInt("type"));

                // Banners are dropped before order, flags and cover id are read, so a banner entry
                // lacking those fields does not abort the parse.
                if (tempCategory.isBanner()) continue;

                tempCategory.setOrder(vodCatObj.getInt("order"));

                int flugNum = vodCatObj.getInt("flagnum");
                tempCategory.setExpandable(flugNum);
                tempCategory.setSeries(flugNum);
                tempCategory.setImageId(vodCatObj.getInt("coverid"));
                tempCategory.setPosterUrl(getPosterUrl(tempCategory.getImageId()));
                tempCategory.setBannerUrl(getBannerUrl(tempCategory.getImageId()));
                // The parent's flag number and type are overwritten for each child, so after the
                // loop they hold the values of the last entry read, including episodes read in the
                // expand branch below.
                vodCategory.setFlugNum(flugNum);
                vodCategory.setType(vodCatObj.getInt("type"));

                categories.add(tempCategory);

                // isBanner is already false here because banners were skipped above; one extra
                // request sequence runs for each child that is both series and expandable.
                if (tempCategory.isSeries() && tempCategory.isExpandable() && !tempCategory.isBanner()) {

                    JSONObject expandJsonObject = null;

                    // retry up to four times, keeping the last parsed response
                    for (int i1 = 0; i1 < 4; i1++) {
                        try {
                            // Same request as the outer one, with the child's id as par, so the
                            // response lists the episodes of this series.
                            String expandUrl = AppConfig.getMiddlewareUrl() + "?m=vod-tree-append&sid=" + Repository.getSessionId() + "&par=" + tempCategory.getId() + "&prv=0&cnt=1000&src=0";
                            String expandResult = Net.getStringFromUrl(expandUrl, null);
                            expandJsonObject = new JSONObject(expandResult);

                            String error = Priletra.isError(expandJsonObject);

                            if (error != null) {
                                if ("Vod not found".equals(error) && expandJsonObject.getInt("code") == 404) {
                                    SessionManager.openAndLogin();
                                } else {
                                    Util.log("Load vod contains some errors: " + error + "\nRetrying loadVodContent (" + i1 + ")");
                                }
                                Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                                continue;
                            }

                            break;
                        } catch (Exception e) {
                            Util.log("Problem, while loading child vod cat [" + tempCategory.getName() + ":" + tempCategory.getId() + "] => " + e.toString() + "\nRetrying load " + i1);
                        }
                    }

                    List<VodCategory> expandCategories = tempCategory.getChildren();

                    if (expandCategories != null) {
                        expandCategories.clear();
                    } else {
                        expandCategories = new ArrayList<>();
                        tempCategory.setChildren(expandCategories);

                        // If all four attempts failed, expandJsonObject is null or an error
                        // response: this child is left without episodes, and later siblings are
                        // still added and sorted.
                        JSONArray expandJsonArray = expandJsonObject != null && expandJsonObject.optJSONArray("data") != null ? expandJsonObject.getJSONArray("data") : new JSONArray();

                        for (int j = 0; j < expandJsonArray.length(); j++) {

                            JSONObject expandObject = expandJsonArray.getJSONObject(j);

                            VodCategory tempExpand = new VodCategory();

                            tempExpand.setId(expandObject.getInt("id"));
                            tempExpand.setParentId(expandObject.getInt("parid"));
                            tempExpand.setDescription(expandObject.getString("descr"));
                            tempExpand.setName(expandObject.getString("name"));
                            tempExpand.setDescription(expandObject.getString("descr"));
                            tempExpand.setVodId(expandObject.getInt("vodid"));

                            // Entries with vod id 0 are dropped before type, order and flags are
                            // read; loadVodContent builds its request from the vod id.
                            if (tempExpand.getVodId() != 0)// only entries that have a vod id
                            {
                                tempExpand.setCategory(expandObject.getInt("type"));
                                tempExpand.setOrder(expandObject.getInt("order"));

                                flugNum = expandObject.getInt("flagnum");
                                tempExpand.setExpandable(flugNum);
                                tempExpand.setSeries(flugNum);
                                tempExpand.setImageId(expandObject.getInt("coverid"));
                                tempExpand.setPosterUrl(getPosterUrl(tempExpand.getImageId()));
                                tempExpand.setBannerUrl(getBannerUrl(tempExpand.getImageId()));
                                vodCategory.setFlugNum(flugNum);
                                vodCategory.setType(expandObject.getInt("type"));

                                expandCategories.add(tempExpand);
                            }
                        }

                        // Sorting is by descending order: episodes with orders 1, 5 and 3 end up
                        // as 5, 3, 1.
                        if (expandCategories.size() > 0) {
                            Collections.sort(expandCategories, orderComparator);
                        }

                        // Details are fetched one episode after another; a failing episode costs
                        // up to four requests and up to four seconds of pauses before the next one
                        // starts.
                        for (int j = 0; j < expandCategories.size(); j++) {
                            loadVodContent(expandCategories.get(j));
                        }
                    }
                }
            }

            // Top-level children are sorted only after every series below them has been expanded.
            if (categories.size() > 0) {
                Collections.sort(categories, orderComparator);
            }

            Util.log("series expand finish");

        } catch (Exception e) {
            // Any parse failure ends the whole load; children already added stay in the list and
            // remain unsorted.
            Util.log("problem in parse(VodCategory vodCategory): " + e.toString());
        }

        return null;
    }

    /**
     * For each category, refreshes two levels of children without retries. For a logged-in user it
     * also adds matching entries to the history and favorite lists. A failure ends only the
     * category it happens in. Always returns null.
     */
    public static ServerResponse filter(List<VodCategory> vodCategories) {
        // A null list throws before the loop starts; each category is then handled inside its own
        // try.
        for (VodCategory tempCategory : vodCategories) {
            try {

                String expandUrl = AppConfig.getMiddlewareUrl() + "?m=vod-tree-append&sid=" + Repository.getSessionId() + "&par=" + tempCategory.getId() + "&prv=0&cnt=1000&src=0";
                String expandResult = Net.getStringFromUrl(expandUrl, null);
                // There is no retry and no Priletra.isError check here. A response without "data"
                // throws and stops this category; the remaining ones in the list still load.
                final JSONObject expandJsonObject = new JSONObject(expandResult);
                // A request or JSON failure above leaves the old children untouched; a missing
                // data array below throws after they have been cleared.
                List<VodCategory> expandCategories = tempCategory.getChildren();
                if (expandCategories != null) {
                    expandCategories.clear();
                } else {
                    expandCategories = new ArrayList<>();
                    tempCategory.setChildren(expandCategories);
                }
                JSONArray expandJsonArray = expandJsonObject.getJSONArray("data");

                for (int j = 0; j < expandJsonArray.length(); j++) {

                    JSONObject expandObject = expandJsonArray.getJSONObject(j);

                    VodCategory tempExpand = new VodCategory();

                    tempExpand.setId(expandObject.getInt("id"));
                    tempExpand.setParentId(expandObject.getInt("parid"));
                    tempExpand.setDescription(expandObject.getString("descr"));
                    tempExpand.setName(expandObject.getString("name"));
                    tempExpand.setDescription(expandObject.getString("descr"));
                    tempExpand.setVodId(expandObject.getInt("vodid"));
                    tempExpand.setCategory(expandObject.getInt("type"));

                    // Banners are skipped before order, flags and cover id are read, as in load.
                    if (tempExpand.isBanner()) continue;

                    tempExpand.setOrder(expandObject.getInt("order"));

                    int flugNum = expandObject.getInt("flagnum");
                    tempExpand.setExpandable(flugNum);
                    tempExpand.setSeries(flugNum);
                    tempExpand.setImageId(expandObject.getInt("coverid"));

                    // An entry goes to the history list at most once per pass, at the first stored
                    // entry whose id equals its cover id; historyIndex records that position, for
                    // example 2 when the third stored entry matches.
                    if (Repository.isLoggedIn()) {
                        for (int i = 0; i < RepositoryK.Companion.getHistoryInfo().size(); i++) {
                            VodPref vodPref = RepositoryK.Companion.getHistoryInfo().get(i);
                            if (vodPref.getId() == tempExpand.getImageId()) {
                                tempExpand.setVodPref(vodPref);
                                tempExpand.setHistoryIndex(i);
                                RepositoryK.Companion.addToHistoryList(tempExpand);
                                break;
                            }
                        }

                        // The loop stops at the first match, so a cover id listed twice among the
                        // favorite ids adds the entry once.
                        for (Integer favorId : RepositoryK.Companion.getFavoriteIds()) {
                            if (favorId == tempExpand.getImageId()) {
                                RepositoryK.Companion.addToFavoriteList(tempExpand);
                                break;
                            }
                        }
                    }

                    tempExpand.setPosterUrl(getPosterUrl(tempExpand.getImageId()));
                    tempExpand.setBannerUrl(getBannerUrl(tempExpand.getImageId()));
                    tempCategory.setFlugNum(flugNum);
                    tempCategory.setType(expandObject.getInt("type"));
                    expandCategories.add(tempExpand);

                    // Series children get one more level without retries; a failed request or
                    // missing data array throws to the catch below, so later children of this
                    // category are not added and its list is not sorted.
                    if (tempExpand.isSeries() && tempExpand.isExpandable() && !tempExpand.isBanner()) {
                        String seriesUrl = AppConfig.getMiddlewareUrl() + "?m=vod-tree-append&sid=" + Repository.getSessionId() + "&par=" + tempExpand.getId() + "&prv=0&cnt=1000&src=0";
                        JSONObject seriesJsonObject = new JSONObject(Net.getStringFromUrl(seriesUrl, null));

                        List<VodCategory> seriesCategories = tempExpand.getChildren();
                        if (seriesCategories != null) {
                            seriesCategories.clear();
                        } else {
                            seriesCategories = new ArrayList<>();
                            tempExpand.setChildren(seriesCategories);

                            JSONArray seriesJsonArray = seriesJsonObject.getJSONArray("data");

                            for (int k = 0; k < seriesJsonArray.length(); k++) {

                                JSONObject seriesObject = seriesJsonArray.getJSONObject(k);

                                VodCategory tempSeries = new VodCategory();

                                tempSeries.setId(seriesObject.getInt("id"));
                                tempSeries.setParentId(seriesObject.getInt("parid"));
                                tempSeries.setDescription(seriesObject.getString("descr"));
                                tempSeries.setName(seriesObject.getString("name"));
                                tempSeries.setDescription(seriesObject.getString("descr"));
                                tempSeries.setVodId(seriesObject.getInt("vodid"));

                                // Entries with vod id 0 are skipped, as in load, because
                                // loadVodContent requests details by vod id.
                                if (tempSeries.getVodId() != 0) {
                                    tempSeries.setCategory(seriesObject.getInt("type"));
                                    tempSeries.setOrder(seriesObject.getInt("order"));

                                    int seriesFlugNum = seriesObject.getInt("flagnum");
                                    tempSeries.setExpandable(seriesFlugNum);
                                    tempSeries.setSeries(seriesFlugNum);
                                    tempSeries.setImageId(seriesObject.getInt("coverid"));
                                    tempSeries.setPosterUrl(getPosterUrl(tempSeries.getImageId()));
                                    tempSeries.setBannerUrl(getBannerUrl(tempSeries.getImageId()));
                                    // These write to the top category passed in, not to
                                    // tempExpand, so it ends with the flag number and type of the
                                    // last entry read at either level.
                                    tempCategory.setFlugNum(seriesFlugNum);
                                    tempCategory.setType(seriesObject.getInt("type"));

                                    seriesCategories.add(tempSeries);
                                }
                            }

                            // Episodes are sorted before their details are loaded, so
                            // loadVodContent runs in descending order.
                            if (seriesCategories.size() > 0) {
                                Collections.sort(seriesCategories, orderComparator);

                                for (int k = 0; k < seriesCategories.size(); k++) {
                                    loadVodContent(seriesCategories.get(k));
                                }
                            }
                        }
                    }
                }

                if (expandCategories.size() > 0) {
                    Collections.sort(expandCategories, orderComparator);
                }

                Util.log("series expand finish");
            } catch (Exception e) {
                Util.log("problem in parse(VodCategory vodCategory): " + e.toString());
            }
        }

        return null;

    }

    /**
     * Requests the details document for the category's image id and stores its _source.imdb string
     * in a new VodContentMini. Any failure, including a missing field, is swallowed and the
     * existing VodContentMini is kept.
     */
    public static void extractIMDb(VodCategory vodCategory) {
        String result = null;

        try {
            String vodDetailsUrl = AppConfig.getVodDetailsUrl() + vodCategory.getImageId();
            result = Net.getStringFromUrl(vodDetailsUrl, null);

            JSONObject root = null;
            root = new JSONObject(result);
            String imdbString = root.getJSONObject("_source").getString("imdb");

            VodContentMini vodContentMini = new VodContentMini();
            vodContentMini.setImdb(imdbString);
            vodCategory.setVodContentMini(vodContentMini);

        } catch (Exception ignored) {
            // leave the rating unset
        }
    }

    /**
     * The id is appended to the configured base: id 42 gives the poster base followed by 42.
     */
    public static String getPosterUrl(int id) {
        return AppConfig.getPosterUrl() + id;
    }

    /**
     * Built the same way as poster URLs, from the banner base.
     */
    private static String getBannerUrl(int id) {
        return AppConfig.getBannerUrl() + id;
    }

    /**
     * Fetches full details for vodCategory's vod id and attaches a new VodContent to it. Retries
     * follow the same rules as in load: a 404 "Vod not found" triggers a login, error responses
     * wait a second and thrown exceptions retry at once.
     */
    public static ServerResponse loadVodContent(VodCategory vodCategory) {

        if (vodCategory == null) return null;

        JSONObject jsonObject = null;

        // retry up to four times
        for (int i = 0; i < 4; i++) {
            try {

                String url = AppConfig.getMiddlewareUrl() + "?m=vod-expand&sid=" + Repository.getSessionId() + "&vid=" + vodCategory.getVodId() + "&key=" + (vodCategory.isAmediateka() ? "AMEDIATEKA" : "SILKVOD");
                String result = Net.getStringFromUrl(url, null);
                jsonObject = new JSONObject(result);

                String error = Priletra.isError(jsonObject);

                if (error != null) {

                    if ("Vod not found".equals(error) && jsonObject.getInt("code") == 404) {
                        SessionManager.openAndLogin();
                    } else {
                        Util.log("Load vod contains some errors: " + error + "\nRetrying loadVodContent (" + i + ")");
                    }
                    Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                    continue;
                }

                break; //we have got our result

            } catch (Exception e) {
                Util.log("Problem, while loading child vod cat [" + vodCategory.getName() + ":" + vodCategory.getId() + "] => " + e.toString() + "\nRetrying load " + i);
            }
        }

        try {

            // Runs whatever the retry loop ended with; if every attempt threw, jsonObject is null
            // and this throws into the catch, so the category keeps its previous content.
            JSONObject dataObject = jsonObject.getJSONObject("data");
            VodContent vodContent = new VodContent();

            vodContent.setId(dataObject.getInt("id"));
            vodContent.setName(dataObject.getString("name"));
            vodContent.setDescription(dataObject.getString("descr"));
            vodContent.setGenre(dataObject.getString("genres"));
            vodContent.setCountry(dataObject.getString("country"));
            vodContent.setIconUrl(AppConfig.getPosterUrl() + dataObject.getInt("iconid"));
            vodContent.setCoverUrl(AppConfig.getBannerUrl() + dataObject.getInt("coverid"));
            // A year such as "2001" becomes 2001; a value that is not numeric throws
            // NumberFormatException and the whole content is discarded.
            vodContent.setYear(Integer.valueOf(dataObject.getString("year")));
            vodContent.setCast(dataObject.getString("cast"));

            // play is optional; without it canPlay keeps whatever default VodContent has.
            if (dataObject.has("play")) {
                Util.log(vodCategory.getName() + " => Can play -> " + dataObject.getInt("play"));
                vodContent.setCanPlay(dataObject.getInt("play"));
            } else {
                Util.log("Vod content Can play -> has no play value");
            }

            // Groups have their own try, so a malformed groups value only skips setOnlyTV; any
            // non-empty array sets it to true.
            try {
                if (dataObject.has("groups")) {
                    JSONArray groupsJsonArray = dataObject.getJSONArray("groups");
                    vodContent.setOnlyTV(groupsJsonArray != null && groupsJsonArray.length() > 0);
                }
            } catch (Exception e) {
                Util.log("Problem, while getting groups: " + e.toString());
            }

            if (dataObject.has("season")) {
                vodContent.setSeason(dataObject.getString("season"));
            }
            if (dataObject.has("episode")) {
                vodContent.setEpisode(dataObject.getString("episode"));
            }

            if (dataObject.has("contents")) {
                JSONArray contentsJsonArray = dataObject.getJSONArray("contents");

                for (int i = 0; i < contentsJsonArray.length(); i++) {
                    JSONObject contentObject = contentsJsonArray.getJSONObject(i);

                    VodContentQuality quality = new VodContentQuality();
                    quality.setId(contentObject.getInt("id"));
                    quality.setType(contentObject.getInt("type"));
                    quality.setName(contentObject.getString("name"));
                    // audios is split on commas with spaces kept: "ru,en" gives ru and en, while
                    // "ru, en" gives ru and " en".
                    quality.setLanguageList(Arrays.asList(contentObject.getString("audios").split(",")));
                    quality.setDuration(contentObject.getInt("length"));

                    vodContent.getQualities().add(quality);
                }

                // The media URL is stored in AppConfig as the pix URL, so later calls skip this
                // fallback; if both are empty the pix lookup below is skipped.
                if (Util.isEmptyOrNullOrNullStr(AppConfig.getVodPixUrl())) {
                    AppConfig.setVodPixUrl(AppConfig.getMediaUrl());
                }

                if (!Util.isEmptyOrNullOrNullStr(AppConfig.getVodPixUrl())) {

                    // Only the quality matching the user's saved preference is queried; its pix
                    // info is then given to every quality of this content.
                    VodContentQuality selectedQuality = vodContent.getQuality(HelperPref.Companion.getVodQuality(App.getCurrentActivity()));

                    if (selectedQuality != null) {

                        //We employ for timeout one second for response period
                        final int timeoutForPixInfo = (int) TimeUnit.SECONDS.toMillis(1);

                        try {
                            // Both timeout arguments get 1000 ms. Any failure here is only
                            // printed, and the content is still attached without pix info.
                            JSONObject vodPixJsonObject = new JSONObject(
                                    Net.getStringFromUrl(AppConfig.getVodPixUrl() + selectedQuality.getId() + "/pix/info.json", timeoutForPixInfo, timeoutForPixInfo));

                            Util.log("Loaded vod pix info: " + vodPixJsonObject, Util.LogType.INFO);

                            // Gson maps the JSON text onto VodPixInfo fields; the one instance is
                            // shared by all qualities.
                            VodPixInfo vodPixInfo = new Gson().fromJson(vodPixJsonObject.toString(), VodPixInfo.class);

                            for (VodContentQuality vodContentQuality : vodContent.getQualities()) {
                                vodContentQuality.setVodPixInfo(vodPixInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Set only after parsing has finished, so a failure above never leaves a partly filled
            // VodContent on the category.
            vodCategory.setVodContent(vodContent);

            Util.log("content: " + vodContent);


        } catch (Exception e) {
            Util.log("problem in parseVodContent: " + e.toString());
        }

        return null;
    }

    /**
     * Searches one level deep and returns the first top-level category in Repository's list with a
     * direct child whose image id equals coverId. Grandchildren are not matched; a null list or no
     * match gives null, and null entries are skipped.
     */
    public static VodCategory findTopVodCategoryByImageId(int coverId) {
        List<VodCategory> list = Repository.getVideotekaList();

        if (list == null) return null;

        for (VodCategory vodCategory : list) {
            if (vodCategory == null || vodCategory.getChildren() == null) continue;

            for (VodCategory vodCategory1 : vodCategory.getChildren()) {
                if (vodCategory1 == null) continue;

                if (vodCategory1.getImageId() == coverId) {
                    return vodCategory;
                }
            }
        }

        return null;
    }


    /**
     * One shared instance serves every sort in this class; the comparator keeps no state.
     */
    public static OrderComparator orderComparator = new OrderComparator();
    public static class OrderComparator implements Comparator<VodCategory> {

        @Override
        public int compare(VodCategory o1, VodCategory o2) {
            // Sorts by descending order: o1 with order 2 and o2 with order 7 give 5, which places
            // o2 first.
            return o2.getOrder() - o1.getOrder();
        }
    }
}
