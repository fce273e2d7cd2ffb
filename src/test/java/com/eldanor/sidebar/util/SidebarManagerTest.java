/*
 * Checks the per-type handle settings that SidebarManager reads back when nothing is stored, and
 * that a stored value applies only to its own type. The second test runs on a 300dp-high screen to
 * check the computed starting positions of the handles and that a stored position takes their
 * place.
 */
package com.eldanor.sidebar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.lists.types.SidebarType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SidebarManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nothingStoredGivesEachTypeItsOwnDefaults() {
        new Device("");
        SidebarManager manager = new SidebarManager(app);
        // The expected colours are listed in the same order as the types below.
        int[] colors = {0xFFFF9800, 0xFF4CAF50, 0xFF2196F3};
        SidebarType[] types = {SidebarType.INFO, SidebarType.CONTACT, SidebarType.APP};
        for (int i = 0; i < types.length; i++) {
            assertEquals(colors[i], manager.getColor(types[i]));
            // Every type has the same size defaults: opacity 30, button width 16, height 96, a
            // sidebar width of -1 and the right side.
            assertEquals(30, manager.getSliderOpacity(types[i]));
            assertEquals(16, manager.getButtonWidth(types[i]));
            assertEquals(96, manager.getSliderHeight(types[i]));
            assertEquals(-1, manager.getSidebarWidth(types[i]));
            assertTrue(manager.isOnRightSide(types[i]));
        }
        // A stored value of one type is that type's alone.
        manager.setColor(SidebarType.CONTACT, 0xFF000001);
        // The third argument is a stored position, and initSliderPositions returns it later, as
        // the second test shows.
        manager.setSliderHeight(SidebarType.INFO, 50, 10);
        assertEquals(0xFF2196F3, manager.getColor(SidebarType.APP));
        // Changing the INFO height leaves CONTACT at the default of 96.
        assertEquals(96, manager.getSliderHeight(SidebarType.CONTACT));
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void unsetPositionsAreQuartersOfTheScreenAndAStoredOneIsKept() {
        new Device("");
        SidebarManager manager = new SidebarManager(app);
        // 300 px high, 96 px handles: the app's slot (75 - 96) is held at the top.
        assertEquals(54, manager.initSliderPositions(SidebarType.CONTACT));
        // APP would get 75 - 96 = -21, which is held at 0.
        assertEquals(0, manager.initSliderPositions(SidebarType.APP));
        // INFO gets 225 - 96 = 129.
        assertEquals(129, manager.initSliderPositions(SidebarType.INFO));
        manager.setSliderHeight(SidebarType.APP, 80, 200);
        assertEquals(200, manager.initSliderPositions(SidebarType.APP));
        // Storing a position for APP leaves the computed position of CONTACT at 54.
        assertEquals(54, manager.initSliderPositions(SidebarType.CONTACT));
    }
}
