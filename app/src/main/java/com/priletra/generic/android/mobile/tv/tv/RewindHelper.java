/*
 * Steps trick-play speed up by doubling: each forward or backward call doubles a static speed
 * counter, shows the new value in a label, passes it to the player and logs a statistic. The
 * counter and the two direction flags are shared by forward, backward and reset, and a change of
 * direction starts the doubling over.
 */
package com.priletra.generic.android.mobile.tv.tv;

import android.view.View;
import android.widget.TextView;

import com.priletra.android.client.lib.PriletraPlayer;
import com.priletra.android.tools.PlayMode;
import com.priletra.generic.android.mobile.tv.helper.Statistic;
import com.priletra.ottplayer.R;

public class RewindHelper {
    /**
     * Static, so every instance reads and writes the same level; it takes the values 1, 2, 4, 8,
     * 16 and 32.
     */
    private static int rewindSpeedCounter=1;
    private final PriletraPlayer priletraPlayer;
    private View mainLayout;
    private boolean isrewindingBack;
    private boolean isrewindingForward;
    private final TextView rewindSpeedIndicator;
    private TVFragment tvFragment;
    public RewindHelper(TVFragment tvFragment,PriletraPlayer priletraPlayer, View mainLayout) {
        this.priletraPlayer = priletraPlayer;
        this.mainLayout=mainLayout;

        this.rewindSpeedIndicator=this.mainLayout.findViewById(R.id.rewindSpeed);
        this.tvFragment = tvFragment;
        // The speed is shared between instances; the new one starts again from the first level
        if(rewindSpeedCounter>1)
            rewindSpeedCounter=1;
    }

    public void reset()
    {
        this.rewindSpeedIndicator.setVisibility(View.GONE);
        this.isrewindingBack=false;
        this.isrewindingForward=false;
        this.rewindSpeedCounter=1;

    }

    public boolean forward()
    {
        // After a backward run the counter drops to 1, so the first forward press plays at 2
        // rather than double the backward speed.
        if(isrewindingBack)
            rewindSpeedCounter=1;

        this.isrewindingForward=true;
        this.isrewindingBack=false;
        // Starting from 1, five calls give 2, 4, 8, 16 and 32; the sixth returns false and never
        // reaches the player.
        if(rewindSpeedCounter==32)
            return false;
        this.preRewind();
        this.priletraPlayer.rewindForward((rewindSpeedCounter));
        Statistic.collectData(tvFragment, tvFragment.getCurrentChannel(), PlayMode.FORWARD,0);
        return true;
    }

    public boolean backward()
    {
        if(isrewindingForward)
            rewindSpeedCounter=1;

        this.isrewindingBack=true;
        this.isrewindingForward=false;
        if(rewindSpeedCounter==32)
            return false;
        this.preRewind();
        this.priletraPlayer.rewindBackward(rewindSpeedCounter);
        Statistic.collectData(tvFragment, tvFragment.getCurrentChannel(), PlayMode.BACKWARD,0);
        return true;
    }

    private void preRewind()
    {
        // The counter doubles before the player call, so the speed sent and the number shown are
        // both the new value, e.g. 4 becomes 8.
        rewindSpeedCounter=rewindSpeedCounter*2;
        this.rewindSpeedIndicator.setVisibility(View.VISIBLE);
        this.rewindSpeedIndicator.setText(""+rewindSpeedCounter);
    }
}
