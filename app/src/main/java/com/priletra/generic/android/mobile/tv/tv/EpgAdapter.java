/*
 * Binds one list of EPG entries, showing each entry's name and description, white for past entries
 * and gray for the rest. When the fragment uses the old player, binding also highlights the entry
 * that covers the player's current position on the current channel. A tap on a past entry tunes to
 * its start time plus the configured time shift and moves the highlight to it. A tap on any other
 * entry tunes to the channel live. currentViewHolder records the highlighted row so the next
 * selection can clear it.
 */
package com.priletra.generic.android.mobile.tv.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.client.lib.PriletraPlayer;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Channel;
import com.priletra.android.tools.base.Epg;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.helper.AppInfoManager;
import com.priletra.ottplayer.R;

import java.util.List;

public class EpgAdapter extends RecyclerView.Adapter<EpgAdapter.ViewHolder> {
	private List<Epg> data;
	private AppCompatActivity activity;
	private final TVFragment tvFragment;
	/**
	 * The row last highlighted through selectEpg; it is unselected before another row is
	 * highlighted on a tap.
	 */
	private ViewHolder currentViewHolder;

	EpgAdapter(AppCompatActivity activity, List<Epg> data, TVFragment tvFragment) {
		this.activity = activity;
		this.data = data;
		this.tvFragment = tvFragment;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.epg_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder h, int position) {
		h.epg = data.get(position);
		h.name.setText(h.epg.getName());
		h.timeView.setText(h.epg.getDescription());

		if (h.epg.isPastNow()) {
			h.name.setTextColor(Util.getColorFromRes(activity, R.color.white));
			h.timeView.setTextColor(Util.getColorFromRes(activity, R.color.white));
		} else {
			h.name.setTextColor(Util.getColorFromRes(activity, R.color.gray));
			h.timeView.setTextColor(Util.getColorFromRes(activity, R.color.gray));
		}

		// The highlight is worked out only for the old player; otherwise rows keep the past or
		// future colours set above.
		if (tvFragment.isOldPlayer()) {
			// highlight the programme that is currently playing on the current channel
			PriletraPlayer player = TVFragment.getOldPriletraPlayer();
			Channel channel = tvFragment.getCurrentChannel();

			// Returns before selectEpg is called, so the row keeps only the colours set above.
			if (player == null || channel == null) return;

			long nowPlayingTime = player.getNowPlayingTime();
			long currentChannelTime = tvFragment.getVirtualTime();
			long epgStartTime = h.epg.getStartTime();
			long epgEndTime = h.epg.getEndTime();

			// The player time is used when it is positive, otherwise the fragment's virtual time,
			// and the time shift is then subtracted. For example, a player time of 0, a virtual
			// time of 10,000,000 and a shift of 60,000 give 9,940,000, which falls in an entry
			// running from 9,900,000 to 10,000,000 (start inclusive, end exclusive).
			long recentTime = (nowPlayingTime > 0) ? nowPlayingTime : currentChannelTime;
			recentTime = recentTime - AppConfig.getTimeShiftMS();

			boolean sameChannel = channel.getId() == h.epg.getChannel().getId();
			boolean withinEpgTime = recentTime >= epgStartTime && recentTime < epgEndTime;

			if (sameChannel && withinEpgTime) {
				Util.log("Name - " + h.epg.getName() + " : Start - " + Priletra.millisecondsToDate(epgStartTime)
						+ " : nowPlayingTime - " + Priletra.millisecondsToDate(recentTime) + " : End - "
						+ Priletra.millisecondsToDate(epgEndTime));
				selectEpg(h, true);
			} else {
				selectEpg(h, false);
			}
		}
	}

	/**
	 * Null-safe. Selecting uses the dark background and silkLite text. Unselecting removes the
	 * background and restores the same past or future colours that onBindViewHolder sets.
	 */
	public void selectEpg(ViewHolder viewHolder, boolean selected) {
		if (viewHolder == null) return;
		if (selected) {
			currentViewHolder = viewHolder;
			viewHolder.itemView.setBackgroundResource(R.color.epgBackColorDark);
			viewHolder.timeView.setTextColor(Util.getColorFromRes(activity, R.color.silkLite));
			viewHolder.name.setTextColor(Util.getColorFromRes(activity, R.color.silkLite));
		} else {
			viewHolder.itemView.setBackground(null);
			if (viewHolder.epg.isPastNow()) {
				viewHolder.name.setTextColor(Util.getColorFromRes(activity, R.color.white));
				viewHolder.timeView.setTextColor(Util.getColorFromRes(activity, R.color.white));
			} else {
				viewHolder.name.setTextColor(Util.getColorFromRes(activity, R.color.gray));
				viewHolder.timeView.setTextColor(Util.getColorFromRes(activity, R.color.gray));
			}
		}
	}

	@Override
	public int getItemCount() {
		return data == null ? 0 : data.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		Epg epg;
		TextView timeView, name;

		ViewHolder(View v) {
			super(v);
			timeView = v.findViewById(R.id.epgTime);
			name = v.findViewById(R.id.name);
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if (!Util.isNetworkConnected(activity)) {
				AppInfoManager.showErrorPopup(activity, null);
				return;
			}

			if (tvFragment != null) {
				if (epg.isPastNow()) {
					// The time shift is added here, the reverse of the subtraction in
					// onBindViewHolder: a start of 1,000,000 with a shift of 60,000 tunes to
					// 1,060,000.
					long startTime = epg.getStartTime() + AppConfig.getTimeShiftMS();
					tvFragment.tuneToTime(epg.getChannel(), startTime);
					// The old row is unselected before this one is selected, so tapping the row
					// that is already highlighted leaves it highlighted.
					selectEpg(currentViewHolder, false);
					selectEpg(this, true);
				} else {
					// Future entries tune to the channel without changing the highlight.
					tvFragment.tuneToContent(epg.getChannel());
				}
			}
		}
	}
}
