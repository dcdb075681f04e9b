/*
 * Builds a category tree of on-demand titles from middleware replies and writes every result into
 * the passed VodCategory objects: load, filter and loadVodContent all return null. load and filter
 * fetch the children of a category and, for each expandable series, a second level of episodes.
 * Each episode is then passed to loadVodContent for its playable details. Every request carries
 * the session id from Repository. load and loadVodContent retry up to four times and reopen the
 * session when the server answers "Vod not found" with code 404. Lists are sorted with the shared
 * orderComparator, and the find methods search the tree that Repository holds.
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

/**
 * Has only static members and keeps no state of its own beyond the two shared comparators.
 */
public class AMediatekaManager {

    /**
     * Fetches the details record for vc's image id and stores its _source.imdb string in a new
     * VodContentMini on vc. Any failure, network or a missing key, is swallowed, so vc keeps
     * whatever VodContentMini it had before.
     */
    public static void extractIMDb(VodCategory vc) {
        try {
            JSONObject jItem = new JSONObject(Net.getStringFromUrl(AppConfig.getVodDetailsUrl() + vc.getImageId(), null));
            JSONObject jItemSource = jItem.getJSONObject("_source");

            String imdb = jItemSource.getString("imdb");

            VodContentMini vodContentMini = new VodContentMini();
            vodContentMini.setImdb(imdb);
            vc.setVodContentMini(vodContentMini);
        }
        catch (Exception exception) {
            //do nothing
        }
    }

    /**
     * Poster ids are offset by one from image ids: imageId 10 gives the poster base URL followed
     * by 9, while getBannerUrl uses 10 unchanged.
     */
    public static String getPosterUrl(int imageId) {
        return AppConfig.getPosterUrl() + (imageId - 1);
    }
    public static String getBannerUrl(int imageId) {
        return AppConfig.getBannerUrl() + imageId;
    }

    /**
     * Replaces category's children with the items of its branch, sorted by descending order, and
     * fills each expandable series with episodes whose content is also loaded. A null category
     * returns null at once. Every request and every retry pause blocks the calling thread.
     */
    static ServerResponse load(VodCategory category) {
        if (category == null) return null;

        try {

            JSONObject jsonObject = null;

            // Up to four attempts. An error reply reopens the session in the 404 "Vod not found"
            // case, or is logged otherwise, then pauses one second before the next try. A thrown
            // exception is only logged and retried without the pause. A reply without error ends
            // the loop early.
            for (int i = 0; i < 4; i++)
                try {
                    jsonObject = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl() + "?m=vod-tree-append&sid=" + Repository.getSessionId() + "&par=" + category.getId() + "&prv=0&cnt=1000&src=0", null));
                    String error = Priletra.isError(jsonObject);
                    if (error != null) {
                        if ("Vod not found".equals(error) && jsonObject.getInt("code") == 404)
                            SessionManager.openAndLogin();
                        else
                            Util.log("Load vod child contains some errors: " + error + "\nRetrying loadVodContent (" + i + ")");
                        Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                        continue;
                    }

                    break;
                } catch (Exception e) {
                    Util.log("Problem, while loading child vod cat [" + category.getName() + ":" + category.getId() + "] => " + e.toString() + "\nRetrying load " + i);
                }

            // The response is read before the child list is cleared, so if every attempt failed
            // the throw lands in the outer catch and the category keeps its previous children.
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            // Existing children are cleared in place, so any holder of the same list sees the new
            // content. A null list is replaced by a fresh one attached to category.
            List<VodCategory> vodCategoryList = category.getChildren();
            if (vodCategoryList != null)
                vodCategoryList.clear();
            else {
                vodCategoryList = new ArrayList<>();
                category.setChildren(vodCategoryList);
            }

            // The IMDb lookup runs only while no VodContentMini is attached, so a category that
            // already has one is not queried again.
            if (category.getVodContentMini() == null)
                extractIMDb(category);

            Util.log("Series vod content was retrieved: " + jsonArray.length() + " => " + jsonArray);

            // A missing key in any item throws to the outer catch. That stops the remaining items
            // and the final sort, but items already added stay in the list.
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject item = jsonArray.getJSONObject(i);
                VodCategory vodCategory = new VodCategory();
                vodCategory.setId(item.getInt("id"));
                vodCategory.setParentId(item.getInt("parid"));
                vodCategory.setDescription(item.getString("descr"));
                vodCategory.setName(item.getString("name"));
                vodCategory.setDescription(item.getString("descr"));
                vodCategory.setVodId(item.getInt("vodid")); // vod content id
                vodCategory.setCategory(item.getInt("type"));
                vodCategory.setAmediateka(true);
                vodCategory.setImageId(item.getInt("coverid")); // to create poster url

                // Items for which isBanner reports true once the fields above are set are dropped
                // here: they get no order or URLs and are not added.
                if (vodCategory.isBanner()) continue;

                vodCategory.setOrder(item.getInt("order"));

                // One flagnum value drives both the expandable and the series flag; how it maps to
                // each is decided inside VodCategory.
                int flagnum = item.getInt("flagnum");
                vodCategory.setExpandable(flagnum);
                vodCategory.setSeries(flagnum);
                vodCategory.setPosterUrl(getPosterUrl(vodCategory.getImageId()));
                vodCategory.setBannerUrl(getBannerUrl(vodCategory.getImageId()));

                vodCategory.setFlugNum(item.getInt("flagnum"));
                vodCategory.setType(item.getInt("type"));

                // The item is added before its episodes are requested, so it stays listed even if
                // the episode parse later throws.
                vodCategoryList.add(vodCategory);

                // Expandable series get a second request for their own branch, using the same
                // four-attempt retry as the request above.
                if (vodCategory.isSeries() && vodCategory.isExpandable() && !vodCategory.isBanner()) {
                    JSONObject jsonObject1 = null;
                    for (int j = 0; j < 4; j++)
                        try {
                            jsonObject1 = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl() + "?m=vod-tree-append&sid=" + Repository.getSessionId() + "&par=" + vodCategory.getId() + "&prv=0&cnt=1000&src=0", null));
                            String error = Priletra.isError(jsonObject1);
                            if (error != null) {
                                if ("Vod not found".equals(error) && jsonObject1.getInt("code") == 404)
                                    SessionManager.openAndLogin();
                                else
                                    Util.log("Load vod child contains some errors: " + error + "\nRetrying loadVodContent (" + j + ")");
                                Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                                continue;
                            }

                            break;
                        } catch (Exception e) {
                            Util.log("Problem, while loading child vod cat [" + vodCategory.getName() + ":" + vodCategory.getId() + "] => " + e.toString() + "\nRetrying load " + j);
                        }

                    // Episode parsing sits in the else branch, so it runs only when the series had
                    // no children list yet.
                    List<VodCategory> children = vodCategory.getChildren();
                    if (children != null)
                        children.clear();
                    else {
                        children = new ArrayList<>();
                        vodCategory.setChildren(children);

                        // If every attempt failed, jsonObject1 is null or an error reply: this series
                        // is left without episodes and the categories after it still load.
                        JSONArray jsonArray1 = jsonObject1 != null && jsonObject1.optJSONArray("data") != null ? jsonObject1.getJSONArray("data") : new JSONArray();
                        for (int k = 0; k < jsonArray1.length(); k++) {
                            JSONObject item1 = jsonArray1.getJSONObject(k);

                            VodCategory vodCategory1 = new VodCategory();
                            vodCategory1.setId(item1.getInt("id"));
                            vodCategory1.setParentId(item1.getInt("parid"));
                            vodCategory1.setDescription(item1.getString("descr"));
                            vodCategory1.setName(item1.getString("name"));
                            vodCategory1.setDescription(item1.getString("descr"));
                            vodCategory1.setVodId(item1.getInt("vodid")); // vod content id

                            // Entries whose vodId is 0 are skipped before the remaining fields are
                            // read, so they never reach loadVodContent.
                            if (vodCategory1.getVodId() == 0) continue;

                            vodCategory1.setCategory(item1.getInt("type"));
                            vodCategory1.setOrder(item1.getInt("order"));
                            vodCategory1.setAmediateka(true);
                            vodCategory1.setImageId(item1.getInt("coverid"));

                            int flagnum1 = item1.getInt("flagnum");
                            vodCategory1.setExpandable(flagnum1);
                            vodCategory1.setSeries(flagnum1);
                            // episodes use the images of the top category
                            vodCategory1.setPosterUrl(getPosterUrl(category.getImageId()));
                            vodCategory1.setBannerUrl(getBannerUrl(category.getImageId()));

                            vodCategory1.setFlugNum(item1.getInt("flagnum"));
                            vodCategory1.setType(item1.getInt("type"));

                            children.add(vodCategory1);
                        }

                        // Episodes are sorted first, so loadVodContent fetches them in display
                        // order. Each call is a separate blocking request with its own retries.
                        if (children.size() > 0) {
                            Collections.sort(children, orderComparator);
                            for (int j = 0; j < children.size(); j++)
                                loadVodContent(children.get(j));
                        }
                    }
                }
            }

            // Sorting happens only after every item parsed; orders 1, 5, 3 end up as 5, 3, 1.
            if (vodCategoryList.size() > 0) Collections.sort(vodCategoryList, orderComparator);

            Util.log("series expand finish");
        }
        catch (Exception ex) {
            // Ending here leaves whatever was already written into category in place; the caller
            // still gets null.
            Util.log("problem in parse(VodCategory vodCategory): " + ex.toString());
        }

        // The method always returns null. Its result is written into the children of category.
        return null;
    }

    /**
     * Unlike load, there is no retry, no null check and no session reopen. One failing request or
     * malformed item aborts the rest of its own category only, because the try sits inside the
     * loop; the remaining categories in the list are still loaded.
     */
    public static ServerResponse filter(List<VodCategory> vodCategories) {
        // Each category gets a single request with no retry. The history and favorites matching
        // below runs only while a user is logged in.
        for(VodCategory category : vodCategories) {
            try {
                JSONObject jsonObject = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl() + "?m=vod-tree-append&sid=" + Repository.getSessionId() + "&par=" + category.getId() + "&prv=0&cnt=1000&src=0", null));
                List<VodCategory> vodCategoryList = category.getChildren();
                if (vodCategoryList != null)
                    vodCategoryList.clear();
                else {
                    vodCategoryList = new ArrayList<>();
                    category.setChildren(vodCategoryList);
                }
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    VodCategory vodCategory = new VodCategory();
                    vodCategory.setId(item.getInt("id"));
                    vodCategory.setParentId(item.getInt("parid"));
                    vodCategory.setDescription(item.getString("descr"));
                    vodCategory.setName(item.getString("name"));
                    vodCategory.setDescription(item.getString("descr"));
                    vodCategory.setVodId(item.getInt("vodid")); // vod content id
                    vodCategory.setCategory(item.getInt("type"));
                    vodCategory.setAmediateka(true);
                    vodCategory.setImageId(item.getInt("coverid")); // to create poster url

                    // This runs before the banner check, so banner items are still matched against
                    // history and favorites even though they are not added as children. Only the
                    // first history entry whose id equals the image id is used, and its position j
                    // becomes the index that historyIndexComparator orders by.
                    if(Repository.isLoggedIn()) {
                        for (int j = 0; j < RepositoryK.Companion.getHistoryInfo().size(); j++) {
                            VodPref pref = RepositoryK.Companion.getHistoryInfo().get(j);
                            if (pref.getId() == vodCategory.getImageId()) {
                                vodCategory.setVodPref(pref);
                                vodCategory.setHistoryIndex(j);
                                RepositoryK.Companion.addToHistoryList(vodCategory);
                                break;
                            }
                        }

                        // The item is added to the favorites list once when any favorite id equals
                        // its image id; break stops duplicate ids from adding it twice.
                        for (int fid : RepositoryK.Companion.getFavoriteIds())
                            if (fid == vodCategory.getImageId()) {
                                RepositoryK.Companion.addToFavoriteList(vodCategory);
                                break;
                            }
                    }

                    if (vodCategory.isBanner()) continue;

                    vodCategory.setOrder(item.getInt("order"));

                    int flagnum = item.getInt("flagnum");
                    vodCategory.setExpandable(flagnum);
                    vodCategory.setSeries(flagnum);
                    vodCategory.setPosterUrl(getPosterUrl(vodCategory.getImageId()));
                    vodCategory.setBannerUrl(getBannerUrl(vodCategory.getImageId()));

                    vodCategory.setFlugNum(item.getInt("flagnum"));
                    vodCategory.setType(item.getInt("type"));

                    vodCategoryList.add(vodCategory);

                    if (vodCategory.isSeries() && vodCategory.isExpandable() && !vodCategory.isBanner()) {

                        // With no retry, a failed or malformed reply here throws straight to this
                        // category's catch. That leaves its later items unparsed and its list
                        // unsorted.
                        JSONObject jsonObject1 = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl() + "?m=vod-tree-append&sid=" + Repository.getSessionId() + "&par=" + vodCategory.getId() + "&prv=0&cnt=1000&src=0", null));

                        List<VodCategory> children = vodCategory.getChildren();
                        if (children != null)
                            children.clear();
                        else {
                            children = new ArrayList<>();
                            vodCategory.setChildren(children);

                            JSONArray jsonArray1 = jsonObject1.getJSONArray("data");
                            for (int k = 0; k < jsonArray1.length(); k++) {
                                JSONObject item1 = jsonArray1.getJSONObject(k);

                                VodCategory vodCategory1 = new VodCategory();
                                vodCategory1.setId(item1.getInt("id"));
                                vodCategory1.setParentId(item1.getInt("parid"));
                                vodCategory1.setDescription(item1.getString("descr"));
                                vodCategory1.setName(item1.getString("name"));
                                vodCategory1.setDescription(item1.getString("descr"));
                                vodCategory1.setVodId(item1.getInt("vodid")); // vod content id

                                if (vodCategory1.getVodId() == 0) continue;

                                vodCategory1.setCategory(item1.getInt("type"));
                                vodCategory1.setOrder(item1.getInt("order"));
                                vodCategory1.setAmediateka(true);
                                vodCategory1.setImageId(item1.getInt("coverid")); // to create poster url

                                int flagnum1 = item1.getInt("flagnum");
                                vodCategory1.setExpandable(flagnum1);
                                vodCategory1.setSeries(flagnum1);
                                // Unlike load, episodes here take poster and banner from their own
                                // image id rather than the top category's.
                                vodCategory1.setPosterUrl(getPosterUrl(vodCategory1.getImageId()));
                                vodCategory1.setBannerUrl(getBannerUrl(vodCategory1.getImageId()));

                                vodCategory1.setFlugNum(item1.getInt("flagnum"));
                                vodCategory1.setType(item1.getInt("type"));

                                children.add(vodCategory1);
                            }

                            if (children.size() > 0) {
                                Collections.sort(children, orderComparator);
                                for (int j = 0; j < children.size(); j++)
                                    loadVodContent(children.get(j));
                            }
                        }
                    }
                }

                if (vodCategoryList.size() > 0) Collections.sort(vodCategoryList, orderComparator);
                Util.log("series expand finish");
            }
            catch (Exception ex) {
                Util.log("problem in parse(VodCategory vodCategory): " + ex.toString());
            }
        }
        return null;
    }

    /**
     * Fetches the expanded details for category's vodId and stores them as a new VodContent on
     * category. A null category returns null at once. The content is stored only when every
     * required field parses; any failure leaves the previous VodContent in place.
     */
    public static ServerResponse loadVodContent(VodCategory category) {
        if (category == null) return null;

        try {
            JSONObject jsonObject = null;

            // Same four-attempt retry as in load, but against the expand request keyed by vodId
            // instead of the tree id.
            for (int i = 0; i < 4; i++)
                try {
                    jsonObject = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl() + "?m=vod-expand&sid=" + Repository.getSessionId() + "&vid=" + category.getVodId() + "&key=AMEDIATEKA", null));

                    String error = Priletra.isError(jsonObject);
                    if (error != null) {
                        if ("Vod not found".equals(error) && jsonObject.getInt("code") == 404)
                            SessionManager.openAndLogin();
                        else
                            Util.log("Load vod content contains some errors: " + error + "\nRetrying loadVodContent (" + i + ")");
                        Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                        continue;
                    }

                    break;
                } catch (Exception e) {
                    Util.log("Problem, while loading child vod cat [" + category.getName() + ":" + category.getId() + "] => " + e.toString() + "\nRetrying load " + i);
                }

            // If all four attempts threw, jsonObject is still null and this line throws. The outer
            // catch then skips everything below, so category keeps its old content.
            JSONObject item = jsonObject.getJSONObject("data");

            Util.log("Vod content was retrieved: " + item);

            VodContent vodContent = new VodContent();
            vodContent.setId(item.getInt("id"));
            vodContent.setName(item.getString("name"));
            vodContent.setDescription(item.getString("descr"));
            vodContent.setGenre(item.getString("genres"));
            vodContent.setCountry(item.getString("country"));
            vodContent.setIconUrl(AppConfig.getPosterUrl() + item.getInt("iconid"));
            vodContent.setCoverUrl(AppConfig.getBannerUrl() + item.getInt("coverid"));
            // The year arrives as a string: "2019" becomes 2019. A non-numeric value throws
            // NumberFormatException and drops the whole content.
            vodContent.setYear(Integer.valueOf(item.getString("year")));
            vodContent.setCast(item.getString("cast"));

            // play is optional; without it canPlay is never set here and keeps whatever VodContent
            // starts with.
            if (item.has("play")) {
                Util.log(category.getName() + " => Can play -> " + item.getInt("play"));
                vodContent.setCanPlay(item.getInt("play"));
            }
            else
                Util.log("Vod content Can play -> has no play value");

            // This has its own try, so a malformed groups value is only logged and the parse goes
            // on. A non-empty array marks the content TV-only, and an empty one sets false.
            try {
                if (item.has("groups")) {
                    JSONArray groups = item.getJSONArray("groups");
                    vodContent.setOnlyTV(groups != null && groups.length() > 0);
                }
            } catch (Exception e) {
                Util.log("Problem, while getting groups: " + e.toString());
            }

            if (item.has("season")) {
                vodContent.setSeason(item.getString("season"));
            }
            if (item.has("episode")) {
                vodContent.setEpisode(item.getString("episode"));
            }
            if (item.has("contents")) {
                JSONArray content = item.getJSONArray("contents");
                for (int i = 0; i < content.length(); i++) {
                    JSONObject jsonItem = content.getJSONObject(i);
                    VodContentQuality quality = new VodContentQuality();
                    quality.setId(jsonItem.getInt("id"));
                    quality.setType(jsonItem.getInt("type"));
                    quality.setName(jsonItem.getString("name"));

                    // Audio languages come as a comma list: "rus,eng" gives two entries.
                    // Arrays.asList returns a fixed-size list, so adding to it later throws.
                    String audioStr = jsonItem.getString("audios");
                    List<String> audioList = Arrays.asList(audioStr.split(","));
                    quality.setLanguageList(audioList);
                    quality.setDuration(jsonItem.getInt("length"));
                    vodContent.getQualities().add(quality);
                }

                // An empty pix URL is replaced by the media URL inside AppConfig itself, so the
                // fallback persists for every later call.
                if (Util.isEmptyOrNullOrNullStr(AppConfig.getVodPixUrl())) {
                    AppConfig.setVodPixUrl(AppConfig.getMediaUrl());
                }

                if (!Util.isEmptyOrNullOrNullStr(AppConfig.getVodPixUrl())) {
                    // Only the quality matching the stored preference for the current activity is
                    // used to fetch pix info. If none matches, no request is made.
                    VodContentQuality requirePixQual = vodContent.getQuality(HelperPref.Companion.getVodQuality(App.getCurrentActivity()));
                    if (requirePixQual != null) {
                        try {
                            // 1000 ms, passed twice to the request below.
                            int timeout = (int) TimeUnit.SECONDS.toMillis(1);
                            JSONObject pixInfo = new JSONObject(Net.getStringFromUrl(AppConfig.getVodPixUrl() + requirePixQual.getId() + "/pix/info.json", timeout, timeout));

                            Util.log("Loaded amedia pix info: " + pixInfo, Util.LogType.INFO);
                            VodPixInfo vodPixInfo = new Gson().fromJson(pixInfo.toString(), VodPixInfo.class);

                            // The single parsed VodPixInfo instance is shared by every quality,
                            // not only the one it was loaded for. Any failure in this block is
                            // printed and ignored, so the content is still stored.
                            for (VodContentQuality quality : vodContent.getQualities())
                                quality.setVodPixInfo(vodPixInfo);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }

            category.setVodContent(vodContent);
            Util.log("content: " + vodContent);
        } catch (Exception ex) {
            Util.log("problem in parseVodContent: " + ex.toString());
        }

        return null;
    }

    /**
     * Shared instance used to sort children in load and filter; it orders by descending order
     * value.
     */
    public static AMediatekaManager.OrderComparator orderComparator = new OrderComparator();

    /**
     * Shared instance that orders by ascending history index: indices 2, 0, 1 come out as 0, 1, 2.
     */
    public static AMediatekaManager.HistoryIndexComparator historyIndexComparator = new HistoryIndexComparator();

    public static class OrderComparator implements Comparator<VodCategory> {
        @Override
        public int compare(VodCategory lhs, VodCategory rhs) {
            // Subtracting lhs from rhs reverses the natural order, so the largest order value
            // comes first.
            return rhs.getOrder() - lhs.getOrder();
        }
    }

    public static class HistoryIndexComparator implements Comparator<VodCategory> {
        @Override
        public int compare(VodCategory lhs, VodCategory rhs) {
            // A smaller history index, meaning an earlier position in the history info list, sorts
            // first.
            return lhs.getHistoryIndex() - rhs.getHistoryIndex();
        }
    }

    /**
     * Searches only the top level of the repository list and returns the first category with that
     * id, or null.
     */
    public static VodCategory findTopVodCategoryById(int id) {
        for(VodCategory vc : Repository.getaMediatekaList())
            if(vc.getId() == id)
                return vc;

        return null;
    }

    /**
     * A null list gives null. Otherwise the first element with the id is returned, checking only
     * this one level.
     */
    public static VodCategory findVodCategoryById(List<VodCategory> list, int id) {
        if(list == null) return null;

        for(VodCategory vc : list)
            if(vc.getId() == id)
                return vc;

        return null;
    }

    /**
     * Looks one level down and returns the parent of the first child whose image id matches. Null
     * top entries, null child lists and null children are skipped, and the top categories' own
     * image ids are never compared.
     */
    public static VodCategory findTopVodCategoryByImageId(int imageId) {
        if(Repository.getaMediatekaList() == null) return null;

        for(VodCategory topVodCat : Repository.getaMediatekaList())
            if(topVodCat != null && topVodCat.getChildren() != null)
                for(VodCategory subVodCat : topVodCat.getChildren()) {
                    if(subVodCat != null && subVodCat.getImageId() == imageId)
                        return topVodCat;
                }

        return null;
    }
}
