/*
 * Binds the TV channel list. Each row shows a logo (cached or loaded on demand) and a name, and
 * the row whose id matches currentChannel is highlighted. When channel packages are enabled,
 * channels that cannot play or are limited are dimmed, and a lock icon appears for packages with a
 * preview icon. A tap on a row tunes the TVFragment to that channel. A tap on the row's arrow
 * stores the channel as epgChannel and playingChannel and asks the fragment to show its EPG. While
 * the fragment's side sheet is partly open, any tap only opens the sheet fully.
 */
package com.priletra.generic.android.mobile.tv.tv;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Channel;
import com.priletra.android.tools.base.ChannelPackage;
import com.priletra.generic.android.mobile.tv.helper.AppInfoManager;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.generic.android.mobile.tv.networking.NetworkTask;
import com.priletra.ottplayer.R;

import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {
	/**
	 * Public and written here only when an arrow is tapped.
	 */
	public Channel playingChannel;
	private List<Channel> data;
	private AppCompatActivity activity;
	private TVFragment tvFragment;
	private ViewHolder currentViewHolder;
	/**
	 * epgChannel is set on an arrow tap and exposed through getEpgChannel.
	 */
	private Channel currentViewHolderChannel, epgChannel;
	/**
	 * Setting this only stores it; rows repaint with the new highlight on their next bind.
	 */
	private Channel currentChannel;

	ChannelAdapter(AppCompatActivity activity, List<Channel> data, TVFragment tvFragment) {
		this.data = data;
		this.activity = activity;
		this.tvFragment = tvFragment;
	}

	public void setCurrentChannel(Channel currentChannel) {
		this.currentChannel = currentChannel;
	}

	public Channel getEpgChannel() {
		return epgChannel;
	}

	public ViewHolder getCurrentViewHolder() {
		return currentViewHolder;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_recycler_view_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder h, int position) {
		h.channel = data.get(position);
		if (h.channel.getLogo() == null) {
			NetworkTask.loadLogo(h.channel, h.channelLogo);
		} else {
			h.channelLogo.setImageBitmap(h.channel.getLogo());
		}
		h.channelName.setText(h.channel.getName());
		Helper.setFont(activity, h.channelName, Helper.Font.ONLY_BOLD);

		// The match is by id, so a different Channel object with the same id is still highlighted.
		final boolean currentChannelSelected = (currentChannel != null && currentChannel.getId() == h.channel.getId());

		if (currentChannelSelected) {
			h.channelBack.setVisibility(View.VISIBLE);
			h.channelName.setTextColor(Util.getColorFromRes(activity, R.color.silkLite));
			h.delimiter.setBackgroundResource(R.color.silkLite);
		} else {
			h.channelBack.setVisibility(View.GONE);
			h.channelName.setTextColor(Util.getColorFromRes(activity, R.color.white));
			h.delimiter.setBackgroundResource(R.color.channelDelimiter);
		}

		ChannelPackage channelPackage = null;
		// This block runs only when the resource flag enables packages. It changes the text colour
		// only on unselected rows, so the highlight colour survives, and it always sets the logo
		// alpha because a recycled holder may still carry 0.5.
		if (Util.getBoolFromRes(activity, R.bool.enableChannelPackages)) {
			channelPackage = h.channel.getPackage();

			// && binds tighter than ||, so a channel is shown as playable when it has no package,
			// or when its package is neither unplayable nor limited; a package with isLimited true
			// takes the dimmed branch.
			if (channelPackage == null || !channelPackage.cantPlay() && !channelPackage.isLimited()) {
				if (!currentChannelSelected) {
					h.channelName.setTextColor(Color.WHITE);
				}
				h.channelLogo.setAlpha(1f);
			} else {
				int previewColor = Util.getColorFromRes(activity, R.color.previewChannelText);
				if (!currentChannelSelected) {
					h.channelName.setTextColor(previewColor);
				}
				h.channelLogo.setAlpha(0.5f);
			}
		}

		// channelPackage stays null when packages are disabled, so the lock is hidden. The LEFT_OF
		// rule is set again on every bind so the name ends before whichever icon is visible on
		// this recycled row.
		if (channelPackage != null && channelPackage.hasPreviewIcon()) {
			h.lockIcon.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams) h.channelName.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, h.lockIcon.getId());
		} else {
			h.lockIcon.setVisibility(View.GONE);
			((RelativeLayout.LayoutParams) h.channelName.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, h.arrowDown.getId());
		}
	}

	@Override
	public int getItemCount() {
		return data == null ? 0 : data.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		Channel channel;
		ImageView channelLogo, arrowDown, lockIcon;
		TextView channelName;
		View delimiter, channelBack;

		ViewHolder(View v) {
			super(v);
			channelBack = v.findViewById(R.id.channelBack);

			v.setOnClickListener(this);
			delimiter = v.findViewById(R.id.delimiter);
			channelLogo = v.findViewById(R.id.channelLogo);
			channelName = v.findViewById(R.id.channelName);

			arrowDown = v.findViewById(R.id.arrowDown);
			arrowDown.setOnClickListener(this);

			lockIcon = v.findViewById(R.id.lock);
		}

		@Override
		public void onClick(View v) {
			// The network check runs before anything else, so offline taps on the row or the arrow
			// only show the error popup.
			if (!Util.isNetworkConnected(activity)) {
				AppInfoManager.showErrorPopup(activity, null);
				return;
			}

			if (v == null) return;

			// An exception from the side sheet is printed, and the tap then goes on to tune or
			// open the EPG as usual.
			try {
				if (tvFragment.getSideSheet().isOpenPartially()) {
					tvFragment.getSideSheet().open();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			int id = v.getId();
			// Any view other than the arrow, that is the row itself, tunes to the channel.
			if (id != R.id.arrowDown) {
				tvFragment.tuneToContent(channel);
			}
			// the arrow opens the channel's EPG
			else {
				epgChannel = channel;
				playingChannel = channel;
				if (tvFragment != null) {
					tvFragment.showEpg(this, channel);
				}
			}
		}
	}
}
