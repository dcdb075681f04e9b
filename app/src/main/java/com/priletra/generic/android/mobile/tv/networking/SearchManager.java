/*
 * Posts a search query as JSON to the configured search URL and turns each returned hit into a
 * SearchVod in the shared Repository search list. The nested DTO classes are serialized by Gson,
 * with their field names as the JSON keys, into a bool query: a weighted simple_query_string match
 * plus a must_not match on vodType. parse returns nothing useful; callers read results from the
 * repository list.
 */
package com.priletra.generic.android.mobile.tv.networking;

import com.google.gson.Gson;
import com.priletra.android.tools.Net;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.SearchVod;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.repository.Repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchManager {

    /**
     * Returns null on every path. A failure before the list is cleared leaves the previous results
     * in place.
     */
    public static ServerResponse parse(final MainActivity activity,
                                       String query) {
        try {
            String url = AppConfig.getSearchUrl();

            SearchRequestDTO searchRequestDTO = new SearchRequestDTO();
            searchRequestDTO.query.bool.must.simple_query_string.query = query;
            Gson gson = new Gson();
            String data = gson.toJson(searchRequestDTO);

            String result = Net.getStringFromUrl(url, data, "POST");
            JSONObject rootJson = new JSONObject(result);

            JSONArray hits = rootJson.getJSONObject("hits")
                    .getJSONArray("hits");

            if (hits == null) {
                return null;
            }

            // The existing list is cleared in place rather than replaced, so any holder of that
            // list sees the new results.
            List<SearchVod> searchList = Repository.getSearchList();
            if (searchList != null) {
                searchList.clear();
            } else {
                searchList = new ArrayList<>();
                Repository.setSearchList(searchList);
            }

            //parse all hits into the search list
            for (int i = 0; i < hits.length(); i++) {
                // Per-hit try. A hit missing a required key (nameGe, descriptionGe, countryGe,
                // releaseYear, castCrewGe, nameEn, descriptionEn, countryEn, castCrewEn, coverId
                // or hitType) throws, is logged and skipped, and the remaining hits still load.
                try {
                    JSONObject source = hits.getJSONObject(i).getJSONObject("_source");

                    SearchVod searchVod = new SearchVod();

                    searchVod.setNameGe(source.getString("nameGe"));
                    searchVod.setDescriptionGe(source.getString("descriptionGe"));
                    searchVod.setCountryGe(source.getString("countryGe"));
                    searchVod.setReleaseYear(source.getString("releaseYear"));

                    if(source.has("directorGe")){
                        searchVod.setDirectorGe(source.getString("directorGe"));
                    }

                    if(source.has("genreGe")){
                        searchVod.setGenreGe(source.getString("genreGe"));
                    }

                    searchVod.setCastCrewGe(source.getString("castCrewGe"));

                    if(source.has("id")){
                        searchVod.setId(source.getInt("id"));
                    }

                    if(source.has("vodId")){
                        searchVod.setVodId(source.getInt("vodId"));
                    }

                    searchVod.setNameEn(source.getString("nameEn"));
                    searchVod.setDescriptionEn(source.getString("descriptionEn"));
                    searchVod.setCountryEn(source.getString("countryEn"));

                    if(source.has("directorEn")){
                        searchVod.setDirectorEn(source.getString("directorEn"));
                    }

                    searchVod.setCastCrewEn(source.getString("castCrewEn"));
                    searchVod.setPosterId(source.getInt("coverId"));

                    // Poster URL is the configured prefix followed by coverId, for example coverId
                    // 123 appends "123".
                    String posterUrl = AppConfig.getPosterUrl() + searchVod.getPosterId();
                    searchVod.setPosterUrl(posterUrl);

                    if(source.has("seasons")){
                        searchVod.setSeasons(source.getString("seasons"));
                    }

                    if(source.has("genreEn")){
                        searchVod.setGenreEn(source.getString("genreEn"));
                    }

                    searchVod.setHitType(source.getString("hitType"));

                    // Each genre language falls back to the other, so a hit with only genreEn gets
                    // it in both.
                    if(searchVod.getGenreGe() == null){
                        searchVod.setGenreGe(searchVod.getGenreEn());
                    }

                    if(searchVod.getGenreEn() == null){
                        searchVod.setGenreEn(searchVod.getGenreGe());
                    }

                    // A hit counts as amediateka when vodType is absent or equals "Amediateka".
                    // Any other value marks it as not amediateka.
                    if(source.has("vodType")){
                        boolean isAmediateka = source.getString("vodType").equals("Amediateka");
                        searchVod.setAmediateka(isAmediateka);
                    }else{
                        searchVod.setAmediateka(true);
                    }



                    searchList.add(searchVod);
                } catch (Exception eS) {
                    Util.log("problem in search pars iteration: " + eS.toString());
                }

            }

        } catch (Exception eS) {
            Util.log("problem in search pars: " + eS.toString());
        }
        return null;
    }

    /**
     * Root of the request body. Gson writes it as {"query":{"bool":{"must":...,"must_not":...}}},
     * so field names, underscores included, must match the server's keys.
     */
    public static class SearchRequestDTO {
        public QueryDTO query = new QueryDTO();
    }

    public static class QueryDTO {
        public BoolDTO bool = new BoolDTO();
    }

    public static class BoolDTO {
        public MustDTO must = new MustDTO();
        public MustNotDTO must_not = new MustNotDTO();
    }

    public static class MustDTO {
        public SimpleQueryStringDTO simple_query_string = new SimpleQueryStringDTO();
    }

    public static class MustNotDTO {
        public MatchDTO match = new MatchDTO();
    }

    public static class SimpleQueryStringDTO {
        public String query;
        /**
         * Terms are combined with and. The "^2" suffix weights both name fields above description
         * and cast.
         */
        public String default_operator = "and";
        public List<String> fields =  new ArrayList<String> (
                Arrays.asList("nameGe^2", "nameEn^2", "descriptionGe", "descriptionEn", "castCrewGe", "castCrewEn")
        );
    }

    public static class MatchDTO {
        /**
         * Evaluated each time a request is built. When getIsAmediatekaOn() is false, must_not
         * excludes hits whose vodType matches "Amediateka".
         */
        public String vodType = AppConfig.getIsAmediatekaOn() ? "" : "Amediateka";
    }
}
