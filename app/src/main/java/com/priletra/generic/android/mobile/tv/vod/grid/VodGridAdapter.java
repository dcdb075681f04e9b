/*
 * Shows a list of VOD categories as a poster grid whose tiles shrink to fit spanCount columns on
 * narrow screens. Binding sets the name and the poster, loading the poster through NetworkTask
 * when the category has no bitmap yet. A tap opens the category in MainActivity when its children
 * are already present. Otherwise it shows the tile's progress bar and hands the category, that bar
 * and the videoteka flag to NetworkTask.expandVodCategory.
 */
package com.priletra.generic.android.mobile.tv.vod.grid;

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

public class VodGridAdapter extends RecyclerView.Adapter<VodGridAdapter.ViewHolder> {
    
    private List<VodCategory> data;
    private AppCompatActivity activity;
    /**
     * Passed through unchanged to showVodContent and expandVodCategory.
     */
    private final boolean videoteka;
    private int spanCount;

    public VodGridAdapter(AppCompatActivity activity, List<VodCategory> data, int spanCount, boolean videoteka) {
        this.data = data;
        this.activity = activity;
        this.spanCount = spanCount;
        this.videoteka = videoteka;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ViewHolder(View itemView) {
                super(itemView);

                poster = itemView.findViewById(R.id.poster);
                // Runs once per holder, before any binding, so the poster's layout size is fixed
                // for every category the holder later shows.
                perScreenItemWidthCalculation();
                name = itemView.findViewById(R.id.name);
                progressBar = itemView.findViewById(R.id.progressBar);
                
                itemView.setOnClickListener(this);
            }
            
            // Shrinks the poster so that spanCount items fit on the screen width.
            private void perScreenItemWidthCalculation() {
            	// The 20dp gaps between columns, one fewer than the columns: with 40 px per gap
            	// and 3 columns this is 3*40-40 = 80 px.
            	int pixelsToAdd = (int) (spanCount * Util.dpToPixel(activity, 20) - Util.dpToPixel(activity, 20));
            	int screenWidth = Util.getDisplayPoint(activity).x - pixelsToAdd;
        		int noOfMediasInRow = (int) (screenWidth / Util.dpToPixel(activity, 140));
                
                // The poster is resized only when the 140dp minimum tile no longer fits spanCount
                // times. With 140dp as 280 px, a 720 px screen leaves 640 px, and 640/280 = 2 is
                // under 3, so the poster becomes 213 by 298 px. A 1080 px screen gives 1000/280 =
                // 3, so the poster keeps the layout's own size.
                if (noOfMediasInRow < spanCount) {
                	int mediaWidth = screenWidth / spanCount;
                	poster.getLayoutParams().width = mediaWidth;
                	poster.getLayoutParams().height = (int) (mediaWidth * 1.4);
                }
            }

            @Override
            public void onClick(View view) {
				// The connection is checked first, so even a category that could open from already
				// loaded children shows the error popup while offline.
				if (!Util.isNetworkConnected(activity)) {
					AppInfoManager.showErrorPopup(activity, null);
					return;
				}
				
            	// A request for this category is already running; a second tap must not start
            	// another one. A null entry (bound as an empty item) has nothing to open.
            	if (vodCategory == null || vodCategory.isExpanding()) {
            		return;
            	}
            	
                // showVodContent needs the hosting activity to be MainActivity, as the cast
                // assumes.
                if (vodCategory.getChildren() != null && vodCategory.getChildren().size() > 0) {
                    ((MainActivity)activity).showVodContent(vodCategory, videoteka);
                }
                else {
                    Util.show(progressBar);
                    NetworkTask.expandVodCategory(vodCategory, activity, null, progressBar, videoteka);
                }
            }
            
            ImageView poster;
            TextView name;
            VodCategory vodCategory;
            ProgressBar progressBar;
        }

    @Override
        public VodGridAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_media_recycler_view_item, viewGroup, false);

            return new ViewHolder(view);
        }

    @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            viewHolder.vodCategory = data.get(position);
            if (viewHolder.vodCategory == null) {
            	return;
            }
            if (viewHolder.vodCategory.getPoster() == null) {
            	NetworkTask.loadPoster(viewHolder.vodCategory, viewHolder.poster);
            }
            else {
            	viewHolder.poster.setImageBitmap(viewHolder.vodCategory.getPoster());
            }
            viewHolder.name.setText(viewHolder.vodCategory.getName());
        }

    @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }
    }
