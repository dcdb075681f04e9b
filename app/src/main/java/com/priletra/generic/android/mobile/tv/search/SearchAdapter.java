/*
 * Shows VOD search results in a RecyclerView, one row per SearchVod, with a poster and text in the
 * language chosen in the app settings. Each holder keeps the item it last bound. A tap on a row
 * then opens that item's VOD category directly when the result already has one, and otherwise
 * starts a network load that is given the row's progress bar.
 */
package com.priletra.generic.android.mobile.tv.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Language;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.SearchVod;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.generic.android.mobile.tv.networking.NetworkTask;
import com.priletra.ottplayer.R;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<SearchVod> data;
	private AppCompatActivity activity;

	public SearchAdapter(AppCompatActivity activity, List<SearchVod> data) {
		this.activity = activity;
		this.data = data;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_recycler_view_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ViewHolder v = (ViewHolder) holder;
		// The holder keeps the bound item so onClick acts on the row's current item after
		// recycling.
		v.searchVod = data.get(position);

		// There are three poster cases: a placeholder when the item has no poster, the cached
		// bitmap when one is loaded, and an asynchronous load into the view otherwise.
		if (v.searchVod.noPoster()) {
			v.poster.setImageResource(R.drawable.placeholder_banner);
		} else {
			if (v.searchVod.getPoster() != null) {
				v.poster.setImageBitmap(v.searchVod.getPoster());
			} else {
				NetworkTask.loadPoster(v.searchVod, v.poster);
			}
		}

		// The language is read on every bind, first from the stored preference and then from the
		// resource default; only the Georgian value selects the Ge fields, and any other value
		// uses the En fields.
		String language = Util.get(activity, "APP_LANGUAGE", null);
		if (language == null) language = Util.getStrFromRes(activity, R.string.defaultLanguage);

		if (language.equals(Language.Georgian.toString())) {
			v.name.setText(v.searchVod.getNameGe());
			v.country.setText(v.searchVod.getCountryGe());
			v.genre.setText(v.searchVod.getGenreGe());
			v.cast.setText(v.searchVod.getCastCrewGe());
		} else {
			v.name.setText(v.searchVod.getNameEn());
			v.country.setText(v.searchVod.getCountryEn());
			v.genre.setText(v.searchVod.getGenreEn());
			v.cast.setText(v.searchVod.getCastCrewEn());
		}
		v.year.setText(v.searchVod.getReleaseYear());
		// The divider is hidden only on the last row: with 5 results, the row at position 4 has no
		// divider.
		Util.show(v.delimiter, !(position == data.size() - 1));
	}

	@Override
	public int getItemCount() {
		// Null data counts as an empty list, so the view shows no rows.
		return data == null ? 0 : data.size();
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView poster;
		ProgressBar progressBar;
		TextView name;
		private TextView country, genre, cast, year;
		private View delimiter;
		SearchVod searchVod;

		ViewHolder(View v) {
			super(v);
			poster = v.findViewById(R.id.poster);

			name = v.findViewById(R.id.name);
			Helper.setFont(activity, name, Helper.Font.NBAKADEMIEGEO_REGULAR);
			v.setOnClickListener(this);

			country = v.findViewById(R.id.country);
			year = v.findViewById(R.id.year);
			genre = v.findViewById(R.id.genre);
			Helper.setFont(activity, genre, Helper.Font.NBAKADEMIEGEO_REGULAR);
			cast = v.findViewById(R.id.cast);
			Helper.setFont(activity, cast, Helper.Font.NBAKADEMIEGEO_REGULAR);
			delimiter = v.findViewById(R.id.delimiter);

			progressBar = v.findViewById(R.id.progressBar);
		}

		@Override
		public void onClick(View v) {
			Util.show(progressBar);
			// The cast requires the hosting activity to be a MainActivity, even though the
			// constructor accepts any AppCompatActivity.
			MainActivity mainActivity = (MainActivity) activity;
			mainActivity.hideSearchKeyboard();

			// With a known category the spinner is hidden at once and the content opens, and the
			// second argument is true for non-aMediateka categories; otherwise the search result
			// is resolved over the network.
			if (searchVod.getVodCategory() != null) {
				Util.hide(progressBar);
				mainActivity.showVodContent(searchVod.getVodCategory(), !searchVod.getVodCategory().isAmediateka());
			} else {
				NetworkTask.loadSearchedVod(mainActivity, searchVod, progressBar);
			}
		}
	}
}
