/*
 * Shows a bottom sheet listing video categories and lets the user toggle one category at a time,
 * then pushes the selected set to the main activity's video grid. The constructor builds and shows
 * the dialog at once and sends an analytics event. It then wires the close and clear-all controls
 * and a list adapter over the caller's category list. Row clicks and clear-all change the
 * categories' selected flags in place and then call refreshGrid, which gathers every selected
 * category in list order. A static flag shared by all instances blocks overlapping row clicks.
 */
package com.priletra.generic.android.mobile.tv.filter;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.helper.FAnalytics;
import com.priletra.ottplayer.R;

import java.util.ArrayList;
import java.util.List;

public class Filter implements View.OnClickListener {
    private MainActivity mainActivity;
    private BottomSheetDialog dialog;
    private List<VodCategory> genreList;
    private LinearLayout clearAllGenres;
    private ImageView close;
    /**
     * Static, so it is shared by every Filter and every row. A row click sets it. The deselect
     * path clears it again, but the select path leaves it set, so only setFiltering can reopen row
     * clicks after a selection.
     */
    private static boolean filtering;
    private FilterRecycleAdapter recycleAdapter;
    public Filter(MainActivity mainActivity, List<VodCategory> genreList){
        this.genreList = genreList;
        this.mainActivity = mainActivity;
        LayoutInflater inflater = mainActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.filter, null);
        dialog = new BottomSheetDialog(mainActivity, R.style.BottomSheetDialog);
        Window window = dialog.getWindow();
        if (window != null) {
            // Clearing FLAG_DIM_BEHIND leaves the screen behind the sheet undimmed.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.setContentView(view);
        dialog.show();
        // The analytics label comes from the first category's flag. An empty string is sent when
        // the list is null or empty, or when its first entry is null.
        if(genreList != null && genreList.size() > 0){
            VodCategory firstVodCategory = genreList.get(0);
            if (firstVodCategory != null){
                boolean isAmediateka = firstVodCategory.isAmediateka();
                FAnalytics.Companion.filter(isAmediateka ? "amediateka" : "videoteka");
            } else {
                FAnalytics.Companion.filter("");
            }
        } else {
            FAnalytics.Companion.filter("");
        }

        // These views are looked up on the dialog after setContentView. Each id must exist in the
        // filter layout, or the following setOnClickListener call fails.
        clearAllGenres = dialog.findViewById(R.id.clearAllGenres);
        clearAllGenres.setOnClickListener(this);
        close = dialog.findViewById(R.id.close);
        close.setOnClickListener(this);

        RecyclerView recyclerView = dialog.findViewById(R.id.filterRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        // The adapter holds the same list object, so selections made in rows are seen by
        // refreshGrid and clearAllGenres.
        recycleAdapter = new FilterRecycleAdapter(mainActivity, genreList);
        recyclerView.setAdapter(recycleAdapter);
    }

    public static boolean isFiltering() {
        return filtering;
    }

    public static void setFiltering(boolean filtering) {
        Filter.filtering = filtering;
    }

    /**
     * A non-static inner class, so rows can reach the enclosing dialog, the clear-all control, the
     * filtering flag and refreshGrid.
     */
    private class FilterRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private MainActivity mainActivity;
        private List<VodCategory> genreList;
        public FilterRecycleAdapter(MainActivity mainActivity, List<VodCategory> genreList){

            this.mainActivity = mainActivity;
            this.genreList = genreList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.filter_recycler_item, parent, false);
            return new FilterItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            FilterItemViewHolder holder = (FilterItemViewHolder) viewHolder;
            holder.vodCategory = genreList.get(position);
            holder.name.setText(holder.vodCategory.getName());
            if (holder.vodCategory.isSelected()){
                holder.checkMark.setVisibility(View.VISIBLE);
                // The clear-all control is shown as soon as any selected row is bound. Nothing
                // here hides it again.
                Util.show(clearAllGenres);
            }else {
                holder.checkMark.setVisibility(View.INVISIBLE);
            }

            // The highlight is hidden on every bind, so a recycled row never keeps it from an
            // earlier position.
            holder.selectorBackground.setVisibility(View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            // A null list gives an empty sheet instead of an exception.
            return genreList == null ? 0 : genreList.size();
        }

        class FilterItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView name;
            ImageView checkMark;
            View selectorBackground;
            VodCategory vodCategory;
            public FilterItemViewHolder(@NonNull View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                name = itemView.findViewById(R.id.name);
                checkMark = itemView.findViewById(R.id.checkMark);
                selectorBackground = itemView.findViewById(R.id.selectorBackground);
                ViewGroup.LayoutParams selectorBackgroundLP = selectorBackground.getLayoutParams();
                // size the selector background to the measured name once laid out
                checkMark.post(new Runnable() {
                    @Override
                    public void run() {
                        selectorBackgroundLP.width = name.getMeasuredWidth();
                        selectorBackgroundLP.height = name.getMeasuredHeight();
                        selectorBackground.setLayoutParams(selectorBackgroundLP);
                        selectorBackground.requestLayout();
                    }
                });
            }

            @Override
            public void onClick(View v) {
                // Drops any click that arrives while an earlier row click is still in progress.
                if (filtering) {
                    return;
                }
                filtering = true;

                Util.log("clicked: " + vodCategory.getName() + " => " +
                        vodCategory.isSelected());
                // Deselecting clears the row's visuals and closes the sheet at once. Nothing is
                // pending, so the flag is reset here too.
                if (vodCategory.isSelected()) {
                    vodCategory.setSelected(false);
                    checkMark.setVisibility(View.INVISIBLE);
                    selectorBackground.setVisibility(View.INVISIBLE);
                    dialog.dismiss();
                    filtering = false;
                } else {
                    vodCategory.setSelected(true);
                    // get the center for the clipping circle
                    int cx = 0;
                    int cy = 0;
                    // get the final radius for the clipping circle
                    int finalRadius = checkMark.getLayoutParams().width;
                    @SuppressLint("DrawAllocation") Animator anim =
                            ViewAnimationUtils.createCircularReveal(checkMark, cx, cy, 0, finalRadius);
                    checkMark.setVisibility(View.VISIBLE);
                    anim.setDuration(80).start();
                    Handler handler = new Handler();
                    // The dismiss is delayed 100 ms, just longer than the 80 ms reveal, so the
                    // check mark can be seen appearing before the sheet closes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 100);
                }

                // Runs right away in both branches, so the grid is filtered before the delayed
                // dismiss fires.
                refreshGrid();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close) {
            dialog.dismiss();
        } else if (id == R.id.clearAllGenres) {
            clearAllGenres();
        }
    }

    /**
     * Expects a non-null genreList; the loop throws on null. Every category ends unselected, so
     * refreshGrid passes an empty list.
     */
    private void clearAllGenres() {
        for (VodCategory vodCategory : genreList){
            vodCategory.setSelected(false);
        }
        // Visible rows are rebound so their check marks disappear before the sheet closes.
        recycleAdapter.notifyDataSetChanged();
        dialog.dismiss();
        refreshGrid();
    }

    /**
     * Keeps the categories in genreList order. An empty list is passed on too when nothing is
     * selected.
     */
    private void refreshGrid(){
        List<VodCategory> selectedVodCategoryList = new ArrayList<>();
        for (VodCategory vodCategory : genreList){
            if (vodCategory.isSelected()){
                selectedVodCategoryList.add(vodCategory);
            }
        }
        mainActivity.filterVodGridFragment(selectedVodCategoryList);
    }
}
