/*
 * Lists the episodes of one season as tappable tiles inside a row of SeasonAdapter. A tap checks
 * the network and asks VodPlayerFragment.cantPlay whether the episode's content may play. It then
 * tunes the fragment to this season and episode at the default quality and calls
 * refreshSeriesAdapters so the tiles rebind. On bind, isCurrentSeries compares the fragment's
 * current indexes with this episode's indexes to highlight the playing one.
 */
package com.priletra.generic.android.mobile.tv.vod.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.helper.AppInfoManager;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.ottplayer.R;

import java.util.List;

public class SeriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
	private final VodCategory season;
    private final VodPlayerFragment vodPlayerFragment;
    private final List<VodCategory> data;
    private final AppCompatActivity activity;

    SeriesAdapter(VodPlayerFragment vodPlayerFragment, VodCategory season) {
        this.vodPlayerFragment = vodPlayerFragment;
        this.activity = (AppCompatActivity) vodPlayerFragment.getActivity();
        this.season = season;
        data = season.getChildren();
    }

    /**
     * Returns true after showing the app's error popup when there is no connection, and false
     * otherwise; callers stop at true.
     */
    public boolean networkProblem() {
		if (Util.isNetworkConnected(activity)) {
			return false;
		}
		else {
			AppInfoManager.showErrorPopup(activity, null);
			return true;
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ViewHolder(View itemView) {
                super(itemView);

                poster = itemView.findViewById(R.id.poster);
                name = itemView.findViewById(R.id.name);
                Helper.setFont(activity, name, Helper.Font.NBAKADEMIEGEO_REGULAR);
                
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
            	// Any exception in the checks or in the tune call is logged and swallowed, so a
            	// failed tap never escapes the click handler.
            	try {
    				if (networkProblem()) {
    					return;
    				}
    				
    				if (vodPlayerFragment.cantPlay(series.getVodContent())) {
    					return;
    				}

    				vodPlayerFragment.tune(season, series, series.getVodContent().getQuality(VodPlayerFragment.Companion.getDefaultQuality()));
    				// Rebinding after tune lets isCurrentSeries pick up the new current episode
    				// and recolor the tiles.
    				vodPlayerFragment.refreshSeriesAdapters();
            	}
            	catch (Exception e) {
            		Util.log("Problem in series adapter click: " + e);
            	}
            }
            
            ImageView poster;
            TextView name;
            
            VodCategory series;
        }

    @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.season_recycler_view_item, viewGroup, false);

            return new ViewHolder(view);
        }
    
    private boolean isCurrentSeries(VodCategory series) {
    	try {
			Integer[] currentSSIndexes = vodPlayerFragment.getCurrentSSIndexes();
			Integer[] ssIndexes = vodPlayerFragment.getIndexes(season, series);
			
			// Only the first two entries of each array are compared. A null array, a short array
			// or a null entry in the current indexes throws, and the catch turns that into false.
			return currentSSIndexes[0].equals(ssIndexes[0]) && currentSSIndexes[1].equals(ssIndexes[1]);
		} 
    	catch (Exception e) {
			Util.log("Problem in isCurrentSeries: " + e.toString());
		}
    	
    	return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		try {
			ViewHolder vh = (ViewHolder) viewHolder;
	        vh.series = data.get(position);
	        // Every tile shows the same banner, the one of the fragment's category, and falls back
	        // to a placeholder when no bitmap is loaded.
	        VodCategory vodCategory = vodPlayerFragment.getVodCategory();
	        if (vodCategory != null && vodCategory.getBanner() != null) {
	        	vh.poster.setImageBitmap(vodCategory.getBanner());
	        }
	        else {
	        	vh.poster.setImageResource(R.drawable.placeholder_banner);
	        }
	        vh.name.setText(vh.series.getDescription());
	        
	        boolean isCurrent = isCurrentSeries(vh.series);
	        // The current episode is drawn in silkLite and every other one in white.
	        vh.name.setTextColor(Util.getColorFromRes(activity, isCurrent ? R.color.silkLite : R.color.white));
		} 
		catch (Exception e) {
			Util.log("Problem in onBindViewHolder: " + e.toString());
		}
        
    }

    @Override
        public int getItemCount() {
            // A season with no child list shows no tiles.
            return data == null ? 0 : data.size();
        }
    }
