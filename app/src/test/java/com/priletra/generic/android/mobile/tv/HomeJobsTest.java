/*
 * Checks the home screen of a logged-in demo user. It checks the order and size of the rows and
 * that a poster opens the VOD sheet for its content. It also checks that a channel switches to the
 * TV tab and plays, and that the recommendation pager rotates again after a swipe the pager
 * cancelled. Rows are read from topRecyclerView by position, and strip() reaches each row's inner
 * list. Expected sizes come either from fixed counts for StubServer's demo data or from
 * Repository, which the app filled at start-up.
 */
package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.priletra.android.client.lib.ShadowPriletraNative;
import com.priletra.generic.android.mobile.tv.home.HomeFragment;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;
import com.priletra.ottplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** J13 home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPriletraNative.class)
public class HomeJobsTest {
    private ActivityController<MainActivity> app;

    @Before
    public void startServers() throws Exception {
        StubServer.start(8089);
    }

    @After
    public void stopServers() {
        TvJobs.close(app);
        StubServer.stop();
    }

    /** The list of the home row at position. */
    private static RecyclerView strip(RecyclerView rows, int position) {
        // Positions follow the row order asserted in kinds below, so the indexes in the tests
        // depend on it.
        return TvJobs.item(rows, position).findViewById(R.id.recyclerView);
    }

    @Test
    public void homeRowsOfALoggedInUserOpenContentAndChannels() {
        MainActivity main = (app = TvJobs.start(TvJobs.DEMO)).get();
        assertTrue(main.getCurrentFragment() instanceof HomeFragment);
        RecyclerView rows = main.findViewById(R.id.topRecyclerView);
        List<Integer> kinds = new ArrayList<>();
        // Types are collected for every row, so an extra, missing or reordered row changes the
        // string and fails.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) kinds.add(rows.getAdapter().getItemViewType(i));
        // recommendations, channels, history, favourites, Amediateka, Videoteka
        assertEquals("[-2, -1, -4, -5, 0, 0]", kinds.toString());
        ViewPager2 recommendations = TvJobs.item(rows, 0).findViewById(R.id.viewPager);
        // The pager shows every recommendation Repository holds, and the demo data has nine.
        assertEquals(Repository.getRecommendation().size(), recommendations.getAdapter().getItemCount());
        assertEquals(9, Repository.getRecommendation().size());
        // Channels row with 4 items, history with 2, favourites with 1.
        assertEquals(4, strip(rows, 1).getAdapter().getItemCount());
        assertEquals(2, strip(rows, 2).getAdapter().getItemCount());
        assertEquals(1, strip(rows, 3).getAdapter().getItemCount());
        RecyclerView amediateka = strip(rows, 4);
        // The Amediateka row lists the children of the first Amediateka entry.
        assertEquals(Repository.getaMediatekaList().get(0).getChildren().size(), amediateka.getAdapter().getItemCount());

        // a poster opens its content in the VOD sheet
        View poster = TvJobs.item(amediateka, 0);
        // The name is read before the click so the sheet's category can be matched against what
        // the poster showed.
        String name = ((TextView) poster.findViewById(R.id.name)).getText().toString();
        poster.performClick();
        AppRun.waitFor(main::isVodBottomSheetOpen, 5000);
        assertEquals(name, main.getVodContentFragment().getVodCategory().getName());
        // Back closes the VOD sheet so the next tap reaches the home rows again.
        main.onBackPressed();

        // a channel opens the TV tab and plays there
        TvJobs.item(strip(rows, 1), 1).performClick();
        // Polls until the TV tab replaces home; waitFor yields the fragment once the supplier
        // returns it instead of null.
        TVFragment tv = AppRun.waitFor(() -> main.getCurrentFragment() instanceof TVFragment
                ? (TVFragment) main.getCurrentFragment() : null, 2000);
        AppRun.waitFor(() -> ShadowPriletraNative.tunedStream() == 5002 && tv.isPriletraPlayerPlaying(), 5000);
        // Item 1 of the channels row is channel 102 on stream 5002, and the bottom navigation
        // moves to the TV item.
        assertEquals(102, tv.getCurrentChannel().getId());
        assertEquals(R.id.tv, main.getBottomNavigationView().getSelectedItemId());
    }

    @Test
    public void recommendationsRotateAgainAfterASwipeThatEndsInACancel() {
        MainActivity main = (app = TvJobs.start(TvJobs.DEMO)).get();
        ViewPager2 recommendations = TvJobs.item(main.findViewById(R.id.topRecyclerView), 0).findViewById(R.id.viewPager);
        int page = recommendations.getCurrentItem();
        // The banner is found in ViewPager2's inner RecyclerView, its child 0, at the current
        // page.
        View banner = TvJobs.item((RecyclerView) recommendations.getChildAt(0), page);
        // the pager takes over a swipe, so the banner's gesture ends in a cancel, not an up
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The touch starts with DOWN, and ending in CANCEL instead of UP must still let rotation
        // resume.
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        TvJobs.idle(3500);
        // After 3.5 s of idling the pager has moved on exactly one page.
        assertEquals(page + 1, recommendations.getCurrentItem());
    }
}
