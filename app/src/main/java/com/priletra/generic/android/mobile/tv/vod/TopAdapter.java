/*
 * Builds the vertical list of VOD rows: each top-level category becomes a titled row holding a
 * horizontal list of its children, drawn by Adapter. Tapping a row title or its arrow replaces the
 * main fragment container with a VodGridFragment for that category and pushes the change on the
 * back stack. It also records the hosting fragment in Repository's grid fragment list. The hosting
 * fragment and the catalogue flag pass unchanged into each inner Adapter and grid.
 */
package com.priletra.generic.android.mobile.tv.vod;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.generic.android.mobile.tv.vod.grid.VodGridFragment;
import com.priletra.ottplayer.R;

import java.util.List;

public class TopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private AppCompatActivity activity;
    /**
     * Set only when the host is a MainActivity; it stays null otherwise, and onClick then skips
     * updating the current fragment.
     */
    private MainActivity mainActivity;
    private List<VodCategory> data;
    private Fragment fragment;
    private boolean videoteka;

    TopAdapter(AppCompatActivity activity, List<VodCategory> data,Fragment fragment,boolean videoteka) {
       this.activity=activity;
       if(activity instanceof MainActivity)
           this.mainActivity=(MainActivity)activity;
        this.data = data;
        this.fragment=fragment;
        this.videoteka=videoteka;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_media_recycler_view, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MediaViewHolder mediaViewHolder=(MediaViewHolder) holder;
        // The row title comes from the category and its cards from getChildren(); a null children
        // list gives an empty inner row.
        mediaViewHolder.vodCategory=data.get(position);
        mediaViewHolder.categoryName.setText(mediaViewHolder.vodCategory.getName());
        // A new layout manager and inner Adapter are made on every bind, so a recycled row never
        // shows the children of the category it held before.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mediaViewHolder.recyclerView.setLayoutManager(linearLayoutManager);
        Adapter adapter = new Adapter(activity, mediaViewHolder.vodCategory.getChildren(),fragment,videoteka);
        mediaViewHolder.recyclerView.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView categoryName;
        private RecyclerView recyclerView;
        private ImageView angleRight;
        private VodCategory vodCategory;
        private View delimiter;

        MediaViewHolder(View itemView) {
            super(itemView);
            this.delimiter=itemView.findViewById(R.id.delimiter);
            categoryName = itemView.findViewById(R.id.categoryName);
            categoryName.setOnClickListener(this);
            Util.boldText(categoryName);
            this.recyclerView=itemView.findViewById(R.id.recyclerView);
            this.angleRight=itemView.findViewById(R.id.angleRight);
            this.angleRight.setOnClickListener(this);
            // Returning false logs the touch without consuming it, so the inner list still scrolls
            // as usual.
            this.recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Util.log("Recycler inner");
                    return false;
                }
            });
        }

        @Override
        public void onClick(View view) {
            // A click that arrives before the holder is bound has no category and is ignored.
            if(vodCategory==null)
                return;
            VodGridFragment vodGridFragment = new VodGridFragment();
            vodGridFragment.setVideoteka(videoteka);
            vodGridFragment.setVodCategory(vodCategory);
            FragmentTransaction transaction =  activity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.slow_exit);
            transaction.replace(R.id.fragmentContainer, vodGridFragment);
            // Adding to the back stack lets the back button bring the row list back after the grid
            // replaces it.
            transaction.addToBackStack(null);
            transaction.commit();
            if(mainActivity!=null)
                mainActivity.setCurrentFragment(vodGridFragment);
            // The hosting fragment, not the new grid, is added to the list on each click that
            // opens a grid.
            Repository.getGridFragmentList().add(fragment);
        }
    }

}
