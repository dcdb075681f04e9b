/*
 * Checks how an item's type and flag number map onto VodCategory's category, banner, expandable
 * and series flags. flags writes the four flags as a letter code, so each kind of node is checked
 * with one string comparison.
 */
package com.priletra.android.tools.base.vod;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VodCategoryTest {

    /** Flags as the loaders set them from a vod-tree-append item. */
    private static String flags(int type, int flagnum) {
        VodCategory c = new VodCategory();
        c.setCategory(type);
        // The same flagnum feeds both setters: 2 sets series only, 3 sets both, and 1 sets
        // expandable only.
        c.setExpandable(flagnum);
        c.setSeries(flagnum);
        return (c.isCategory() ? "C" : "-") + (c.isBanner() ? "B" : "-")
                + (c.isExpandable() ? "E" : "-") + (c.isSeries() ? "S" : "-");
    }

    @Test
    public void typeAndFlagnumGiveTheNodeKind() {
        // Type 1 gives a category, type 0 a leaf item and type 2 a banner.
        assertEquals("genre", "C---", flags(1, 0));
        assertEquals("series", "C--S", flags(1, 2));
        assertEquals("season", "C-ES", flags(1, 3));
        assertEquals("movie or episode", "--E-", flags(0, 1));
        assertEquals("banner", "-B--", flags(2, 0));
    }
}
