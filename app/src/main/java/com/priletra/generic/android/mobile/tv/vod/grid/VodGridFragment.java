/*
 * Hosts one VOD category as a vertical grid of its children, built with VodGridAdapter.
 * setVodCategory and setVideoteka must be called before onActivityCreated, which builds the grid
 * and sets MainActivity's grid buttons from the category id. A filter flow calls loading to cover
 * the grid with the dimmer and progress bar, then loaded to swap in a new adapter and uncover it.
 * onStop cancels filtering in NetworkTask, and onResume expands MainActivity's action bar and logs
 * the grid screen.
 */
package com.priletra.generic.android.mobile.tv.vod.grid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.helper.FAnalytics;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.generic.android.mobile.tv.networking.NetworkTask;
import com.priletra.ottplayer.R;

import java.util.ArrayList;
import java.util.List;

public class VodGridFragment extends Fragment {

	private RecyclerView topRecyclerView;
	private View mainView;
	private VodCategory vodCategory;
	private int spanCount;
	private boolean videoteka;
	private ProgressBar filterProgressbar;
	private View dimmer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_media, container, false);
		// An opaque background and a raised Z let this fragment's view draw over whatever lies
		// beneath it in the container.
		mainView.setBackgroundColor(Util.getColorFromRes(getActivity(), R.color.activityBackColor));
		filterProgressbar = mainView.findViewById(R.id.filterProgressbar);
		dimmer = mainView.findViewById(R.id.dimmer);
		ViewCompat.setTranslationZ(mainView, 1);
		return mainView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Three columns by default and four when Util.getScreenDiagonal reports at least 7.0; the
		// count sizes both the grid and the adapter's tiles.
		spanCount = 3;
		if (Util.getScreenDiagonal(getActivity()) >= 7.0d) {
			spanCount = 4;
		}
		
		initRecyclerViews();
		if (getActivity() instanceof MainActivity) {
	    	MainActivity mainActivity = (MainActivity) getActivity();
	    	// -4: history categories
	    	if (vodCategory.getId() == Helper.SPECIAL_ID.HISTORY) {
	    		// The history category must have at least one child here, because its first child
	    		// decides what showClearAllHistory receives.
	    		mainActivity.showClearAllHistory(vodCategory.getChildren().get(0).isAmediateka());
	    	}
	    	// -5: favorite categories
	    	else if (vodCategory.getId() == Helper.SPECIAL_ID.FAVORITE) { 
	    		mainActivity.hideAllGridButtons();
	    	}
	    	else {
	    		// Any other category shows the filter with its genre list.
	    		mainActivity.showFilter(true, vodCategory.getGenreList());
	    	}
    	}
	}

	private void initRecyclerViews() {
		topRecyclerView = mainView.findViewById(R.id.topRecyclerView);
		GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
		manager.setOrientation(GridLayoutManager.VERTICAL);
        topRecyclerView.setLayoutManager(manager);
        // A null child list is allowed; the adapter then shows no tiles.
        VodGridAdapter mediaAdapter = new VodGridAdapter((AppCompatActivity) getActivity(), vodCategory.getChildren(), spanCount, videoteka);
        topRecyclerView.setAdapter(mediaAdapter);
	}
	
	public VodCategory getVodCategory() {
		return vodCategory;
	}
	
	public void setVodCategory(VodCategory vodCategoryIn) {
		vodCategory = vodCategoryIn;
	}
	
	public boolean isVideoteka() {
		return videoteka;
	}

	public void setVideoteka(boolean videotekaIn) {
		videoteka = videotekaIn;
	}
	
	public void loading() {
		// Needs onCreateView to have run, since the dimmer and the progress bar are looked up
		// there.
		dimmer.setVisibility(View.VISIBLE);
		filterProgressbar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * A null list restores the category's own children. Otherwise the children of every given
	 * category are joined in order into one grid. Either way the loading cover is removed.
	 */
	public void loaded(List<VodCategory> data) {
		if (data == null) {
	        VodGridAdapter mediaAdapter = new VodGridAdapter((AppCompatActivity) getActivity(), vodCategory.getChildren(), spanCount, videoteka);
	        topRecyclerView.setAdapter(mediaAdapter);
		}
		else {
			// Each call builds a new adapter; for example, two categories with 3 and 4 children
			// give one grid of 7 tiles, in the given order.
			List<VodCategory> result = new ArrayList<VodCategory>();
			for (VodCategory category : data) {
				// A category whose children never loaded (its request failed) adds nothing.
				if (category.getChildren() != null) result.addAll(category.getChildren());
			}
	        VodGridAdapter mediaAdapter = new VodGridAdapter((AppCompatActivity) getActivity(), result, spanCount, videoteka);
	        topRecyclerView.setAdapter(mediaAdapter);
		}
		dimmer.setVisibility(View.GONE);
		filterProgressbar.setVisibility(View.GONE);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    // Stopping the grid calls cancelFiltering, tying a running filter request to this screen
	    // being visible.
	    NetworkTask.cancelFiltering();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		FragmentActivity activity = getActivity();
		// Outside MainActivity, neither the action bar nor the analytics event is touched.
		if (!(activity instanceof MainActivity)) {
	    	return;
		}
		
		((MainActivity) activity).expandActionBar();
		
		// The screen name depends on the videoteka flag set before display.
		FAnalytics.Companion.vod(videoteka ? "Videoteka_Grid" : "Amediateka_Grid");
	}
}
