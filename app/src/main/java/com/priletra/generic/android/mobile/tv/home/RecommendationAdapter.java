/*
 * Shows recommendation banners in the home pager, one page per VodCategory, filling in name,
 * description, banner and IMDb rating from the category and asking NetworkTask to load whatever is
 * missing. Touch and click state live in two flags that HomeTopAdapter's rotation loop reads to
 * pause auto-scrolling; wasClicked stays set until clearWasClicked is called. A tap opens the
 * content when the category's children are loaded, or else starts expanding it behind a progress
 * bar.
 */
package com.priletra.generic.android.mobile.tv.home;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.android.tools.base.vod.VodContentMini;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.helper.AppInfoManager;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.generic.android.mobile.tv.networking.NetworkTask;
import com.priletra.ottplayer.R;

import java.util.List;

public class RecommendationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<VodCategory> data;
    private AppCompatActivity activity;
    /**
     * True from a touch down until an up or cancel event; shared by all pages of this adapter.
     */
    private boolean isTouching;
    /**
     * Set by any online tap, even one on a category that is still expanding, and cleared only by
     * clearWasClicked.
     */
    private boolean wasClicked;

    public RecommendationAdapter(AppCompatActivity activity, List<VodCategory> data){
        this.activity = activity;
        this.data = data;
    }

    public boolean isTouching() {
        return isTouching;
    }

    public boolean wasClicked() {
        return wasClicked;
    }

    public void  clearWasClicked(){
        wasClicked = false;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_recommendation_recycler_view_pager_item, parent, false);
        return new RecommendationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecommendationViewHolder recommendationViewHolder = (RecommendationViewHolder)holder;
        VodCategory vodCategory = data.get(position);
        recommendationViewHolder.vodCategory = vodCategory;
        recommendationViewHolder.name.setText(vodCategory.getName());
        recommendationViewHolder.description.setText(vodCategory.getDescription());
        // With no bitmap yet, the placeholder is shown only when the category reports it has no
        // banner, but a load is requested in both cases.
        if (vodCategory.getBanner() == null){
            if (vodCategory.noBanner()){
                recommendationViewHolder.banner.setImageResource(R.drawable.placeholder_banner);
            }
            NetworkTask.loadBanner(vodCategory, vodCategory.getBannerUrl(), recommendationViewHolder.banner);
        } else {
            recommendationViewHolder.banner.setImageBitmap(vodCategory.getBanner());
        }
        // The progress bar follows the expanding state so that a recycled page matches its
        // category.
        if (vodCategory.isExpanding()){
            Util.show(recommendationViewHolder.progressBar);
        } else {
            Util.hide(recommendationViewHolder.progressBar);
        }

        VodContentMini vodContentMini = vodCategory.getVodContentMini();
        // The rating is shown only when it is non-empty; otherwise the view is hidden and a load
        // is requested to fill it in.
        if (vodContentMini != null && !Util.isEmptyOrNull(vodContentMini.getImdb())){
            recommendationViewHolder.imdb.setText("IMDb: " + vodContentMini.getImdb());
            recommendationViewHolder.imdb.setVisibility(View.VISIBLE);
        } else {
            recommendationViewHolder.imdb.setVisibility(View.GONE);
            NetworkTask.loadIMDb(vodCategory, recommendationViewHolder.imdb);
        }
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    class RecommendationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener{

        ImageView banner;
        TextView name;
        TextView description;
        VodCategory vodCategory;
        TextView imdb;
        ProgressBar progressBar;

        public RecommendationViewHolder(View itemView){
            super(itemView);
            // Any failure here is only logged, which can leave later fields null.
            try {
                banner = itemView.findViewById(R.id.recommendationBanner);
                name = itemView.findViewById(R.id.name);
                Util.boldText(name);
                description = itemView.findViewById(R.id.description);
                imdb = itemView.findViewById(R.id.imdb);
                Helper.setFont(activity, imdb, Helper.Font.ONLY_BOLD);
                itemView.setOnClickListener(this);
                itemView.setOnTouchListener(this);
                progressBar = itemView.findViewById(R.id.progressBar);
                // Same height formula as the recommendation row; topMargin centres the bar and
                // raises it by 8 dp, e.g. height 540 and bar height 48 give 270 - 24 - 8 dp in
                // pixels.
                int height = (int) (Util.getDisplayPoint(activity).x / Helper.RECOMMENDATION_PORTRAIT_DIVIDER);
                RelativeLayout.LayoutParams progressBarLayoutParams = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();
                progressBarLayoutParams.topMargin = (int) (height/2 - progressBarLayoutParams.height/2 - Util.dpToPixel(activity, 8));
            } catch (Exception e){
                Util.log("Problem in RecommendationViewHolder constructor: " + e.toString());
            }
        }

        @Override
        public void onClick(View view) {
            // Offline, an error popup is shown and wasClicked stays unchanged, so rotation goes
            // on.
            if (!Util.isNetworkConnected(activity)){
                AppInfoManager.showErrorPopup(activity, null);
                return;
            }
            wasClicked = true;
            if (vodCategory.isExpanding()){
                return;
            }
            // Loaded children are shown at once; otherwise the category is expanded over the
            // network with the spinner shown, and later taps are ignored while it is expanding.
            if (vodCategory.getChildren() != null && vodCategory.getChildren().size() > 0){
                ((MainActivity)activity).showVodContent(vodCategory, false);
            } else {
                Util.show(progressBar);
                NetworkTask.expandVodCategory(vodCategory, activity, null, progressBar, false);
            }
        }

        /**
         * Any action other than ACTION_UP or ACTION_CANCEL counts as touching. Returning false lets
         * the click listener still receive the tap.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            isTouching = !(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL);
            return false;
        }
    }
}
