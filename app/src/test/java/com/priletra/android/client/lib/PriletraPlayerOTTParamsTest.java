/*
 * Checks how OTTParams.parse splits an "ip:portBase:portCount" string into the address and its two
 * port values, including what survives a bad port field and a null input.
 */
package com.priletra.android.client.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriletraPlayerOTTParamsTest {

    @Test
    public void clientLibParamsGiveTheAquaAndItsPorts() {
        PriletraPlayer.OTTParams full = PriletraPlayer.OTTParams.parse("10.0.0.1:5000:4");
        assertEquals("10.0.0.1", full.getAquaIP());
        assertEquals(5000, full.getAquaPortBase());
        assertEquals(4, full.getAquaPortCount());

        // The port base "x" is not a number, and the count 4 is then also reported as 0, so one
        // bad port field drops both port values while the address is kept.
        PriletraPlayer.OTTParams noPorts = PriletraPlayer.OTTParams.parse("10.0.0.1:x:4");
        assertEquals("10.0.0.1", noPorts.getAquaIP());
        assertEquals(0, noPorts.getAquaPortBase());
        assertEquals(0, noPorts.getAquaPortCount());

        // parse(null) still returns an object, because getAquaIP is called on its result with no
        // null check, and the address it reports is null.
        assertNull(PriletraPlayer.OTTParams.parse(null).getAquaIP());
    }
}
