/*
 * Drives the VOD screens with the demo login against the stub server's catalogue on port 8089.
 * Tapping titles in the rows of the R.id.videoteka and R.id.amediateka tabs opens the content
 * bottom sheet. The third Videoteka row opens as a grid with a genre filter dialog, and the
 * History row offers a clear button. One test makes the stub fail one genre's tree request.
 * VodJobs.item lays out a list and returns the row at a position, and text reads a TextView inside
 * that row.
 */
package com.priletra.generic.android.mobile.tv;

import static com.priletra.generic.android.mobile.tv.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.filter.Filter;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.generic.android.mobile.tv.repository.RepositoryK;
import com.priletra.generic.android.mobile.tv.vod.content.VodPlayerFragment;
import com.priletra.generic.android.mobile.tv.vod.grid.VodGridFragment;
import com.priletra.ottplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** J20 VOD catalogues, J21 grid, genre filter and clear history. */
@RunWith(RobolectricTestRunner.class)
public class VodCatalogueTest {
    @Before
    public void startServers() throws Exception {
        StubServer.start(8089);
    }

    @After
    public void stopServers() {
        StubServer.stop();
    }

    @Test
    public void videotekaRowsShowPostersAndATapOpensTheContent() {
        VodJobs.demoLogin();
        MainActivity main = AppRun.start().get();
        main.getBottomNavigationView().setSelectedItemId(R.id.videoteka);
        AppRun.waitFor(() -> true, 300);
        RecyclerView rows = main.findViewById(R.id.topRecyclerView);
        // Row 2 of the tab's top list is Feature Films, whose first title is The Long Road.
        View films = VodJobs.item(rows, 2);
        assertEquals("Feature Films", text(films, R.id.categoryName));
        View movie = VodJobs.item(films.findViewById(R.id.recyclerView), 0);
        assertEquals("The Long Road", text(movie, R.id.name));
        // The same title is found by name in the repository's catalogue, so the wait for its
        // poster reads the data model, not the view.
        VodCategory longRoad = VodJobs.named(VodJobs.named(Repository.getVideotekaList(), "Feature Films").getChildren(), "The Long Road");
        AppRun.waitFor(() -> longRoad.getPoster() != null, 5000);

        movie.performClick();
        AppRun.waitFor(main::isVodBottomSheetOpen, 10000);
        VodPlayerFragment content = main.getVodContentFragment();
        assertEquals("The Long Road", content.getVodContent().getName());
        // The opened content must also carry quality 70012 from the stub catalogue.
        assertEquals(70012, content.getVodContentQuality().getId());

        main.getBottomNavigationView().setSelectedItemId(R.id.amediateka);
        AppRun.waitFor(() -> true, 300);
        rows = main.findViewById(R.id.topRecyclerView);
        // In the second tab, row 1 is Premieres and its third title is Harbor.
        View premieres = VodJobs.item(rows, 1);
        assertEquals("Premieres", text(premieres, R.id.categoryName));
        VodJobs.item(premieres.findViewById(R.id.recyclerView), 2).performClick();
        AppRun.waitFor(main::isVodBottomSheetOpen, 10000);
        VodCategory harbor = main.getVodContentFragment().getVodCategory();
        assertEquals("Harbor", harbor.getName());
        // Harbor is a tree: category, then season, then episode, with the episode's VodContent two
        // levels down.
        assertEquals("Episode 1", harbor.getChildren().get(0).getChildren().get(0).getVodContent().getName());
        // Each node keeps its own flag number: the season 3 (series, expandable), its episode 1.
        assertEquals(3, harbor.getChildren().get(0).getFlugNum());
        assertEquals(1, harbor.getChildren().get(0).getChildren().get(0).getFlugNum());
    }

    @Test
    public void gridFiltersByGenreAndClearsHistory() {
        VodJobs.demoLogin();
        MainActivity main = AppRun.start().get();
        RecyclerView grid = openVideotekaGrid(main);
        // Unfiltered, the grid holds three titles.
        assertEquals(3, grid.getAdapter().getItemCount());
        View filterButton = main.findViewById(R.id.filterButton);
        assertEquals(View.VISIBLE, filterButton.getVisibility());

        filterButton.performClick();
        AppRun.waitFor(() -> true, 100);
        // The filter dialog's first genre is Drama, which leaves one title.
        View drama = VodJobs.item(ShadowDialog.getLatestDialog().findViewById(R.id.filterRecyclerView), 0);
        assertEquals("Drama", text(drama, R.id.name));
        drama.performClick();
        AppRun.waitFor(() -> grid.getAdapter().getItemCount() == 1, 5000);
        assertEquals("The Long Road", text(VodJobs.item(grid, 0), R.id.name));

        filterButton.performClick();
        AppRun.waitFor(() -> true, 100);
        Dialog filter = ShadowDialog.getLatestDialog();
        // Laying out the dialog's list first lets the clear button's visibility reflect the
        // selected genre.
        VodJobs.item(filter.findViewById(R.id.filterRecyclerView), 0);
        assertEquals(View.VISIBLE, filter.findViewById(R.id.clearAllGenres).getVisibility());
        filter.findViewById(R.id.clearAllGenres).performClick();
        // Clearing restores all three titles at once, with no wait.
        assertEquals(3, grid.getAdapter().getItemCount());
        // Cleared again while the next genre still loads: the grid is uncovered at once.
        filterButton.performClick();
        AppRun.waitFor(() -> true, 100);
        VodJobs.item(ShadowDialog.getLatestDialog().findViewById(R.id.filterRecyclerView), 0).performClick();
        // The dimmer covers the grid while the chosen genre loads.
        assertEquals(View.VISIBLE, main.getCurrentFragment().getView().findViewById(R.id.dimmer).getVisibility());
        filterButton.performClick();
        // Clear is tapped on the newest dialog straight away, without waiting, so it runs while
        // that load is still pending.
        ShadowDialog.getLatestDialog().findViewById(R.id.clearAllGenres).performClick();
        assertEquals(View.GONE, main.getCurrentFragment().getView().findViewById(R.id.dimmer).getVisibility());
        assertEquals(View.GONE, main.getCurrentFragment().getView().findViewById(R.id.filterProgressbar).getVisibility());

        // Back from the grid to the rows, where row 0 is History.
        main.onBackPressed();
        AppRun.waitFor(() -> true, 300);
        View history = VodJobs.item(main.findViewById(R.id.topRecyclerView), 0);
        assertEquals("History", text(history, R.id.categoryName));
        history.findViewById(R.id.categoryName).performClick();
        AppRun.waitFor(() -> true, 300);
        View clear = main.findViewById(R.id.clearHistoryButton);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        AppRun.waitFor(() -> RepositoryK.Companion.getHistory().isEmpty(), 5000);
        // Clearing reaches the server too: the demo user's saved data now begins with an empty
        // history array.
        assertTrue(StubServer.userData("demo").startsWith("{\"history\":[],"));
    }

    @Test
    public void aGenreThatFailsToLoadLeavesTheOtherSelectedGenresInTheGrid() {
        // The stub fails the tree request for 1101, which the comment below ties to Drama.
        StubServer.failTree(1101);
        VodJobs.demoLogin();
        MainActivity main = AppRun.start().get();
        RecyclerView grid = openVideotekaGrid(main);
        View filterButton = main.findViewById(R.id.filterButton);
        for (int genre = 0; genre < 2; genre++) {
            filterButton.performClick();
            AppRun.waitFor(() -> true, 100);
            VodJobs.item(ShadowDialog.getLatestDialog().findViewById(R.id.filterRecyclerView), genre).performClick();
            // Each genre is picked in a fresh dialog, and the loop waits until filtering ends
            // before the next pick.
            AppRun.waitFor(() -> !Filter.isFiltering(), 5000);
        }
        // Drama's request fails: Comedy's title alone.
        assertEquals(1, grid.getAdapter().getItemCount());
        // Only Comedy's title remains, so the failed genre leaves the other selected genre's
        // results in place.
        assertEquals("Laughing Matters", text(VodJobs.item(grid, 0), R.id.name));
    }

    /** Opens the Videoteka tab's third row as a grid; returns the grid. */
    private static RecyclerView openVideotekaGrid(MainActivity main) {
        main.getBottomNavigationView().setSelectedItemId(R.id.videoteka);
        AppRun.waitFor(() -> true, 300);
        // Tapping the third row's name opens it as a grid. The grid shares the id
        // R.id.topRecyclerView, read from the new fragment's view.
        VodJobs.item(main.findViewById(R.id.topRecyclerView), 2).findViewById(R.id.categoryName).performClick();
        AppRun.waitFor(() -> main.getCurrentFragment() instanceof VodGridFragment, 1000);
        return main.getCurrentFragment().getView().findViewById(R.id.topRecyclerView);
    }
}
