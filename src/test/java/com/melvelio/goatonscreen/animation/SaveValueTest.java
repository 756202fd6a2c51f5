/*
 * Checks the values SaveValue returns on empty preferences. Checks that values written by one
 * instance are read by a fresh one, including the preference file and key names. Checks Utils'
 * list of sizes and its order.
 */
package com.melvelio.goatonscreen.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveValueTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void unsetSoundAndIconAreOnTheRestOff() {
        // Robolectric starts each case with empty preferences, so these are the defaults: sound
        // and icon on, everything else off or 0.
        SaveValue saveValue = new SaveValue(app);
        assertTrue(saveValue.getPlaySound());
        assertTrue(saveValue.getShowIcon());
        assertFalse(saveValue.getOnOff());
        assertFalse(saveValue.isServiceRunning());
        assertEquals(0, saveValue.getDirection());
    }

    @Test
    public void valuesAreKeptUnderTheirKeysAcrossInstances() {
        SaveValue first = new SaveValue(app);
        first.setKeyDirection(2);
        first.setONoff(true);
        first.setServiceRunning(true);
        first.setPlaySound(false);
        first.setShowIcon(false);

        SaveValue second = new SaveValue(app);
        assertEquals(2, second.getDirection());
        assertTrue(second.getOnOff());
        assertTrue(second.isServiceRunning());
        assertFalse(second.getPlaySound());
        assertFalse(second.getShowIcon());
        // Reads the file "Fish On Screen" and key "direction" directly; renaming either would
        // leave values saved under the old names unread.
        assertEquals(2, app.getSharedPreferences("Fish On Screen", 0).getInt("direction", 0));
    }

    @Test
    public void utilsGivesSixSizesSmallestFirstWidthFirst() {
        List<CustomSnakeDimension> sizes = Utils.getAllDimesion();
        assertEquals(6, sizes.size());
        assertEquals(1067, sizes.get(0).getSnakeWidth());
        assertEquals(500, sizes.get(0).getSnakeHeight());
        assertEquals(1920, sizes.get(5).getSnakeWidth());
        assertEquals(1080, sizes.get(5).getSnakeHeight());
        // Each area must exceed the one before; the first is 1067 × 500 = 533,500 and the last
        // 1920 × 1080 = 2,073,600.
        for (int i = 1; i < sizes.size(); i++) {
            assertTrue(sizes.get(i).getSnakeWidth() * sizes.get(i).getSnakeHeight()
                    > sizes.get(i - 1).getSnakeWidth() * sizes.get(i - 1).getSnakeHeight());
        }
    }
}
