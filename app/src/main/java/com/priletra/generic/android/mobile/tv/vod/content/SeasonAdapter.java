/*
 * Lists the child seasons of one VOD category as rows that expand in place into a horizontal list
 * of episodes, each list driven by its own SeriesAdapter. The open or closed state lives on each
 * season's VodCategory through setVisible and isVisible, so it survives rebinding and recycling.
 * expandedSeasons records the one holder currently open. A row tap flips the flag through
 * showSeason, which also closes the row recorded before, and onBindViewHolder redraws each row
 * from the flag and records an open one again.
 */
package com.priletra.generic.android.mobile.tv.vod.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.ottplayer.R;

import java.util.List;

public class SeasonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
	private VodCategory vodCategory;
	/**
	 * Holder of the expanded season row, or null when none is open; showSeason reads it to close
	 * the previous row, and getExpandedSeasons exposes it.
	 */
	private MediaViewHolder expandedSeasons;
    private VodPlayerFragment fragment;
    private List<VodCategory> data;
    private AppCompatActivity activity;

    public MediaViewHolder getExpandedSeasons() {
		return expandedSeasons;
	}

    
    /**
     * The fragment must be attached, since its activity is cast here and later used for fonts and
     * layout managers; data is the category's children and may be null.
     */
    public SeasonAdapter(VodPlayerFragment fragment, VodCategory category) {
    	this.fragment = fragment;
    	activity = (AppCompatActivity) fragment.getActivity();
    	vodCategory = category;
        data = vodCategory.getChildren();
    }



    class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            MediaViewHolder(View itemView) {
                super(itemView);
                seriesRecyclerView = itemView.findViewById(R.id.seriesRecyclerView);
                seasonName = itemView.findViewById(R.id.seasonName);
                Helper.setFont(activity, seasonName, Helper.Font.NBAKADEMIEGEO_REGULAR);
                
                itemView.setOnClickListener(this); 
                
                angleIcon = itemView.findViewById(R.id.angleIcon);
            }
            
            public RecyclerView getSeriesRecyclerView() {
				return seriesRecyclerView;
			}


			public LinearLayoutManager getLayoutManager() {
				return layoutManager;
			}


			@Override
            public void onClick(View view) {
				// Toggles from the season's stored flag rather than from the view's visibility, so
				// a row that is rebound with an open season closes on its next tap.
				showSeason(!season.isVisible());
            }
            
            private RecyclerView seriesRecyclerView;
            private TextView seasonName;
            private VodCategory season;
            private ImageView angleIcon;
            private LinearLayoutManager layoutManager;
            
            // Expands this season and collapses the previously expanded one, or collapses this season.
            private void showSeason(boolean show) {
            	if (show) {
            		Util.show(seriesRecyclerView);
            		season.setVisible(true);
            		angleIcon.setImageResource(R.drawable.angle_up);
            		// Collapse the earlier expanded row first, so that only this one stays open. A
            		// recycled holder may still be recorded as it while showing this season.
            		if (expandedSeasons != null && expandedSeasons != this) {
            			Util.hide(expandedSeasons.seriesRecyclerView);
            			expandedSeasons.season.setVisible(false);
                		expandedSeasons.angleIcon.setImageResource(R.drawable.angle_down);
            		}
            		
            		expandedSeasons = this;
            	}
            	else {
            		Util.hide(seriesRecyclerView);
            		season.setVisible(false);
            		expandedSeasons = null;
            		angleIcon.setImageResource(R.drawable.angle_down);
            	}
            }
        }

    @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.season_recycler_view, viewGroup, false);

            return new MediaViewHolder(view);
        }

    @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MediaViewHolder vh = (MediaViewHolder) viewHolder;
            vh.season = data.get(position);
            vh.seasonName.setText(vh.season.getName());
            // The row shows its season's own expanded state, and an expanded season's holder is
            // the one a later expand collapses.
            Util.show(vh.seriesRecyclerView, vh.season.isVisible());
            vh.angleIcon.setImageResource(vh.season.isVisible() ? R.drawable.angle_up : R.drawable.angle_down);
            // Only open seasons update the record here; binding a closed season leaves
            // expandedSeasons as it was.
            if (vh.season.isVisible()) expandedSeasons = vh;
            
            // Every bind builds a fresh layout manager and SeriesAdapter for the holder's current
            // season, so a recycled holder never keeps the episodes of the season it showed
            // before.
            vh.layoutManager = new LinearLayoutManager(activity);
            vh.layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            vh.seriesRecyclerView.setLayoutManager(vh.layoutManager);
            vh.seriesRecyclerView.setAdapter(new SeriesAdapter(fragment, vh.season));
            ViewCompat.setNestedScrollingEnabled(vh.seriesRecyclerView, true);
        }

    @Override
        public int getItemCount() {
            // A category with no child list yields zero rows instead of failing.
            return data == null ? 0 : data.size();
        }
    }
