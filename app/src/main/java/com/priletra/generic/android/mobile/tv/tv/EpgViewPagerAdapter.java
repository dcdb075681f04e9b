/*
 * Pages EPG lists, one page per key of a LongSparseArray, each page holding its own vertical
 * RecyclerView backed by a new EpgAdapter. recyclerMap records the RecyclerView last bound at each
 * position, so the fragment can reach a page's list.
 */
package com.priletra.generic.android.mobile.tv.tv;

import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.base.Epg;
import com.priletra.ottplayer.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpgViewPagerAdapter extends RecyclerView.Adapter<EpgViewPagerAdapter.ViewHolder> {
	private LongSparseArray<List<Epg>> map;
	private AppCompatActivity activity;
	private final TVFragment tvFragment;
	private Map<Integer, RecyclerView> recyclerMap = new HashMap<>();

	EpgViewPagerAdapter(AppCompatActivity activity, TVFragment fragment, LongSparseArray<List<Epg>> map) {
		this.activity = activity;
		this.map = map;
		this.tvFragment = fragment;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.epg_view_pager, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder h, int position) {
		// LongSparseArray keeps its keys sorted in ascending order, so pages follow key order;
		// every bind builds a fresh EpgAdapter for that page.
		long key = map.keyAt(position);
		List<Epg> list = map.get(key);
		h.recyclerView.setAdapter(new EpgAdapter(activity, list, tvFragment));
		// A later bind at the same position replaces the earlier entry.
		recyclerMap.put(position, h.recyclerView);
	}

	public Map<Integer, RecyclerView> getRecyclerMap() {
		return recyclerMap;
	}

	@Override
	public int getItemCount() {
		return map == null ? 0 : map.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		RecyclerView recyclerView;

		ViewHolder(View v) {
			super(v);
			recyclerView = v.findViewById(R.id.recyclerView);
			// Each holder gets its own layout manager once, vertical by default, instead of one on
			// every bind.
			LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
			recyclerView.setLayoutManager(layoutManager);
		}
	}
}
