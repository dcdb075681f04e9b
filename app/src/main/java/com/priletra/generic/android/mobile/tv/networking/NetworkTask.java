/*
 * Runs the background network jobs (expanding VOD categories, loading banners, channel logos and
 * posters, searching, opening a search hit, filtering by genre, and loading EPG and IMDb data) on
 * AsyncTask's thread pool, then applies the results on the UI thread. Each public static method
 * builds an anonymous AsyncTask. Its doInBackground calls a manager (VideotekaManager,
 * AMediatekaManager, SearchManager, EpgManager) or downloads an image, and its onPostExecute
 * writes into the model objects and views it was given. Static fields hold the tasks in flight, so
 * a new VOD expansion or search-hit load can cancel the previous one and banner or logo loads are
 * not started twice for the same key.
 */
package com.priletra.generic.android.mobile.tv.networking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.priletra.android.tools.Net;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Channel;
import com.priletra.android.tools.base.vod.SearchVod;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.android.tools.base.vod.VodContentMini;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.filter.Filter;
import com.priletra.generic.android.mobile.tv.helper.FAnalytics;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;
import com.priletra.ottplayer.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkTask {


    /**
     * Newest genre filter task. It is set by filter and cleared by cancelFiltering, by its own
     * cancel hook, or by onPostExecute when the activity is a MainActivity.
     */
    private static AsyncTask filterAsyncTask;
    /**
     * Banner loads keyed through HashMap, so lookups follow VodCategory's equals and hashCode.
     * loadBanner skips a key whose task is still PENDING or RUNNING, and each task removes its own
     * entry in onPostExecute.
     */
    private static Map<VodCategory, AsyncTask> bannerLoaderTasks = new HashMap<>();
    /**
     * Poster loads keyed by category. loadPoster overwrites the entry on each call, and the task
     * removes it when it posts its result.
     */
    private static Map<VodCategory, AsyncTask> posterLoaderTasks = new HashMap<>();
    /**
     * Logo loads keyed by channel, checked and cleared the same way as bannerLoaderTasks.
     */
    private static Map<Channel, AsyncTask> channelLogoLoaderTasks = new HashMap<>();
    /**
     * Single VOD expansion in flight. expandVodCategory cancels it before starting another, so a
     * superseded expansion ends in its cancel hook instead of opening content.
     */
    private static AsyncTask vodTask;
    /**
     * Single search-hit load in flight, replaced the same way by loadSearchedVod.
     */
    private static AsyncTask searchTask;



    /**
     * Loads a category's listing (if isCategory) or its content (otherwise) from the backend
     * chosen by videoteka, then asks MainActivity to show it. Callbacks touch progressBar and the
     * activity, so call this on the UI thread. progressBar is only hidden here, on both completion
     * and cancellation.
     */
    public static void expandVodCategory(final VodCategory vodCategory,
                                         final AppCompatActivity activity,
                                         final Fragment fragment,
                                         final ProgressBar progressBar,
                                         final boolean videoteka) {
        // Cancels an expansion that is pending or still running. cancel(true) also interrupts its
        // worker thread, and its cancel hook empties that older category's children.
        if (vodTask != null && vodTask.getStatus() != AsyncTask.Status.FINISHED) {
            vodTask.cancel(true);
        }

        // Set before the task is queued, so the flag is already true while it waits. Both
        // onPostExecute and cancelled reset it.
        vodCategory.setExpanding(true);

        vodTask = new AsyncTask<VodCategory, Void, Void>() {

            @Override
            protected Void doInBackground(VodCategory... params) {
                try {
                    // Same object as the outer vodCategory, passed in again at execute.
                    VodCategory vodCategory = params[0];


                    // videoteka true sets the amediateka flag false and uses VideotekaManager.
                    // false sets it true and uses AMediatekaManager. loadIMDb later reads this
                    // flag to choose the same backend.
                    if(videoteka){
                        vodCategory.setAmediateka(false);
                        if(vodCategory.isCategory()){
                           VideotekaManager.load(vodCategory);
                        }else{
                            VideotekaManager.loadVodContent(vodCategory);
                        }

                    }else{
                        vodCategory.setAmediateka(true);
                        if(vodCategory.isCategory()){
                           AMediatekaManager.load(vodCategory);
                        }else{
                            AMediatekaManager.loadVodContent(vodCategory);
                        }
                    }



                } catch (Exception eS) {
                    Util.log("Problem with expand vod: " + eS.toString());
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                cancelled();
            }

            @Override
            protected void onCancelled(Void aVoid) {
                super.onCancelled(aVoid);
                cancelled();
            }


            // Replaces children with an empty list so a half-loaded listing is never shown, and
            // resets the flag so the category can be expanded again.
            void cancelled(){
                vodCategory.setExpanding(false);
                vodCategory.setChildren(new ArrayList<VodCategory>());//just empty cancelled children
                Util.hide(progressBar);
                Util.log("hide from async task canceled");
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                vodCategory.setExpanding(false);
                Util.hide(progressBar);
                Util.log("hide from async task post execute");

                // A cancelled task keeps the flag and progress bar reset but never opens content.
                if (isCancelled()) {
                    //do nothing
                    return;
                }

                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    // Only series or expandable categories open a content screen. videoteka is
                    // passed through unchanged.
                    if(vodCategory.isSeries() || vodCategory.isExpandable()){
                       mainActivity.showVodContent(vodCategory, videoteka);
                    }
                }
            }
        };

        vodTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new VodCategory[]{vodCategory});
    }


    //loaded banner (or its absence) is passed down to children and grandchildren
    public static void loadBanner(final VodCategory vodCategory, String url, final ImageView bannerImageView) {

        // A finished or cancelled loader reports FINISHED, so it does not block a new load. Only a
        // pending or running one does.
        AsyncTask loader = bannerLoaderTasks.get(vodCategory);
        if (loader != null) {
            AsyncTask.Status status = loader.getStatus();
            if (status == AsyncTask.Status.PENDING || status == AsyncTask.Status.RUNNING) {
                return;
            }
        }


        // A null url falls back to the category's poster URL.
        if (url == null) {
            url = vodCategory.getPosterUrl();
        }

        loader = new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                String url = params[0];
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;

                    // Any download exception returns null. decodeStream also returns null for data
                    // it cannot decode. Either way, onPostExecute takes the no-banner branch.
                    return BitmapFactory.decodeStream(Net.getHttpsInputStream(url));
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap != null) {
                    vodCategory.setBanner(bitmap);
                    if (bannerImageView != null) {
                        bannerImageView.setImageBitmap(bitmap);
                    }

                    // Walks only two levels (children, then their children), skipping null
                    // entries. The inner bound comes from getChildrenCount.
                    if (vodCategory.getChildren() != null) {
                        int size = vodCategory.getChildren().size();
                        for (int i = 0; i < size; i++) {
                            VodCategory vodCategory1 = vodCategory.getChildren().get(i);
                            if (vodCategory1 != null) {
                                vodCategory1.setBanner(bitmap);
                                if (vodCategory1.getChildren() != null) {
                                    int size1 = vodCategory1.getChildrenCount();
                                    for (int j = 0; j < size1; j++) {
                                        VodCategory vodCategory2 = vodCategory1.getChildren().get(j);
                                        if (vodCategory2 != null) {
                                            vodCategory2.setBanner(bitmap);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // On failure the placeholder resource is shown, and the category and its
                    // descendants get noBanner.
                    vodCategory.setNoBanner(true);
                    if (bannerImageView != null) {
                        bannerImageView.setImageResource(R.drawable.placeholder_banner);
                    }


                    if (vodCategory.getChildren() != null) {
                        int size = vodCategory.getChildren().size();
                        for (int i = 0; i < size; i++) {
                            VodCategory vodCategory1 = vodCategory.getChildren().get(i);
                            if (vodCategory1 != null) {
                                vodCategory1.setNoBanner(true);
                                if (vodCategory1.getChildren() != null) {
                                    int size1 = vodCategory1.getChildrenCount();
                                    for (int j = 0; j < size1; j++) {
                                        VodCategory vodCategory2 = vodCategory1.getChildren().get(j);
                                        if (vodCategory2 != null) {
                                            vodCategory2.setNoBanner(true);
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                // Removing the entry lets a later call start a fresh load for this category.
                bannerLoaderTasks.remove(vodCategory);
            }
        };

        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
        // Registered after execute. When called on the UI thread, the onPostExecute that removes
        // this entry is posted later on the same thread, so it cannot run before this put.
        bannerLoaderTasks.put(vodCategory, loader);
    }

    /**
     * Loads a channel logo, one task per channel at a time. HTTPS URLs are fetched through
     * Net.getHttpsInputStream with no fallback. Other URLs are opened with HttpURLConnection, and
     * if that throws, the channel's backup logo URL is tried once.
     */
    public static void loadLogo(final Channel channel, final ImageView logoView) {


        AsyncTask loader = channelLogoLoaderTasks.get(channel);
        if (loader != null) {
            AsyncTask.Status status = loader.getStatus();
            if (status == AsyncTask.Status.PENDING || status == AsyncTask.Status.RUNNING) {
                return;
            }
        }

        loader = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                String logoUrl = strings[0];
                if(URLUtil.isHttpsUrl(logoUrl)){
                    return BitmapFactory.decodeStream(Net.getHttpsInputStream(strings[0]));
                }

                try {
                    return BitmapFactory.decodeStream(((HttpURLConnection) new URL(strings[0]).openConnection()).getInputStream());
                } catch (Exception e) {
                    try {
                        logoUrl = channel.getBackupLogoUrl();
                        return BitmapFactory.decodeStream(((HttpURLConnection) new URL(logoUrl).openConnection()).getInputStream());
                    }catch (Exception ex){
                        // Runs on the worker thread. noLogo is set only when both attempts failed
                        // and the channel had no logo stored before.
                        if(channel.getLogo() == null){
                            channel.setNoLogo(true);
                        }

                        return null;
                    }
                }
            }


            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // null is stored too, so a failed load clears any earlier logo. The view keeps its
                // current image in that case.
                channel.setLogo(bitmap);
                if (bitmap != null && logoView != null) {
                    logoView.setImageBitmap(bitmap);
                }

                channelLogoLoaderTasks.remove(channel);
            }
        };

        // The primary logo URL is the execute argument. The backup URL is read from the channel
        // only after the first attempt throws.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{channel.getLogoUrl()});
        channelLogoLoaderTasks.put(channel, loader);
    }

    /**
     * Loads a category poster from getPosterUrl. If a non-HTTPS attempt throws, it re-reads
     * getPosterUrl and tries once more. The bitmap, or null, is stored on the category and shown
     * in imageView when non-null.
     */
    public static void loadPoster(final VodCategory vodCategory, final ImageView imageView) {

        try{
            AsyncTask loader = posterLoaderTasks.get(vodCategory);
            if (loader != null) {
                AsyncTask.Status status = loader.getStatus();
            }

            // A new task starts on every call and replaces any map entry for the category.
            loader = new AsyncTask<String, Void, Bitmap>() {


                @Override
                protected Bitmap doInBackground(String... params) {
                    String url = params[0];
                    if(URLUtil.isHttpsUrl(url)){
                        return BitmapFactory.decodeStream(Net.getHttpsInputStream(params[0]));
                    }
                    try {
                        return BitmapFactory.decodeStream(((HttpURLConnection) new URL(params[0]).openConnection()).getInputStream());
                    } catch (Exception e) {
                        try {
                            url = vodCategory.getPosterUrl();
                            return BitmapFactory.decodeStream(((HttpURLConnection) new URL(url).openConnection()).getInputStream());
                        } catch (Exception e2) {
                            Util.log(e2.toString());
                            return null;
                        }
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    vodCategory.setPoster(bitmap);
                    if (bitmap != null && imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }

                    posterLoaderTasks.remove(vodCategory);
                }

            };

            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{vodCategory.getPosterUrl()});
            posterLoaderTasks.put(vodCategory, loader);


        } catch (Exception eS) {
            // If the task cannot be started, the error is logged and the category's entry is
            // dropped.
            Util.log("Some problem occurred while trying to load vod poster: " + eS.toString());

            try{
                posterLoaderTasks.remove(vodCategory);
            }catch (Exception eR){
                Util.log("Problem, while trying to remove exception thrown task: " + eS.toString());
            }
        }

    }


    /**
     * Works like the category overload, but for a search hit: no task tracking, no retry, and a
     * failed non-HTTPS load logs and stores null.
     */
    public static void loadPoster(final SearchVod searchVod, final ImageView imageView) {

        try{
             AsyncTask loader = new AsyncTask<String, Void, Bitmap>() {


                @Override
                protected Bitmap doInBackground(String... params) {
                    String url = params[0];
                    if(URLUtil.isHttpsUrl(url)){
                        return BitmapFactory.decodeStream(Net.getHttpsInputStream(params[0]));
                    }
                    try {
                        return BitmapFactory.decodeStream(((HttpURLConnection) new URL(params[0]).openConnection()).getInputStream());
                    } catch (Exception e) {
                        Util.log("problem in searchVod loadPoster: "+e.toString());
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    searchVod.setPoster(bitmap);
                    if (bitmap != null && imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

            };

            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{searchVod.getPosterUrl()});


        } catch (Exception eS) {
            Util.log("Some problem occurred while trying to load vod poster for search vod: " + eS.toString());
        }

    }

    /**
     * Records the query with FAnalytics, then runs SearchManager.parse in the background to refill
     * the Repository search list. searchedData is called afterwards even if parsing failed,
     * because errors are logged rather than thrown.
     */
    public static void search(final MainActivity activity, final String query) {

        try{
            FAnalytics.Companion.search(query);

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        SearchManager.parse(activity, query);
                    } catch (Exception eS) {
                        eS.printStackTrace();
                    }
                    return null;
                }


                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    activity.searchedData();
                }


            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception eS) {
            Util.log("Some problem occurred while trying to load search data: " + eS.toString());
        }
    }


    /**
     * Turns a search hit into a VodCategory, loads it and opens it in MainActivity, cancelling any
     * unfinished previous hit load first. Movies load as an expandable leaf through
     * VideotekaManager. Any other hit is treated as a series category and loaded through
     * AMediatekaManager.
     */
    public static void loadSearchedVod(final MainActivity activity, final SearchVod searchVod, final ProgressBar progressBar) {

        try{

            if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                searchTask.cancel(true);
            }


            searchTask = new AsyncTask<Void, Void, Void>() {

                // The category this task attaches to searchVod.
                private VodCategory searchedVodCategory;

                @Override
                protected Void doInBackground(Void... params) {
                    try {

                        //create artificial vod Category
                        searchedVodCategory = new VodCategory();
                        //copy all data
                        searchedVodCategory.setId(searchVod.getId());
                        searchedVodCategory.setVodId(searchVod.getVodId());
                        searchedVodCategory.setAmediateka(searchVod.isAmediateka());
                        Util.log("isamediateka => " + searchedVodCategory.isAmediateka());
                        searchedVodCategory.setPoster(searchVod.getPoster());
                        searchedVodCategory.setPosterUrl(searchVod.getPosterUrl());
                        searchedVodCategory.setName(searchVod.getNameEn());
                        // imageId is posterId plus one, for example posterId 41 gives imageId 42.
                        searchedVodCategory.setImageId(searchVod.getPosterId() + 1);

                        // Attached before loading because onPostExecute reads the category back
                        // from searchVod. Cancelling detaches it, unless a newer task for the same
                        // hit has attached its own meanwhile.
                        searchVod.setVodCategory(searchedVodCategory);

                        // The backend is chosen by isMovie, not by the copied amediateka flag.
                        // That flag only decides the videoteka argument in onPostExecute.
                        if(searchVod.isMovie()){
                            searchedVodCategory.setExpandable(true);
                            VideotekaManager.loadVodContent(searchedVodCategory);
                        }else { //serial
                            searchedVodCategory.setSeries(true);
                            searchedVodCategory.setCategory(true);
                            //serials are loaded from amediateka
                            AMediatekaManager.load(searchedVodCategory);
                        }


                    } catch (Exception eS) {
                        Util.log("problem in loadSearchedVod: " + eS.toString());
                    }
                    return null;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    cancel();
                }

                @Override
                protected void onCancelled(Void aVoid) {
                    super.onCancelled(aVoid);
                    cancel();
                }



                void cancel(){
                    Util.hide(progressBar);
                    if (searchVod.getVodCategory() == searchedVodCategory) searchVod.setVodCategory(null);
                }


                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    Util.hide(progressBar);

                    if (isCancelled()) {
                        searchVod.setVodCategory(null);
                        return;
                    }

                    if (activity != null) {
                        // videoteka is the inverse of the copied flag. For example, a hit whose
                        // vodType is not Amediateka opens with videoteka true.
                        activity.showVodContent(searchVod.getVodCategory(), !searchVod.getVodCategory().isAmediateka());
                    }
                }


            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        } catch (Exception eS) {
            Util.log("Some problem occurred while trying to load search vod: " + eS.toString());
        }

    }

    /**
     * Runs the genre filter on the chosen backend and then passes the same genres to
     * vodGridFragmentFiltered. Filter's flag is raised first and lowered on completion with a
     * MainActivity, or by cancelFiltering. A new call does not cancel an earlier filter;
     * filterAsyncTask just points to the newest one.
     */
    public static void filter(final List<VodCategory> genres,
                              final AppCompatActivity activity,
                              final boolean videoteka
                              ) {

        Filter.setFiltering(true);

        filterAsyncTask = new AsyncTask<VodCategory, Void, Void>() {


            @Override
            protected Void doInBackground(VodCategory... params) {
                try {


                    if(videoteka){
                       VideotekaManager.filter(genres);
                    }else{
                        AMediatekaManager.filter(genres);
                    }



                } catch (Exception eS) {
                    Util.log("Problem with expand vod: " + eS.toString());
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                cancelled();
            }


            void cancelled(){
                // AsyncTask's default onCancelled(Result) calls this overload, so it runs on any
                // cancel. The Filter flag is left to cancelFiltering. A newer filter task started
                // meanwhile stays tracked.
                if (filterAsyncTask == this) filterAsyncTask = null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Only a MainActivity receives the result and clears the task and the flag.
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.vodGridFragmentFiltered(genres);
                    filterAsyncTask = null;
                    Filter.setFiltering(false);
                }
            }
        };

        filterAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new VodCategory[0]);
    }


    /**
     * Cancels the tracked filter task, if any, and clears Filter's flag in both branches: directly
     * when nothing is tracked, otherwise in finally even if cancel throws.
     */
    public static void cancelFiltering(){
        if(filterAsyncTask == null){
            Filter.setFiltering(false);
            return;
        }

        try{
            filterAsyncTask.cancel(true);
            filterAsyncTask = null;
        }catch (Exception e){
            Util.log("Problem, while canceling filtering: "+e.toString());
        }finally {
            Filter.setFiltering(false);
        }
    }

    /**
     * Loads a channel's EPG, with at most one load in progress per channel. If the EPG map already
     * has entries, it only notifies tvFragment.
     */
    public static void loadEpg(final Channel channel, final TVFragment tvFragment) {
        if(channel.isEpgLoadingInProgress()){ //do nothing
            return;
        }

        if(channel.getEpgMap().size() > 0){
            if(tvFragment != null){
                tvFragment.epgDataIsLoaded(channel);
            }
            return;
        }

        // Raised before the task starts so repeated calls return early. An exception inside the
        // load is logged and still reaches onPostExecute, which clears the flag, so a later call
        // can retry while the map is still empty.
        channel.setEpgLoadingInProgress(true);

       AsyncTask epgAsync =  new AsyncTask<VodCategory, Void, Void>() {


            @Override
            protected Void doInBackground(VodCategory... params) {
                try {

                    EpgManager.newLoad(channel, tvFragment.getActivity());
                } catch (Exception eS) {
                    Util.log("Problem with expand vod: " + eS.toString());
                }
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                channel.setEpgLoadingInProgress(false);
                if(tvFragment != null){
                    tvFragment.epgDataIsLoaded(channel);
                }

            }
        };

        epgAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new VodCategory[0]);
    }

    /**
     * Has the backend matching the category's amediateka flag extract IMDb data, then shows it
     * from the category's VodContentMini.
     */
    public static void loadIMDb(final VodCategory vodCategory, final TextView imdb) {

      new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected ServerResponse doInBackground(Void... voids) {
                try{
                    if(vodCategory.isAmediateka()){
                       AMediatekaManager.extractIMDb(vodCategory);
                    }else{
                      VideotekaManager.extractIMDb(vodCategory);
                    }

                }catch (Exception e){
                    Util.log("problem in loadIMDb: "+e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(ServerResponse serverResponse) {
                super.onPostExecute(serverResponse);

                if(imdb == null){
                   return;
                }

                VodContentMini vcm = vodCategory.getVodContentMini();

                // For example, imdb "7.5" shows "IMDb: 7.5". A missing mini object or an empty
                // value sets the view to GONE so it takes no space.
                if(vcm != null && !Util.isEmptyOrNull(vcm.getImdb())){
                    String txt = "IMDb: "+vcm.getImdb();
                    imdb.setText(txt);
                    imdb.setVisibility(View.VISIBLE);
                }else{
                    imdb.setVisibility(View.GONE);
                }


            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
