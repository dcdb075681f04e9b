/*
 * Checks that a 200x100 page at offset -0.5 is pivoted at its right edge and vertical centre (200,
 * 50) and turned -45° about the Y axis.
 */
package com.priletra.generic.android.mobile.tv.home;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CubeOutTransformerTest {
    @Test
    public void pageTurnsAroundTheEdgeFacingTheOffset() {
        View page = new View(RuntimeEnvironment.getApplication());
        page.layout(0, 0, 200, 100);
        new CubeOutTransformer().transformPage(page, -0.5f);
        assertEquals(200f, page.getPivotX(), 0f);
        assertEquals(50f, page.getPivotY(), 0f);
        assertEquals(-45f, page.getRotationY(), 0f);
    }
}
