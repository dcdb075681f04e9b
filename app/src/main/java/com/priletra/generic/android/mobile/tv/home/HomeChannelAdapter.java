/*
 * Shows channels as logo-and-name rows and, on tap, asks MainActivity to select the channel. A
 * logo bitmap stored on the channel is reused; otherwise NetworkTask loads it into the row. With
 * no network a tap only shows an error popup.
 */
package com.priletra.generic.android.mobile.tv.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Channel;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.helper.AppInfoManager;
import com.priletra.generic.android.mobile.tv.networking.NetworkTask;
import com.priletra.ottplayer.R;

import java.util.List;

public class HomeChannelAdapter extends RecyclerView.Adapter<HomeChannelAdapter.ViewHolder> {

    private List<Channel> data;
    private AppCompatActivity activity;

    HomeChannelAdapter(AppCompatActivity activity, List<Channel> data){
        this.data = data;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_channel_recycler_view_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.channel = data.get(position);
        // A missing logo is loaded by NetworkTask into the row's view; a stored one is set
        // directly.
        if (holder.channel.getLogo() == null)
            NetworkTask.loadLogo(holder.channel,holder.channelLogo);
        else holder.channelLogo.setImageBitmap(holder.channel.getLogo());
        holder.channelName.setText(holder.channel.getName());
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list.
        return data == null? 0 : data.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView channelLogo;
        TextView channelName;
        Channel channel;

        ViewHolder(View itemView) {
            super(itemView);
            channelLogo = itemView.findViewById(R.id.channelLogo);
            channelName = itemView.findViewById(R.id.name);
            // FIT_XY stretches the logo to the view bounds, ignoring its aspect ratio.
            channelLogo.setScaleType(ImageView.ScaleType.FIT_XY);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(!Util.isNetworkConnected(activity)){
                AppInfoManager.showErrorPopup(activity, null);
            }
            else {
                // In a host that is not a MainActivity, a tap with network has no effect.
                if(activity instanceof MainActivity)
                    ((MainActivity)activity).selectChannelMenuItem(channel);
            }
        }
    }

}
