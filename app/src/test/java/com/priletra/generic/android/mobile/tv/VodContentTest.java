/*
 * Drives the main activity under Robolectric against a stub server and checks the VOD content
 * page, history and favourites. Each test first stores a login with VodJobs, since the app reads
 * kept credentials only when AppRun.start launches the activity. It then picks a bottom-navigation
 * tab, pauses briefly and finds row and item views with VodJobs.item, which scrolls, lays the list
 * out at 1080x1920 and returns null when no holder is bound. Outcomes are read from the screen,
 * from the repository's history and favourite lists, and from the user data the server keeps per
 * user.
 */
package com.priletra.generic.android.mobile.tv;

import static com.priletra.generic.android.mobile.tv.AppRun.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.repository.RepositoryK;
import com.priletra.ottplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** J22 VOD content details, J26 history and favourites sync. */
@RunWith(RobolectricTestRunner.class)
public class VodContentTest {
    @Before
    public void startServers() throws Exception {
        // Started before every test so the server is reachable when the activity launches and
        // loads the VOD rows.
        StubServer.start(8089);
    }

    @After
    public void stopServers() {
        // Paired with the start in @Before, so each test gets the server afresh on the same port.
        StubServer.stop();
    }

    @Test
    public void seriesShowsDescriptionImdbSeasonsAndEpisodesAndTheHeartKeepsTheFavourite() {
        // Stores the credentials under CREDENTIALS_KEY before AppRun.start, so the app starts as
        // logged in.
        VodJobs.demoLogin();
        MainActivity main = AppRun.start().get();
        main.getBottomNavigationView().setSelectedItemId(R.id.videoteka);
        // The always-true condition with a 300 ms bound serves as a short pause so the tab's rows
        // are bound before they are looked up.
        AppRun.waitFor(() -> true, 300);
        // Row 3 of the top list is the Series category; its first title is the series checked
        // below.
        View series = VodJobs.item(main.findViewById(R.id.topRecyclerView), 3);
        assertEquals("Series", text(series, R.id.categoryName));
        VodJobs.item(series.findViewById(R.id.recyclerView), 0).performClick();
        // Opening a title shows the content page in a bottom sheet; up to 10 s is allowed for its
        // data to load.
        AppRun.waitFor(main::isVodBottomSheetOpen, 10000);
        View page = main.getVodContentFragment().getView();
        RecyclerView pager = page.findViewById(R.id.viewPagerRecyclerView);
        // Pager position 0 is the description page and position 1 is the seasons page.
        View description = VodJobs.item(pager, 0);
        assertEquals("The first night.", text(description, R.id.descriptionText));
        assertEquals("IMDb: 8.1", text(description, R.id.imdb));
        RecyclerView seasons = VodJobs.item(pager, 1).findViewById(R.id.seasonRecyclerView);
        assertEquals(2, seasons.getAdapter().getItemCount());
        View season1 = VodJobs.item(seasons, 0);
        assertEquals("Season 1", text(season1, R.id.seasonName));
        // Tapping a season expands it and shows its episode list in place.
        season1.performClick();
        RecyclerView episodes = season1.findViewById(R.id.seriesRecyclerView);
        assertEquals(View.VISIBLE, episodes.getVisibility());
        assertEquals("A lost passenger.", text(VodJobs.item(episodes, 1), R.id.name));

        View heart = page.findViewById(R.id.favorite);
        // The first tap adds the favourite and the wait sees the entry in the server's user data;
        // the second tap removes it, and the check then finds no trace of id 5201 at all.
        heart.performClick();
        AppRun.waitFor(() -> StubServer.userData("demo").contains("{\"content_id\":5201,\"content_type\":\"vod\"}"), 5000);
        heart.performClick();
        AppRun.waitFor(() -> !StubServer.userData("demo").contains("5201"), 5000);

        // Opened again (its seasons are loaded), Season 1 shows as it was left: expanded.
        VodCategory cityLights = main.getVodContentFragment().getVodCategory();
        main.closeVodPage();
        AppRun.waitFor(() -> true, 300);
        main.showVodContent(cityLights, true);
        AppRun.waitFor(() -> true, 300);
        pager = main.getVodContentFragment().getView().findViewById(R.id.viewPagerRecyclerView);
        seasons = VodJobs.item(pager, 1).findViewById(R.id.seasonRecyclerView);
        // The same VodCategory object is passed back in, so the season's expanded state survives
        // the close and reopen.
        assertEquals(View.VISIBLE, VodJobs.item(seasons, 0).findViewById(R.id.seriesRecyclerView).getVisibility());
    }

    @Test
    public void aSeasonWhoseEpisodesFailToLoadLeavesTheOtherSeasonsOnThePage() {
        // Set before the app starts, so the failing request is already in place when the series
        // loads its seasons.
        StubServer.failTree(120101);
        VodJobs.demoLogin();
        MainActivity main = AppRun.start().get();
        main.getBottomNavigationView().setSelectedItemId(R.id.videoteka);
        AppRun.waitFor(() -> true, 300);
        VodJobs.item(VodJobs.item(main.findViewById(R.id.topRecyclerView), 3).findViewById(R.id.recyclerView), 0).performClick();
        AppRun.waitFor(main::isVodBottomSheetOpen, 10000);
        VodCategory cityLights = main.getVodContentFragment().getVodCategory();
        // Both seasons stay on the category even though Season 1 ends with zero episodes.
        assertEquals(2, cityLights.getChildren().size());
        assertEquals("Season 1", cityLights.getChildren().get(0).getName());
        assertEquals(0, cityLights.getChildren().get(0).getChildren().size());
    }

    @Test
    public void historyAndFavouritesComeFromTheStandInAtLoginAndFollowItsAnswers() {
        VodJobs.demoLogin();
        MainActivity main = AppRun.start().get();
        // Row 0 of this tab is History, filled from the server at login.
        main.getBottomNavigationView().setSelectedItemId(R.id.amediateka);
        AppRun.waitFor(() -> true, 300);
        View history = VodJobs.item(main.findViewById(R.id.topRecyclerView), 0);
        assertEquals("History", text(history, R.id.categoryName));
        assertEquals("Harbor", text(VodJobs.item(history.findViewById(R.id.recyclerView), 0), R.id.name));
        VodCategory harbor = VodJobs.named(RepositoryK.Companion.getHistory(), "Harbor");
        // Positions are in milliseconds: 300000 is 5 min and 2690000 is 44 min 50 s, one per key
        // of the series' times map.
        assertEquals(300000, harbor.getVodPref().getSeriesTimesMap().get("0,1").getTime());
        assertEquals(2690000, harbor.getVodPref().getSeriesTimesMap().get("0,0").getTime());

        main.getBottomNavigationView().setSelectedItemId(R.id.videoteka);
        AppRun.waitFor(() -> true, 300);
        RecyclerView rows = main.findViewById(R.id.topRecyclerView);
        // 1200000 ms is 20 min, the position playback of this title later resumes from.
        assertEquals(1200000, VodJobs.named(RepositoryK.Companion.getHistory(), "The Long Road").getVodPref().getTime());
        View favourites = VodJobs.item(rows, 1);
        assertEquals("Favorites", text(favourites, R.id.categoryName));
        VodJobs.item(favourites.findViewById(R.id.recyclerView), 0).performClick();
        AppRun.waitFor(main::isVodBottomSheetOpen, 10000);
        assertEquals("Laughing Matters", main.getVodContentFragment().getVodCategory().getName());
        // Removing the only favourite must empty the server's favorites array and then the
        // repository's favourite ids, in that order of waits.
        main.getVodContentFragment().getView().findViewById(R.id.favorite).performClick();
        AppRun.waitFor(() -> StubServer.userData("demo").endsWith("\"favorites\":[]}"), 5000);
        AppRun.waitFor(() -> RepositoryK.Companion.getFavoriteIds().isEmpty(), 5000);
        main.onBackPressed();
        AppRun.waitFor(() -> true, 300);
        // With no favourites left the Favorites row is gone, so 3 rows remain and Feature Films
        // moves up to index 1.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Feature Films", text(VodJobs.item(rows, 1), R.id.categoryName));
    }

    @Test
    public void localHistoryInMillisecondsGoesToAServerWithoutHistoryInSecondsAndComesBackAtTheSamePosition() {
        VodJobs.keptLogin("nino_7f3a", "e6f0392d609e0a0ae2630aad42b9951f");
        // A local history entry in milliseconds: 120000 ms into a 4200000 ms title, stored before
        // the app starts.
        Util.add(RuntimeEnvironment.getApplication(), "HISTORY", "{\"id\":5110,\"time\":120000,\"duration\":4200000};");
        AppRun.start();
        // The upload converts to seconds: 4200000 / 1000 = 4200 and 120000 / 1000 = 120.
        AppRun.waitFor(() -> StubServer.userData("nino_7f3a").contains("\"movie\":{\"duration\":4200,\"current_time\":120}"), 5000);
        // A second start reads history back from the server; 120 s must come back as 120000 ms.
        AppRun.start();
        assertEquals(120000, RepositoryK.Companion.getHistoryInfo().get(0).getTime());
    }
}
