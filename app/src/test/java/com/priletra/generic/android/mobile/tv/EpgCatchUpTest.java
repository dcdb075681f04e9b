/*
 * Checks the channel EPG panel and catch-up playback in MainActivity against StubServer. The tests
 * cover day tabs around today with the running programme highlighted, replay of a past programme
 * from its start, and a tab made by a programme starting at midnight. They also cover the
 * date-time picker with rewind speeds, and a new session after the server expires the old one. The
 * helpers reach rows through TvJobs.item and rebuild each programme's start from its tab label
 * plus the row's HH:mm. The tests compare that start with the time ShadowPriletraNative records as
 * tuned, which is in seconds.
 */
package com.priletra.generic.android.mobile.tv;

import static com.priletra.generic.android.mobile.tv.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.priletra.android.client.lib.ShadowPriletraNative;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import stubs.server.StubServer;

/** J16 EPG of a channel, J17 catch-up: past programme, time picker, rewind speeds, no recording. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPriletraNative.class)
public class EpgCatchUpTest {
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

    private static String format(String pattern, long ms) {
        // Formats in the default time zone, as start() parses, so tab and row texts can be
        // compared with tuned times.
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    /** Opens the EPG panel of the channel at position and waits for its day tabs. */
    private static TabLayout openEpg(MainActivity main, int position) {
        // The row's arrowDown opens its EPG; the tabs fill only after a server reply, hence the
        // wait.
        TvJobs.item(main.findViewById(R.id.channelRecyclerView), position).findViewById(R.id.arrowDown).performClick();
        TabLayout days = main.findViewById(R.id.epgDateRecyclerView);
        AppRun.waitFor(() -> days.getTabCount() > 0, 5000);
        // The extra second lets the day pages and their programme lists bind before callers read
        // them.
        TvJobs.idle(1000);
        return days;
    }

    /** The programme list of the day page at position. */
    private static RecyclerView day(MainActivity main, int position) {
        // Each day tab has a page at the same position in epgViewPagerRecyclerView, and that
        // page's own list holds the day's programmes.
        return TvJobs.item(main.findViewById(R.id.epgViewPagerRecyclerView), position).findViewById(R.id.recyclerView);
    }

    /** Start of the programme row on the day of the tab label "dd.MM.yyyy". */
    private static long start(String day, View row) throws Exception {
        // For a tab labelled dd.MM.yyyy and a row showing 21:30, this gives that day at 21:30
        // local time in ms.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(day + " " + text(row, R.id.epgTime)).getTime();
    }

    @Test
    public void epgShowsDaysAndRunningProgrammeThenReplaysAPastOneAndReturnsWithoutRecording() throws Exception {
        MainActivity main = (app = TvJobs.start(null)).get();
        TVFragment tv = TvJobs.openTv(main);
        TabLayout days = openEpg(main, 0);
        // Taken once the EPG has loaded; it is the reference for the running programme and later
        // for the return to live.
        long now = System.currentTimeMillis();
        int today = days.getSelectedTabPosition();
        // today >= 3 means at least three past day tabs; a count of at least today + 4 means at
        // least three future ones follow.
        assertTrue(today >= 3 && days.getTabCount() >= today + 4);
        // Tabs and pager pages must correspond one to one.
        assertEquals(days.getTabCount(), ((RecyclerView) main.findViewById(R.id.epgViewPagerRecyclerView)).getAdapter().getItemCount());

        // the running programme, and only it, is highlighted on the selected day
        RecyclerView programmes = day(main, today);
        int count = programmes.getAdapter().getItemCount();
        int running = -1;
        for (int i = 0; i < count; i++) {
            if (TvJobs.item(programmes, i).getBackground() != null) {
                // Fails if a second row also has a background, so exactly one row may be
                // highlighted.
                assertEquals(-1, running);
                running = i;
            }
        }
        String date = days.getTabAt(today).getText().toString();
        // Running means it started at or before now, and the next row, if there is one, starts
        // after now.
        assertTrue(start(date, TvJobs.item(programmes, running)) <= now);
        assertTrue(running + 1 == count || start(date, TvJobs.item(programmes, running + 1)) > now);
        // Also within the last 24 hours, so a match on the wrong day's date is ruled out.
        assertTrue(now - start(date, TvJobs.item(programmes, running)) < 24 * 3600 * 1000L);

        // a programme of yesterday plays from its start
        View past = TvJobs.item(day(main, today - 1), 1);
        past.performClick();
        AppRun.waitFor(() -> ShadowPriletraNative.tunedTime() != 0 && tv.isPriletraPlayerPlaying(), 5000);
        // tunedTime is in seconds and is 0 while live, so ×1000 gives ms for format.
        long start = ShadowPriletraNative.tunedTime() * 1000;
        // Printed back, the tuned time matches the row's HH:mm and yesterday's tab date, so
        // playback began at the programme start.
        assertEquals(text(past, R.id.epgTime), format("HH:mm", start));
        assertEquals(days.getTabAt(today - 1).getText().toString(), format("dd.MM.yyyy", start));
        // The live indicator hides during catch-up.
        assertEquals(View.GONE, main.findViewById(R.id.liveIndicator).getVisibility());

        // no recording there: the dialog's close returns to where playback was
        ShadowPriletraNative.report(ShadowPriletraNative.NORECORDING);
        // The player's NORECORDING report makes the app show this dialog; its title is found in
        // the decor view.
        Dialog noRecording = TvJobs.nextDialog(null);
        assertEquals(main.getString(R.string.noRecording), text(noRecording.getWindow().getDecorView(), R.id.title));
        noRecording.findViewById(R.id.close).performClick();
        // Closing retunes away from the programme start. A new time within 10 s of now means
        // playback went back to where it was before the replay.
        AppRun.waitFor(() -> ShadowPriletraNative.tunedTime() * 1000 != start, 3000);
        assertTrue(Math.abs(ShadowPriletraNative.tunedTime() * 1000 - now) < 10000);
    }

    @Test
    public void lastProgrammeStartingANewDayKeepsTheDayBeforeAndGetsItsOwnTab() {
        Calendar today = Calendar.getInstance();
        // Tomorrow's midnight in device time; GregorianCalendar rolls day + 1 over, so the 31st
        // becomes the 1st of the next month.
        long midnight = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE) + 1).getTimeInMillis();
        // the stand-in's EPG ends with the first programme from midnight on, device time
        StubServer.setEpgEnd(midnight);
        MainActivity main = (app = TvJobs.start(null)).get();
        TvJobs.openTv(main);
        TabLayout days = openEpg(main, 0);
        int last = days.getTabCount() - 1;
        // The last tab carries tomorrow's date and holds just the midnight programme, while the
        // day before keeps its other programmes.
        assertEquals(format("dd.MM.yyyy", midnight), days.getTabAt(last).getText().toString());
        assertEquals(1, day(main, last).getAdapter().getItemCount());
        assertTrue(day(main, last - 1).getAdapter().getItemCount() > 1);
    }

    @Test
    public void timePickerAndRewindSpeedsMoveThePlayer() throws Exception {
        MainActivity main = (app = TvJobs.start(null)).get();
        TVFragment tv = TvJobs.openTv(main);
        main.findViewById(R.id.timeShift).performClick();
        Dialog picker = TvJobs.nextDialog(null);
        Calendar target = Calendar.getInstance();
        // add carries across midnight: at 00:30 the target is 23:30 of the previous day, which the
        // date picker then selects.
        target.add(Calendar.HOUR_OF_DAY, -1);
        // Seconds and ms are zeroed because the picker sets only date, hour and minute, and
        // tunedTime is compared in whole seconds.
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(target.get(Calendar.YEAR),
                target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
        TimePicker time = picker.findViewById(R.id.seekTime);
        time.setHour(target.get(Calendar.HOUR_OF_DAY));
        time.setMinute(target.get(Calendar.MINUTE));
        picker.findViewById(R.id.btnGoTo).performClick();
        AppRun.waitFor(() -> ShadowPriletraNative.tunedTime() != 0 && tv.isPriletraPlayerPlaying(), 5000);
        // Exact equality holds only because the target was truncated to the minute.
        assertEquals(target.getTimeInMillis() / 1000, ShadowPriletraNative.tunedTime());

        // backward at 2, 4, 8 times the speed, then play on from there
        for (int i = 0; i < 3; i++) main.findViewById(R.id.backward).performClick();
        // The label shows only the number of the speed, so three taps leave "8".
        assertEquals("8", ((TextView) main.findViewById(R.id.rewindSpeed)).getText().toString());
        // Real time elapses while rewinding; at 8× speed, 600 ms is about 4.8 s of programme.
        Thread.sleep(600);
        main.findViewById(R.id.playPause).performClick();
        AppRun.waitFor(tv::isPriletraPlayerPlaying, 3000);
        assertEquals(View.GONE, main.findViewById(R.id.rewindSpeed).getVisibility());
        // The position after playing on is still more than 2 s before the target, so the rewind
        // took effect.
        assertTrue(TVFragment.getOldPriletraPlayer().getNowPlayingTime() < target.getTimeInMillis() - 2000);
    }

    @Test
    public void epgErrorForAnExpiredSessionOpensANewOneAndRetries() {
        MainActivity main = (app = TvJobs.start(null)).get();
        TvJobs.openTv(main);
        String expired = Repository.getSessionId();
        // True when the server knew this id and expired it; the next EPG request with it then
        // fails.
        assertTrue(StubServer.expireSession(expired));
        TabLayout days = openEpg(main, 1);
        assertTrue(days.getTabCount() >= 7);
        // The panel still filled after the failure, and the session id changed, so the app opened
        // a new session and retried.
        assertNotEquals(expired, Repository.getSessionId());
    }
}
