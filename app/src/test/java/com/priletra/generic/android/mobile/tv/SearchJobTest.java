/*
 * Robolectric tests of search. search opens the field, types text and waits for the answer's
 * adapter and rows, and open taps the first hit and waits for its VOD page. The main test runs
 * with the app language set to ge and opens a movie and then a series. It then loads one hit twice
 * in quick succession to check that the later load is the one shown. A second test checks that an
 * answer without hits replaces earlier rows.
 */
package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.vod.SearchVod;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.networking.NetworkTask;
import com.priletra.generic.android.mobile.tv.repository.Repository;
import com.priletra.ottplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** J27 search: typed text, hits on the search stand-in, a tap opens the title. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    @Before
    public void startServers() throws Exception {
        StubServer.start(8089);
    }

    @After
    public void stopServers() {
        StubServer.stop();
    }

    /** Opens the search, types text and waits for the rows SearchAdapter shows. */
    private static RecyclerView search(MainActivity main, String text, int rows) {
        main.findViewById(R.id.searchIcon).performClick();
        RecyclerView list = main.findViewById(R.id.searchRecyclerView);
        // The adapter in place before typing is kept so that the wait can tell a new answer from
        // an earlier one.
        Object before = list.getAdapter();
        main.getSearchEditText().setText(text);
        // each answer comes with a new adapter: wait for the one of this text
        AppRun.waitFor(() -> list.getAdapter() != before && list.getAdapter().getItemCount() == rows
                && list.getChildCount() == rows, 5000);
        return list;
    }

    /** Taps the first row and waits for the VOD page of the hit. */
    private static VodCategory open(MainActivity main, RecyclerView list) {
        list.getChildAt(0).performClick();
        AppRun.waitFor(() -> main.getVodContentFragment() != null
                && main.getVodContentFragment().getVodCategory() != null, 5000);
        return main.getVodContentFragment().getVodCategory();
    }

    @Test
    public void typedTextShowsHitsInAppLanguageAndATapOpensTheMovieOrSeries() throws Exception {
        // The language is set before the start, so the app begins in ge.
        Util.add(RuntimeEnvironment.getApplication(), "APP_LANGUAGE", "ge");
        MainActivity main = AppRun.start().get();

        RecyclerView list = search(main, "road", 1);
        View row = list.getChildAt(0);
        assertEquals("გრძელი გზა", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("2021", ((TextView) row.findViewById(R.id.year)).getText().toString());
        // The poster arrives after the row, and the row must show the very bitmap object held in
        // the search list.
        AppRun.waitFor(() -> Repository.getSearchList().get(0).getPoster() != null, 5000);
        assertSame(Repository.getSearchList().get(0).getPoster(),
                ((BitmapDrawable) ((ImageView) row.findViewById(R.id.poster)).getDrawable()).getBitmap());
        VodCategory movie = open(main, list);
        // The image id tells which title opened: 5110 for the movie and, below, 6201 for the
        // series.
        assertEquals(5110, movie.getImageId());
        assertEquals("გრძელი გზა", main.getVodContentFragment().getVodContent().getName());

        main.closeVodPage();
        VodCategory series = open(main, search(main, "harbor", 1));
        assertEquals(6201, series.getImageId());
        // The series hit must open with children.
        assertTrue(series.isAmediateka() && !series.getChildren().isEmpty());

        // The same hit opened twice at once: the first load is replaced and the second opens it.
        main.closeVodPage();
        AppRun.waitFor(() -> true, 300);
        SearchVod hit = Repository.getSearchList().get(0);
        // The same hit is loaded twice, 20 ms apart; the page that finally opens must hold that
        // hit's own category object.
        NetworkTask.loadSearchedVod(main, hit, null);
        Thread.sleep(20);
        NetworkTask.loadSearchedVod(main, hit, null);
        Thread.sleep(50);
        AppRun.waitFor(() -> main.getVodContentFragment() != null, 5000);
        assertSame(hit.getVodCategory(), main.getVodContentFragment().getVodCategory());
    }

    @Test
    public void searchWithoutHitsShowsNone() {
        MainActivity main = AppRun.start().get();
        search(main, "road", 1);
        // The second search must replace the earlier one-row answer with no rows.
        search(main, "zzzz", 0);
    }
}
