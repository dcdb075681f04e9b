/*
 * Binds the child categories of one VOD category into cards with a poster, a name and a progress
 * spinner. A click on a card either opens a category whose children are already loaded through
 * MainActivity, or asks NetworkTask to fetch them. The spinner stays visible while the category
 * reports that it is expanding.
 */
package com.priletra.generic.android.mobile.tv.vod;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.helper.AppInfoManager;
import com.priletra.generic.android.mobile.tv.networking.NetworkTask;
import com.priletra.ottplayer.R;

import java.util.List;

public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
    private AppCompatActivity activity;
    private List<VodCategory> data;
    private Fragment fragment;
    private boolean videoteka;

    Adapter(AppCompatActivity activity, List<VodCategory> data, Fragment fragment, boolean videoteka) {
        this.data = data;
        this.activity = activity;
        this.fragment = fragment;
        this.videoteka = videoteka;
    }

    @NonNull
    @Override
    public Adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_media_recycler_view_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The holder keeps the bound category, so the click handler acts on the item currently
        // shown after the view is recycled.
        holder.vodCategory=data.get(position);
        // A category without a stored bitmap gets its poster through NetworkTask; otherwise the
        // stored bitmap is reused.
        if(holder.vodCategory.getPoster()==null){
            NetworkTask.loadPoster(holder.vodCategory,holder.poster);
        }else {
            holder.poster.setImageBitmap(holder.vodCategory.getPoster());
        }
        holder.name.setText(holder.vodCategory.getName());
        // Rebinding reflects an expansion that is still running, so a recycled card keeps its
        // spinner in step with its category.
        if(holder.vodCategory.isExpanding())
            Util.show(holder.progressBar);
        else
            Util.hide(holder.progressBar);

    }

    @Override
    public int getItemCount() {
        // A null list gives an empty row rather than an exception.
        return data == null ? 0 : data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView poster;
        TextView name;
        VodCategory vodCategory;
        ProgressBar progressBar;

        ViewHolder(View itemView) {
            super(itemView);
            this.poster=itemView.findViewById(R.id.poster);
            this.name=itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
            this.progressBar=itemView.findViewById(R.id.progressBar);
        }

        @Override
        public void onClick(View view) {
            if(!Util.isNetworkConnected(activity)){
                AppInfoManager.showErrorPopup(activity,null);
                return;
            }
            // Clicks are ignored while a fetch for this category is running, so repeated taps do
            // not start duplicate requests.
            if(this.vodCategory.isExpanding())
                return;
            // Only a non-empty children list counts as loaded; a null or empty one starts a fetch
            // instead. The cast expects the host activity to be a MainActivity.
            if(this.vodCategory.getChildren()!=null&&this.vodCategory.getChildren().size()>0){
                ((MainActivity)activity).showVodContent(this.vodCategory,videoteka);
            }else{
                Util.show(progressBar);
                NetworkTask.expandVodCategory(vodCategory,activity,fragment,progressBar,videoteka);
            }
        }
    }
}
