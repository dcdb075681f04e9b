/*
 * Builds the home screen as a vertical list of rows driven by HomeTopAdapter and keeps the history
 * and favorites rows in step with the repository. setupAdapter fixes the row order, and
 * refreshHistory and refreshFavorites later insert or remove their rows in place, working out
 * insert positions from that order before notifying the adapter. onResume rebuilds the adapter if
 * removeAdapter cleared it and starts recommendation auto-scroll, which onStop stops.
 */
package com.priletra.generic.android.mobile.tv.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Category;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.helper.FAnalytics;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.generic.android.mobile.tv.repository.RepositoryK;
import com.priletra.ottplayer.R;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

    private View mainView;
    private RecyclerView topRecyclerView;
    private HomeTopAdapter topAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_home, container, false);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so mainView is set when initRecyclerViews looks up the list.
        super.onActivityCreated(savedInstanceState);

        initRecyclerViews();
    }

    private void initRecyclerViews() {
        topRecyclerView = mainView.findViewById(R.id.topRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        topRecyclerView.setLayoutManager(linearLayoutManager);

        // Uses the stored language or the resource default, stores it back so later reads find it,
        // and applies it before setupAdapter reads row names from string resources.
        String lang = Util.get(getActivity(), "APP_LANGUAGE", null);
        if (lang == null) lang = Util.getStrFromRes(getActivity(), R.string.defaultLanguage);
        Util.add(getActivity(), "APP_LANGUAGE", lang);
        Util.initLang(getActivity(), lang);

        setupAdapter();

    }

    /**
     * With no adapter this does nothing. An empty history removes the history row; otherwise a
     * missing one is added. The loop breaks right after remove, so the index shift does not
     * matter.
     */
    public void refreshHistory() {
        if (topAdapter != null) {
            List<Category> data = topAdapter.getData();
            // Unlike setupAdapter, this looks only at the history size, not at login state.
            if(RepositoryK.Companion.getHistory().size() == 0 ) { //nothing in history
                for(int i = 0; i < data.size(); i++) {
                    Category category = data.get(i);
                    if(category.getId() == Helper.SPECIAL_ID.HISTORY) {
                        data.remove(category);
                        break;
                    }
                }
            } else {
                boolean historyAdded = false;
                for(int i = 0; i < data.size(); i++) {
                    Category category = data.get(i);
                    if(category.getId() == Helper.SPECIAL_ID.HISTORY) {
                        historyAdded = true;
                        break;
                    }
                }

                if(!historyAdded) {
                    Category category = new Category();
                    category.setName(Util.getStrFromRes(getActivity(), R.string.history));
                    category.setId(Helper.SPECIAL_ID.HISTORY);
                    // History goes right after home: index 2 behind [-2, -1, ...] with Amediateka
                    // on, otherwise index 1 behind [-1, ...].
                    data.add(data.get(0).getId() == Helper.SPECIAL_ID.RECOMMENDATION ? 2 : 1, category);
                }
            }
            // Notifies a full change on every call, even when the list was left as it was.
            topAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors refreshHistory for the favorites row, but its insert position also steps past a
     * history row.
     */
    public void refreshFavorites() {

        if (topAdapter != null) {
            List<Category> data = topAdapter.getData();
            if(RepositoryK.Companion.getFavorites().size() == 0 ) { //nothing in favorite
                for(int i = 0; i < data.size(); i++) {
                    Category category = data.get(i);
                    if(category.getId() == Helper.SPECIAL_ID.FAVORITE) {
                        data.remove(category);
                        break;
                    }
                }
            } else {
                boolean favoriteAdded = false;
                for(int i = 0; i < data.size(); i++) {
                    Category category = data.get(i);
                    if(category.getId() == Helper.SPECIAL_ID.FAVORITE) {
                        favoriteAdded = true;
                        break;
                    }
                }

                if(!favoriteAdded) {
                    Category category = new Category();
                    category.setName(Util.getStrFromRes(getActivity(), R.string.favorite));
                    category.setId(Helper.SPECIAL_ID.FAVORITE);
                    // Favorites go right after home, or after history when that row follows home,
                    // as setupAdapter orders them. The list always holds home and videoteka, so
                    // the row after home exists.
                    int index = data.get(0).getId() == Helper.SPECIAL_ID.RECOMMENDATION ? 2 : 1;
                    // Example: Amediateka on with history present gives recommendation, channel,
                    // history, so index starts at 2, hits history and becomes 3.
                    if(data.get(index).getId() == Helper.SPECIAL_ID.HISTORY)
                        index++;
                    data.add(index, category);
                }
            }
            topAdapter.notifyDataSetChanged();
        }
        // Logged on every call, even when there is no adapter.
        Util.log("refresh favorite");
    }

    /**
     * Example orders: Amediateka on, logged in, both lists non-empty gives recommendation,
     * channel, history, favorites, Amediateka, videoteka; Amediateka off and logged out gives only
     * channel and videoteka.
     */
    private void setupAdapter() {
        List<Category> data = new ArrayList<>();
        Category recosCategory = new Category();
        if(AppConfig.getIsAmediatekaOn()) {
            recosCategory.setId(Helper.SPECIAL_ID.RECOMMENDATION);
            // Recommendation and channel rows get empty names; the Amediateka and videoteka rows
            // get names but no id is set here.
            recosCategory.setName("");
            data.add(recosCategory);
        }
        Category channelCategory = new Category();
        channelCategory.setName("");
        channelCategory.setId(Helper.SPECIAL_ID.CHANNEL); // Home category item ID is always -1
        data.add(channelCategory);

        if(Repository.isLoggedIn()) {
            if(RepositoryK.Companion.getHistory().size() > 0) {
                Category category = new Category();
                category.setName(Util.getStrFromRes(getActivity(), R.string.history));
                category.setId(Helper.SPECIAL_ID.HISTORY);
                data.add(category);
            }
            if(RepositoryK.Companion.getFavorites().size() > 0) {
                Category category = new Category();
                category.setName(Util.getStrFromRes(getActivity(), R.string.favorite));
                category.setId(Helper.SPECIAL_ID.FAVORITE);
                data.add(category);
            }
        }
        if(AppConfig.getIsAmediatekaOn()) {
            Category amediatekaCategory = new Category();
            amediatekaCategory.setName(Util.getStrFromRes(getActivity(), R.string.amediateka));
            data.add(amediatekaCategory);
        }
        Category videtekaCategory = new Category();
        videtekaCategory.setName(Util.getStrFromRes(getActivity(), R.string.videoteka));
        data.add(videtekaCategory);

        topAdapter = new HomeTopAdapter((AppCompatActivity) getActivity(), data);
        topRecyclerView.setAdapter(topAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the start in onResume, so auto-scroll runs only while the fragment is
        // visible.
        stopRecommendationAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first show onActivityCreated has already built the adapter; a rebuild happens only
        // after removeAdapter.
        if(topAdapter == null)
            setupAdapter();
        startRecommendationAutoScroll();

        FragmentActivity activity = getActivity();
        // A host that is not a MainActivity skips the action bar, analytics and cast icon steps.
        if(!(activity instanceof MainActivity)) {
            return;
        }
        ((MainActivity)activity).expandActionBar();
        FAnalytics.Companion.home();
        ((MainActivity)activity).silkCastIconleftOf(0);
    }

    /**
     * Drops only the reference: the list keeps its current adapter until the next onResume sets a
     * new one, and until then the refresh and auto-scroll methods do nothing.
     */
    public void removeAdapter() {
        topAdapter = null;
    }

    public void stopRecommendationAutoScroll() {
        if(topAdapter != null)
            topAdapter.stopRecommendationAutoScroll();
    }

    public void startRecommendationAutoScroll() {
        if(topAdapter != null)
            topAdapter.startRecommendationAutoScroll();
    }
}
