/*
 * Builds the home screen's vertical list of rows, using each Category's id as the view type so
 * that a recommendation pager, a channel strip or a media strip is inflated for it. Each bind
 * fills the row with a horizontal inner adapter built from Repository or RepositoryK data, and
 * media rows choose their source by special id or by position in the list. The bound
 * recommendation row is kept in a field so the owning screen can pause and resume its banner
 * rotation through stopRecommendationAutoScroll and startRecommendationAutoScroll. Rotation is a
 * Handler task repeated every 3 seconds that moves the pager with a fake drag in 60-pixel steps.
 */
package com.priletra.generic.android.mobile.tv.home;

import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Category;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.generic.android.mobile.tv.repository.RepositoryK;
import com.priletra.ottplayer.R;

import java.util.List;

public class HomeTopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row order matters: in the media branches, the last row draws from the videoteka list, and in
     * MediaViewHolder.onClick the last and second-to-last rows open different tabs.
     */
    private List<Category> data;
    private AppCompatActivity activity;
    /**
     * Most recently bound recommendation row; null until one is bound, so the start and stop
     * methods do nothing before then.
     */
    private RecommendationViewHolder recommendationViewHolder;

    HomeTopAdapter(AppCompatActivity activity, List<Category> data){
        this.activity = activity;
        this.data = data;
    }

    @Override
    public int getItemViewType(int position) {
        // When the list is empty or the category is null, the adapter's default type is kept.
        // Otherwise the category id is the type, so every id other than the recommendation and
        // channel ids ends up with a MediaViewHolder.
        int id = super.getItemViewType(position);
        if (data != null && data.size() != 0) {
            Category category = data.get(position);
            if (category != null) {
                id = category.getId();
            }
        }
        return id;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == Helper.SPECIAL_ID.RECOMMENDATION){        //recommendation
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_recommendation_recycler_vew_pager, parent, false);
            Point point = Util.getDisplayPoint(activity);
            // Height is derived from the screen width, so the pager keeps a width-to-height ratio
            // set by the divider whatever the device size.
            view.getLayoutParams().height = (int) (point.x / Helper.RECOMMENDATION_PORTRAIT_DIVIDER);
            viewHolder = new RecommendationViewHolder(view);
        } else if (viewType == Helper.SPECIAL_ID.CHANNEL){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_channel_recycler_view, parent, false);
            viewHolder = new ChannelViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_media_recycler_view,parent, false);
            viewHolder = new MediaViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The bound holder is kept so stop/startRecommendationAutoScroll can reach it later; an
        // earlier holder's loop is stopped first. Each bind builds a new adapter from the current
        // repository data.
        if (holder instanceof RecommendationViewHolder){
            // The old holder's loop is stopped before the field is replaced; otherwise its Handler
            // would keep posting rotation tasks with nothing left to stop it.
            if (recommendationViewHolder != null && recommendationViewHolder != holder){
                recommendationViewHolder.stopAutoScroll();
            }
            recommendationViewHolder = (RecommendationViewHolder) holder;
            recommendationViewHolder.recommendationAdapter = new RecommendationAdapter(activity, Repository.getRecommendation());
            recommendationViewHolder.viewPager.setAdapter(recommendationViewHolder.recommendationAdapter);
            // Starts a third of the way in, e.g. 9 recommendations start on item 3; with fewer
            // than 3, or a null list, it starts on item 0.
            int center = 0;
            if (Repository.getRecommendation()!=null){
                center = Repository.getRecommendation().size()/3;
            }
            // A failure while positioning the pager or starting the loop is only logged, and the
            // row stays shown without rotation.
            try {
                recommendationViewHolder.viewPager.setCurrentItem(center, false);
                recommendationViewHolder.startAutoScroll();
            } catch (Exception e){
                Util.log("problem in recommendationViewHolder: " + e.toString());
            }
        } else if (holder instanceof ChannelViewHolder){
            ChannelViewHolder channelViewHolder = (ChannelViewHolder)holder;
            // Channel row: a horizontal strip over the repository's channel list.
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            channelViewHolder.recyclerView.setLayoutManager(layoutManager);
            HomeChannelAdapter adapter = new HomeChannelAdapter(activity, Repository.getChannels());
            channelViewHolder.recyclerView.setAdapter(adapter);
        }else {
            Category category = data.get(position);
            // History and favorites rows both use RepositoryK lists, set the history flag on the
            // inner adapter and hide the arrow and delimiter; they do not set index, so a recycled
            // holder keeps the index of an earlier bind.
            if (category.getId() == Helper.SPECIAL_ID.HISTORY){
                MediaViewHolder mediaViewHolder = (MediaViewHolder)holder;
                mediaViewHolder.categoryName.setText(category.getName());
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                mediaViewHolder.recyclerView.setLayoutManager(layoutManager);
                List<VodCategory> vodCategories = RepositoryK.Companion.getHistory();
                Util.log("Top cat size: " + vodCategories.size());
                AmediaTekaAdapter amediaTekaAdapter = new AmediaTekaAdapter(activity, vodCategories, true);
                amediaTekaAdapter.setHistory(true);
                mediaViewHolder.recyclerView.setAdapter(amediaTekaAdapter);
                mediaViewHolder.angleRight.setVisibility(View.GONE);
                mediaViewHolder.delimiter.setVisibility(View.GONE);
            } else if (category.getId() == Helper.SPECIAL_ID.FAVORITE){
                MediaViewHolder mediaViewHolder = (MediaViewHolder)holder;
                mediaViewHolder.categoryName.setText(category.getName());
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                mediaViewHolder.recyclerView.setLayoutManager(layoutManager);
                List<VodCategory> vodCategories = RepositoryK.Companion.getFavorites();
                AmediaTekaAdapter amediaTekaAdapter = new AmediaTekaAdapter(activity, vodCategories, true);
                amediaTekaAdapter.setHistory(true);
                mediaViewHolder.recyclerView.setAdapter(amediaTekaAdapter);
                mediaViewHolder.angleRight.setVisibility(View.GONE);
                mediaViewHolder.delimiter.setVisibility(View.GONE);
            } else if (position == data.size()-1){
                //videoteka
                try {
                    // The last row, when it is neither history nor favorites, shows the children
                    // of the second videoteka entry, or of the first when get(1) throws, e.g. on a
                    // one-entry list. If that fails too, the outer catch logs it and the strip
                    // keeps whatever adapter it had.
                    MediaViewHolder mediaViewHolder = (MediaViewHolder)holder;
                    mediaViewHolder.categoryName.setText(category.getName());
                    mediaViewHolder.index = position;
                    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    mediaViewHolder.recyclerView.setLayoutManager(layoutManager);
                    List<VodCategory> vodCategories;
                    try {
                         vodCategories = Repository.getVideotekaList().get(1).getChildren();
                    } catch (Exception e){
                         vodCategories = Repository.getVideotekaList().get(0).getChildren();
                    }
                    // Null children leave the strip without a new adapter, and the arrow and
                    // delimiter keep their previous visibility.
                    if (vodCategories != null) {
                        AmediaTekaAdapter amediaTekaAdapter = new AmediaTekaAdapter(activity, vodCategories, true);
                        amediaTekaAdapter.setHistory(false);
                        mediaViewHolder.recyclerView.setAdapter(amediaTekaAdapter);
                        mediaViewHolder.angleRight.setVisibility(View.GONE);
                        mediaViewHolder.delimiter.setVisibility(View.GONE);
                    }
                } catch (Exception e){
                    Util.log("Problem, while showing amediateka list: " + e.toString());
                }
            } else {
                    //amediateka
                try {
                    // Every other row shows the children of the first amediateka entry, whatever
                    // the row's own category is; any failure is only logged.
                    MediaViewHolder mediaViewHolder = (MediaViewHolder)holder;
                    mediaViewHolder.categoryName.setText(category.getName());
                    mediaViewHolder.index = position;
                    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    mediaViewHolder.recyclerView.setLayoutManager(layoutManager);
                    List<VodCategory> vodCategories;
                    vodCategories = Repository.getaMediatekaList().get(0).getChildren();
                    AmediaTekaAdapter amediaTekaAdapter = new AmediaTekaAdapter(activity, vodCategories, false);
                    amediaTekaAdapter.setHistory(false);
                    mediaViewHolder.recyclerView.setAdapter(amediaTekaAdapter);
                    mediaViewHolder.angleRight.setVisibility(View.GONE);
                    mediaViewHolder.delimiter.setVisibility(View.GONE);
                }catch (Exception e){
                    Util.log("problem in top adapter: " + e.toString());
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return data == null ? 0 : data.size();
    }


    public void stopRecommendationAutoScroll(){
        if (recommendationViewHolder!=null){
            recommendationViewHolder.stopAutoScroll();
        }
    }

    public void startRecommendationAutoScroll(){
        if (recommendationViewHolder!=null){
            recommendationViewHolder.startAutoScroll();
        }
    }

    /**
     * Holder for titled horizontal strips; tapping the title switches to a bottom-navigation tab,
     * depending on the row's stored index.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView categoryName;
        private RecyclerView recyclerView;
        private ImageView angleRight;
        private View delimiter;
        /**
         * Position recorded at bind time for onClick; it defaults to 0 and is only written by the
         * last-row and other-row branches.
         */
        private int index;

        MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.categoryName);
            Helper.setFont(activity, categoryName, Helper.Font.ONLY_BOLD);
            recyclerView = itemView.findViewById(R.id.recyclerView);
            angleRight = itemView.findViewById(R.id.angleRight);
            delimiter = itemView.findViewById(R.id.delimiter);
            categoryName.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Navigation needs MainActivity's fragment and bottom-bar methods; under any other
            // activity the tap is ignored.
            if(!(activity instanceof MainActivity)){
                return;
            }
            MainActivity mainActivity = (MainActivity) activity;
            // With 5 rows, index 4 opens fragment 3 and selects the videoteka tab, index 3 opens
            // fragment 2 and selects amediateka, and rows 0 to 2 do nothing.
            if (index == data.size()-1){
                mainActivity.replaceFragment(activity, true, 3);
                BottomNavigationView bottomNavigationView = mainActivity.getBottomNavigationView();
                bottomNavigationView.setSelectedItemId(R.id.videoteka);
            } else if (index == data.size()-2){
                mainActivity.replaceFragment(activity, true, 2);
                BottomNavigationView bottomNavigationView = mainActivity.getBottomNavigationView();
                bottomNavigationView.setSelectedItemId(R.id.amediateka);
            }
        }
    }

    /**
     * Acts as the repeating outer timer through run(); bannerRotationRunnable performs the stepped
     * drag that it posts.
     */
    class RecommendationViewHolder extends RecyclerView.ViewHolder implements Runnable{

        private ViewPager2 viewPager;
        private Handler handler;
        private RecommendationAdapter recommendationAdapter;
        private Handler bannerRotationHandler;
        /**
         * 3000 ms between rotation attempts.
         */
        public static final int BANNER_CHANGE_INTERVAL = 3* 1000;
        private int counter;
        private float offsetPxFloat = 60;
        /**
         * Number of 60 px steps in one rotation: screen width / 60, e.g. 1080 px gives 18 steps,
         * 1080 px in all, about one page.
         */
        private int displayDivider;

        RecommendationViewHolder(@NonNull View itemView) {
            super(itemView);
            viewPager = itemView.findViewById(R.id.viewPager);
            CubeOutTransformer transformer = new CubeOutTransformer();
            bannerRotationHandler = new Handler();
            viewPager.setPageTransformer(transformer);
            displayDivider = (int) (Util.getDisplayPoint(activity).x/ offsetPxFloat);
        }

        /**
         * Each run drags 60 px left and reposts itself after 10 ms until counter reaches
         * displayDivider, then resets it and ends the drag so the pager settles on the next page.
         * While the user touches, it returns without reposting or ending the drag, and counter
         * keeps its value for the next post. Exceptions are dropped silently.
         */
        private Runnable bannerRotationRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (recommendationAdapter.isTouching()) return;
                    if (counter == displayDivider) {
                        counter = 0;
                        viewPager.endFakeDrag();
                    } else {
                        viewPager.beginFakeDrag();
                        viewPager.fakeDragBy(-offsetPxFloat);
                        counter++;
                        bannerRotationHandler.postDelayed(this, 10);
                    }
                } catch (Exception e){
                }
            }
        };

        @Override
        public void run() {
            // A rotation is skipped while the banner is touched or after it was clicked, but the
            // timer reposts itself either way, so rotation picks up again once both conditions
            // clear.
            if (!(recommendationAdapter.isTouching()) && !recommendationAdapter.wasClicked()){
                bannerRotationHandler.post(bannerRotationRunnable);
            }
            handler.postDelayed(this, BANNER_CHANGE_INTERVAL);
        }

        public void startAutoScroll(){
            // Resets the clicked flag, because while it is set run() skips every rotation.
            recommendationAdapter.clearWasClicked();
            if (handler == null){
                handler = new Handler();
            } else {
                // Removing the pending post first keeps a second start from running two timers at
                // once.
                handler.removeCallbacks(this);
            }
            handler.postDelayed(this, BANNER_CHANGE_INTERVAL);
        }

        /**
         * Cancels both the timer and any stepped drag in progress, then ends the fake drag and
         * re-selects the current item so the pager snaps to a whole page.
         */
        public void stopAutoScroll(){
            if (handler != null){
                handler.removeCallbacks(this);
            }
            // Cleared so the next startAutoScroll creates a new Handler.
            handler = null;
            if (bannerRotationHandler != null){
                bannerRotationHandler.removeCallbacks(bannerRotationRunnable);
                bannerRotationHandler.removeMessages(0);
            }
            viewPager.endFakeDrag();
            viewPager.setCurrentItem(viewPager.getCurrentItem());
        }
    }

    /**
     * Holder for the channel strip; the title view gets the bold font but no text is set here.
     */
    class ChannelViewHolder extends RecyclerView.ViewHolder{

        private RecyclerView recyclerView;
        private TextView name;

        public ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.recyclerView);
            name = itemView.findViewById(R.id.categoryName);
            Helper.setFont(activity, name, Helper.Font.ONLY_BOLD);
        }
    }

    /**
     * Returns the list passed to the constructor.
     */
    public List<Category> getData() {
        return data;
    }
}
