package com.priletra.generic.android.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.repository.Repository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** J1 start-up, J2 forced update. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Before
    public void startServers() throws Exception {
        StubServer.start(8089);
    }

    @After
    public void stopServers() {
        StubServer.stop();
    }

    @Test
    public void startLoadsConfigSessionCatalogueAndShowsMainActivity() {
        MainActivity main = AppRun.start().get();
        assertTrue(AppConfig.getMiddlewareUrl().startsWith("http://127.0.0.1:8089/"));
        assertTrue(Repository.getSessionId() != null);
        assertEquals(4, Repository.getChannels().size());
        assertTrue(!Repository.getVideotekaList().isEmpty());
        assertTrue(!Repository.getaMediatekaList().isEmpty());
        assertTrue(main.getCurrentFragment() != null);
    }
}
