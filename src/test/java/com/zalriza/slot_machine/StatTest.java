/*
 * Checks, under Robolectric, the award that incExp returns and the level and experience figures
 * after it, from set starting points.
 */
package com.zalriza.slot_machine;

import static org.junit.Assert.assertEquals;

import com.zalriza.slot_machine.model.Stat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatTest {

    /**
     * Each case starts from a loaded Stat at the given level and current experience, with a total
     * of 100.
     */
    private static Stat stat(int level, int expCur) {
        Stat stat = Stat.loadStat(Device.app());
        stat.setLevel(level);
        stat.setExp(100, expCur);
        return stat;
    }

    @Test
    public void levelUpPaysTheLeftLevelsAwardAndCarriesTheSurplus() {
        Stat stat = stat(1, 14);
        // The total goes from 100 to 103, so a true step adds 3: 14 + 3 = 17 passes level 1's need
        // of 15 and leaves 2.
        assertEquals(20f, stat.incExp(true), 0);
        assertEquals(2, stat.getLevel());
        assertEquals(2, stat.getCurrentExp());
        assertEquals(103, stat.getTotalExp());
        assertEquals(18, stat.getMaxExp());

        stat = stat(10, 41);
        assertEquals(100f, stat.incExp(false), 0);
        assertEquals(11, stat.getLevel());
        assertEquals(0, stat.getCurrentExp());
    }

    @Test
    public void noLevelBelowTheNeededExperienceNorPastTheLast() {
        Stat stat = stat(1, 13);
        assertEquals(0f, stat.incExp(false), 0);
        assertEquals(1, stat.getLevel());
        assertEquals(14, stat.getCurrentExp());

        stat = stat(60, 1700);
        assertEquals(350f, stat.incExp(true), 0);
        assertEquals(61, stat.getLevel());
        // A maximum of 0 marks the last level, after which incExp pays nothing and the level
        // stays.
        assertEquals(0, stat.getMaxExp());
        assertEquals(0f, stat.incExp(true), 0);
        assertEquals(61, stat.getLevel());
    }
}
