/*
 * Supplies the pages of the VOD detail pager: position 0 shows the selected item's description,
 * and every other position shows a season list built by SeasonAdapter. The view type is the
 * position itself, and the page count is whatever the caller passes. Binding a seasons page stores
 * its holder and adapter in fields, which stay null until such a page is first bound and are then
 * read through the getters.
 */
package com.priletra.generic.android.mobile.tv.vod.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.android.tools.base.vod.VodContent;
import com.priletra.android.tools.base.vod.VodContentMini;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.ottplayer.R;

public class RecyclerViewPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private AppCompatActivity activity;
    private SeasonAdapter seasonTopAdapter;
    private Seasons seasonsViewHolder;
    /**
     * Page count from the caller, returned unchanged by getItemCount.
     */
    private int count;
    private VodCategory vodCategory;
    private VodPlayerFragment fragment;

    public RecyclerViewPagerAdapter(VodPlayerFragment fragment, VodCategory vodCategory, int count) {
        this.fragment = fragment;
        this.activity = (AppCompatActivity) fragment.getActivity();
        this.vodCategory = vodCategory;
        this.count = count;
    }

    public Seasons getSeasonsViewHolder() {
        return seasonsViewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate((viewType == 0) ? R.layout.fragment_description : R.layout.fragment_seasons, parent, false);
        return (viewType == 0) ? new Description(view) : new Seasons(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        String language = Util.get(activity, "APP_LANGUAGE", null);
        TextView videotekaTxt = fragment.vodPlayerView.getMainView().findViewById(R.id.videotekaTxt);
        if("ge".equals(language)) {
            videotekaTxt.setText("ვიდეოთეკა");
        }
        else if("en".equals(language)) {
            videotekaTxt.setText("VIDEOTEKA");
        }
        try {
            if (position == 0) {
                Description descriptionViewHolder = (Description) holder;
                VodContent vodContent = null;
                VodCategory mainCategory = vodCategory;
                // walk down the first children until a category with content is found
                while (vodContent == null) {
                    vodContent = mainCategory.getVodContent();
                    if (vodContent == null) {
                        // If the path runs out of children before content is found, this lookup
                        // throws and the catch below ends the bind.
                        mainCategory = mainCategory.getChildren().get(0);
                    }
                }
                descriptionViewHolder.name.setText(vodContent.getName());
                String cast = vodContent.getCast().replace("\n", "");
                descriptionViewHolder.additionals.setText(cast);
                descriptionViewHolder.country.setText(vodContent.getCountry());
                // Concatenated into a string because setText(int) would treat the year as a
                // resource id.
                descriptionViewHolder.year.setText(vodContent.getYear() + "");
                descriptionViewHolder.genre.setText(vodContent.getGenre());
                descriptionViewHolder.description.setText(vodContent.getDescription());

                // The IMDb rating comes from the category passed in, not from the child whose
                // content is shown, and it is hidden when missing or empty.
                VodContentMini vodContentMini = vodCategory.getVodContentMini();
                if ((vodContentMini != null) && (!Util.isEmptyOrNull(vodContentMini.getImdb()))) {
                    descriptionViewHolder.imdb.setText("IMDb: " + vodContentMini.getImdb());
                    descriptionViewHolder.imdb.setVisibility(View.VISIBLE);
                } else {
                    descriptionViewHolder.imdb.setVisibility(View.GONE);
                }
            } else {
                // Each bind creates a new SeasonAdapter and replaces the stored one, so a
                // reference fetched earlier no longer belongs to the list on screen.
                seasonsViewHolder = (Seasons) holder;
                seasonTopAdapter = new SeasonAdapter(fragment, vodCategory);
                seasonsViewHolder.seasonRecyclerView.setAdapter(seasonTopAdapter);
            }
        } catch (Exception e) {
            Util.log("Problem in onBindViewHolder: " + e.toString());
        }
    }

    public SeasonAdapter getSeasonTopAdapter() {
        return seasonTopAdapter;
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    class Description extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView country;
        private TextView year;
        private TextView genre;
        private TextView description;
        private TextView additionals;
        private TextView imdb;

        private VodContent vodContent;

        /**
         * Looks up the text views once per holder, and sets a bold face on title and rating and a
         * regular face on genre, description and cast.
         */
        Description(View itemView) {
            super(itemView);
            name        = itemView.findViewById(R.id.name);
            Helper.setFont(activity, name, Helper.Font.ONLY_BOLD);
            country     = itemView.findViewById(R.id.country);
            year        = itemView.findViewById(R.id.year);
            genre       = itemView.findViewById(R.id.genre);
            Helper.setFont(activity, genre, Helper.Font.NBAKADEMIEGEO_REGULAR);
            description = itemView.findViewById(R.id.descriptionText);
            Helper.setFont(activity, description, Helper.Font.NBAKADEMIEGEO_REGULAR);
            additionals = itemView.findViewById(R.id.additionals);
            Helper.setFont(activity, additionals, Helper.Font.NBAKADEMIEGEO_REGULAR);
            imdb = itemView.findViewById(R.id.imdb);
            Helper.setFont(activity, imdb, Helper.Font.ONLY_BOLD);
        }
    }

    class Seasons extends RecyclerView.ViewHolder {
        private RecyclerView seasonRecyclerView;

        Seasons(View itemView) {
            super(itemView);
            seasonRecyclerView = itemView.findViewById(R.id.seasonRecyclerView);
            // The season list gets a LinearLayoutManager with its default vertical orientation.
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            seasonRecyclerView.setLayoutManager(layoutManager);
        }

        public RecyclerView getSeasonRecyclerView() {
            return seasonRecyclerView;
        }
    }
}
