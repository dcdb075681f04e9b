/*
 * Shows the VOD catalogue screen as a vertical list of category rows built by TopAdapter. Before
 * the list is built, prepareData may place history and favorites rows taken from RepositoryK ahead
 * of the categories given through setData. Those rows keep only items of the catalogue chosen by
 * the videoteka flag. setData and setVideoteka must be called before onActivityCreated for their
 * values to appear, and refreshHistory or refreshFavorites rebuild the adapter so repository
 * changes show. removeAdapter marks the list for a rebuild on the next onResume.
 */
package com.priletra.generic.android.mobile.tv.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.helper.FAnalytics;
import com.priletra.generic.android.mobile.tv.helper.Helper;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.generic.android.mobile.tv.repository.RepositoryK;
import com.priletra.ottplayer.R;

import java.util.ArrayList;
import java.util.List;

public class VodFragment extends Fragment {
    private View mainView;
    /**
     * Top-level categories from the caller; prepareData never changes this list and puts extra
     * rows into a copy.
     */
    List<VodCategory> data;
    private RecyclerView topRecyclerView;
    private TopAdapter topAdapter;
    /**
     * True keeps items whose isAmediateka is false, false keeps those where it is true; the flag
     * also reaches rows, grids and the analytics label.
     */
    private boolean videoteka;


    public void setVideoteka(boolean videoteka) {
        this.videoteka = videoteka;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_media, container, false);
        return mainView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has inflated mainView, which initRecyclerViews searches for the
        // list.
        initRecyclerViews();
    }

    private void initRecyclerViews() {
        topRecyclerView = mainView.findViewById(R.id.topRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        topRecyclerView.setLayoutManager(linearLayoutManager);
        topAdapter = new TopAdapter((AppCompatActivity) getActivity(), prepareData(),this,videoteka);
        topRecyclerView.setAdapter(topAdapter);
    }

    // For logged-in users, puts history and favorites rows of the current catalogue in front of the data
    private List<VodCategory> prepareData() {
        // Without data there is nothing to show; TopAdapter reports zero rows for a null list.
        if(data==null)
            return null;
        if(Repository.isLoggedIn()) {
            // Works on a copy so the added rows never enter data, and each later call starts again
            // from the plain list.
            List<VodCategory> tmp = new ArrayList<>(data);
            boolean historyAdded = false;
            boolean favoritesAdded = false;
            // Example: in the videoteka catalogue, with history items A (isAmediateka true) and B,
            // C (false), the row gets B and C; in the other catalogue it gets only A. If the
            // filter leaves nothing, no history row is added.
            if (RepositoryK.Companion.getHistory().size() > 0) {
                if (videoteka) {
                    List<VodCategory> vdtk = new ArrayList<>();
                    for (int i = 0; i < RepositoryK.Companion.getHistory().size(); i++) {
                        if (!RepositoryK.Companion.getHistory().get(i).isAmediateka())
                            vdtk.add(RepositoryK.Companion.getHistory().get(i));
                    }
                    if(vdtk.size()>0) {
                        VodCategory vodCategory = new VodCategory();
                        vodCategory.setId(Helper.SPECIAL_ID.HISTORY);
                        vodCategory.setName(Util.getStrFromRes(getActivity(), R.string.history));
                        vodCategory.setChildren(vdtk);
                        historyAdded = true;
                        tmp.add(0, vodCategory);
                    }
                } else {
                    List<VodCategory> amdlst = new ArrayList<>();
                    for (int i = 0; i < RepositoryK.Companion.getHistory().size(); i++) {
                        if (RepositoryK.Companion.getHistory().get(i).isAmediateka())
                            amdlst.add(RepositoryK.Companion.getHistory().get(i));
                    }
                    if(amdlst.size()>0) {
                        VodCategory vodCategory = new VodCategory();
                        vodCategory.setId(Helper.SPECIAL_ID.HISTORY);
                        vodCategory.setName(Util.getStrFromRes(getActivity(), R.string.history));
                        vodCategory.setChildren(amdlst);
                        historyAdded = true;
                        tmp.add(0, vodCategory);
                    }
                }
            }
            if (RepositoryK.Companion.getFavorites().size() > 0) {
                if (videoteka) {
                    List<VodCategory> vdtk = new ArrayList<>();
                    for (int i = 0; i < RepositoryK.Companion.getFavorites().size(); i++) {
                        if (!RepositoryK.Companion.getFavorites().get(i).isAmediateka())
                            vdtk.add(RepositoryK.Companion.getFavorites().get(i));
                    }
                    if(vdtk.size()>0) {
                        VodCategory vodCategory = new VodCategory();
                        vodCategory.setId(Helper.SPECIAL_ID.FAVORITE);
                        vodCategory.setName(Util.getStrFromRes(getActivity(), R.string.favorite));
                        vodCategory.setChildren(vdtk);
                        favoritesAdded = true;
                        // Favorites go right after history when that row was added, else to the
                        // front, so the order is history, favorites, then the categories: data [X,
                        // Y] with both rows gives [History, Favorites, X, Y].
                        tmp.add(historyAdded ? 1 : 0, vodCategory);
                    }
                } else {
                    List<VodCategory> amdlst = new ArrayList<>();
                    for (int i = 0; i < RepositoryK.Companion.getFavorites().size(); i++) {
                        if (RepositoryK.Companion.getFavorites().get(i).isAmediateka())
                            amdlst.add(RepositoryK.Companion.getFavorites().get(i));
                    }
                    if(amdlst.size()>0) {
                        VodCategory vodCategory = new VodCategory();
                        vodCategory.setId(Helper.SPECIAL_ID.FAVORITE);
                        vodCategory.setName(Util.getStrFromRes(getActivity(), R.string.favorite));
                        vodCategory.setChildren(amdlst);

                        favoritesAdded = true;
                        tmp.add(historyAdded ? 1 : 0, vodCategory);
                    }
                }
            }
            // When nothing was added, the original list is returned rather than the copy; a
            // logged-out user always gets data as it is.
            if(historyAdded||favoritesAdded)
                return tmp;
        }
        return data;
    }

    /**
     * Builds a new adapter from a fresh prepareData so updated history appears; topRecyclerView
     * must already be set by initRecyclerViews.
     */
    public void refreshHistory() {
        topAdapter = new TopAdapter((AppCompatActivity) getActivity(), prepareData(),this,videoteka);
        topRecyclerView.setAdapter(topAdapter);
        topAdapter.notifyDataSetChanged();

    }

    /**
     * Does the same rebuild as refreshHistory; both recompute the history and favorites rows
     * together.
     */
    public void refreshFavorites() {
        topAdapter = new TopAdapter((AppCompatActivity) getActivity(), prepareData(),this,videoteka);
        topRecyclerView.setAdapter(topAdapter);
        topAdapter.notifyDataSetChanged();
    }

    public List<VodCategory> getData() {
        return data;
    }

    public void setData(List<VodCategory> data) {
        this.data = data;
    }


    /**
     * Dropping the adapter makes the next onResume call initRecyclerViews again, which rereads
     * data and the repository lists.
     */
    public void removeAdapter() {
        this.topAdapter=null;
    }
    @Override
    public void onResume() {
        super.onResume();
        if(topAdapter==null)
            this.initRecyclerViews();
        // Outside MainActivity, the action bar, analytics and cast icon steps are skipped.
        if (!((getActivity()) instanceof MainActivity))
            return;
        MainActivity mainActivity= (MainActivity) getActivity();
        mainActivity.expandActionBar();
        // The analytics label follows the catalogue flag: "Videoteka" when true, "Amediateka"
        // otherwise.
        FAnalytics.Companion.vod(videoteka?"Videoteka":"Amediateka");
        mainActivity.silkCastIconleftOf(0);
    }
}
