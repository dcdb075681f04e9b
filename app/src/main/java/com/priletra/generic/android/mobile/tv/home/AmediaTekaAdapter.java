/*
 * Shows VOD categories as poster-and-name rows and, on tap, either opens a category's content or
 * first loads it. Binding reuses a poster bitmap stored on the category, or hands loading to
 * NetworkTask, and shows the progress bar while the category reports it is expanding. With no
 * network, a tap only shows an error popup; a tap on an expanding category does nothing. A
 * category with children opens through MainActivity.showVodContent; otherwise
 * NetworkTask.expandVodCategory loads it and is given the row's progress bar.
 */
package com.priletra.generic.android.mobile.tv.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.helper.AppInfoManager;
import com.priletra.generic.android.mobile.tv.networking.NetworkTask;
import com.priletra.ottplayer.R;

import java.util.List;

public class AmediaTekaAdapter extends RecyclerView.Adapter<AmediaTekaAdapter.ViewHolder> {

    private List<VodCategory> data;
    private AppCompatActivity activity;
    private boolean videoteka;
    /**
     * When true, the flag passed on a tap comes from each category (the opposite of isAmediateka)
     * instead of the adapter-wide videoteka value; false until setHistory is called.
     */
    private boolean history;

    AmediaTekaAdapter(AppCompatActivity activity, List<VodCategory> data, boolean videoteka) {
        this.data = data;
        this.activity = activity;
        this.videoteka = videoteka;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_media_recycler_view_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        VodCategory vodCategory = data.get(position);
        holder.vodCategory = vodCategory;

        // The poster is stored on the category once loaded; when absent, NetworkTask is given the
        // target view to fill.
        if (vodCategory.getPoster() == null) NetworkTask.loadPoster(vodCategory, holder.poster);
        else holder.poster.setImageBitmap(vodCategory.getPoster());

        holder.name.setText(vodCategory.getName());

        // Visibility is set on every bind because a recycled holder may still show the bar from
        // the item it held before.
        if (vodCategory.isExpanding()) Util.show(holder.progressBar);
        else Util.hide(holder.progressBar);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list instead of failing.
        return data == null ? 0 : data.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Set on each bind so the click handler acts on the item currently shown, not the one the
         * holder was created for.
         */
        VodCategory vodCategory;
        ImageView poster;
        TextView name;
        ProgressBar progressBar;

        ViewHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.poster);
            name = itemView.findViewById(R.id.name);
            progressBar = itemView.findViewById(R.id.progressBar);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (!Util.isNetworkConnected(activity)) {
                AppInfoManager.showErrorPopup(activity, null);
            } else {
                // Ignores repeated taps while loading is under way, so a second expansion request
                // is not started.
                if (vodCategory.isExpanding()) return;
                if (vodCategory.getChildren() != null && vodCategory.getChildren().size() > 0) {
                    ((MainActivity) activity).showVodContent(vodCategory, history ? !vodCategory.isAmediateka() : videoteka);
                } else { // childless category: load its content first
                    // The bar is shown at once, and the same view goes to expandVodCategory.
                    Util.show(progressBar);
                    NetworkTask.expandVodCategory(vodCategory, activity, null, progressBar, history ? !vodCategory.isAmediateka() : videoteka);
                }
            }
        }
    }


}
