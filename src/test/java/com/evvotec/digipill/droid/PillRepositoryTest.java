/*
 * Checks that the asset catalogue's tag and name lookups match only on the segment after the last
 * dot, so any prefix is ignored and a string without a dot is taken whole.
 */
package com.evvotec.digipill.droid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The lookups the restore sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class PillRepositoryTest {

    @Test
    public void findByNameAndFindByTagMatchOnThePartAfterTheLastDot() {
        AssetPillRepository catalogue = new AssetPillRepository(Host.app());
        assertEquals("Focus", catalogue.findByTag("com.other.store.focus").getCaption());
        assertEquals("Focus", catalogue.findByTag("focus").getCaption());
        assertEquals("Calm", catalogue.findByName("any.prefix.calm").getCaption());
        // Here the last segments are "pill" and "extra", and neither names a pill in the
        // catalogue, so both lookups return null.
        assertNull(catalogue.findByTag("com.evvotec.digipill.pill"));
        assertNull(catalogue.findByName("focus.extra"));
    }
}
