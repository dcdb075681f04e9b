package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.messaging.RemoteMessage;
import com.priletra.ottplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;

/** J31 push notifications, J32 analytics (Firebase Analytics). */
@RunWith(RobolectricTestRunner.class)
public class PushAndAnalyticsTest {
    @Test
    public void pushMessagePostsTheNotificationWithItsTitleAndBody() {
        // a notification message as FCM hands it to the service
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.title", "New films");
        message.putString("gcm.notification.body", "Three new titles in Videoteka");
        Robolectric.setupService(SilkGoFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New films", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three new titles in Videoteka", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("SILK_GO_NOTIFICATION", notification.getChannelId());
    }

    /**
     * Names of the events Firebase Analytics has stored for upload (its raw_events table), each
     * followed by its stored data, whose protocol buffer holds the parameters' strings as they are.
     */
    private static List<String> storedEvents(Context context) {
        List<String> names = new ArrayList<>();
        File file = context.getDatabasePath("google_app_measurement.db");
        if (!file.exists()) return names;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("select name, data from raw_events", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
                names.add(new String(cursor.getBlob(1), StandardCharsets.ISO_8859_1));
            }
        } catch (RuntimeException busy) {
            // the measurement worker is writing: try again
        }
        return names;
    }

    /**
     * A sandbox of its own (the extra instrumented package tells it apart), so that Firebase
     * Analytics is set up with this test's app, as in a new process, not with an earlier test's.
     */
    @Test
    @Config(instrumentedPackages = "com.google.android.gms.measurement.")
    public void eventsTheAppLogsReachFirebaseAnalytics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what the device does: grants the normal permissions at install, binds the app's own
        // measurement service when Firebase Analytics asks for it
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppMeasurementService.class),
                Robolectric.setupService(AppMeasurementService.class)
                        .onBind(new Intent("com.google.android.gms.measurement.START")));
        StubServer.start(8089);
        try {
            MainActivity main = AppRun.start().get();
            main.findViewById(R.id.searchIcon).performClick();
            main.getSearchEditText().setText("road");
            AppRun.waitFor(() -> storedEvents(app).containsAll(
                    Arrays.asList("app_open", "search", "view_search_results")), 10000);
            // the cold start's own app_open, logged by WelcomeActivity before MainActivity exists
            AppRun.waitFor(() -> storedEvents(app).stream().anyMatch(data -> data.contains("Starting App")), 10000);
        } finally {
            StubServer.stop();
        }
    }
}
