/*
 * Tests that removing an account or a computer through ComputerPrefs.handleCommand renumbers every
 * stored reference: the account list, the default unlock pair, and the widget and shortcut prefs.
 * Each test saves computers with Phone.saveComputer. It points the default, a widget and a
 * shortcut at an entry after the removed one, and another widget and shortcut at the removed entry
 * itself. It then sends the removal command and reads the raw int prefs back.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** After a removal, accounts, computers, the default, widgets and shortcuts keep pointing right. */
@RunWith(RobolectricTestRunner.class)
public class ComputerPrefsTest {
    Context context = RuntimeEnvironment.getApplication();

    /**
     * Robolectric's AppWidgetManager shadow creates the widget so it gets a real id, which the
     * assertions use to build the "widget_unlock_<id>_..." keys.
     */
    int widgetOn(int comp, int acc) {
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(UnlockWidgetProviderLight.class, R.layout.unlock_widget);
        WidgetConfigActivity.saveWidgetPrefs(context, id, comp, acc, "light");
        return id;
    }

    void shortcutOn(int slot, int comp, int acc) {
        ComputerPrefs.saveShortcut(context, slot, comp, acc, "pinned_only", false);
    }

    /**
     * handleCommand reads the command char and both indexes from this map; the char is boxed as a
     * Character.
     */
    void remove(char command, int comp, int acc) {
        HashMap args = new HashMap();
        args.put("command", command);
        args.put("compIndex", comp);
        args.put("accIndex", acc);
        ComputerPrefs.handleCommand(context, args);
    }

    /**
     * Returns -1 when the key is absent, which is how the assertions show that a reference was
     * dropped.
     */
    int pref(String key) {
        return Phone.prefs().getInt(key, -1);
    }

    @Test
    public void removingAnAccountShiftsTheLaterOnes() {
        // Accounts a, b and c sit at indexes 0, 1 and 2 of computer 0.
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", "host", "a", "b", "c");
        ComputerPrefs.setDefaultUnlock(context, 0, 2);
        // onC points at c (index 2); onB points at b (index 1), the account removed below.
        int onC = widgetOn(0, 2), onB = widgetOn(0, 1);
        shortcutOn(0, 0, 2);
        shortcutOn(1, 0, 1);

        // Removing account 1 moves c from index 2 to index 1. So the default, onC and shortcut 0
        // must read 1, while onB and shortcut 1, which named b, lose their account key.
        remove('5', 0, 1);

        assertArrayEquals(new String[]{"a", "c"}, ComputerPrefs.loadComputer(context, 0).getAccounts());
        assertEquals(1, (int) ComputerPrefs.getDefaultUnlock(context).second);
        assertEquals(1, pref("widget_unlock_" + onC + "_acc"));
        assertEquals(-1, pref("widget_unlock_" + onB + "_acc"));
        assertEquals(1, pref("shortcut_unlock_0_acc"));
        assertEquals(-1, pref("shortcut_unlock_1_acc"));
    }

    @Test
    public void removingAComputerShiftsTheLaterOnes() {
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", "host", "a");
        Phone.saveComputer(1, "Laptop", "ID2", "Wi-Fi Scan", "no_ip", "x", "y");
        // The default names Laptop's account y: computer 1, account 1.
        ComputerPrefs.setDefaultUnlock(context, 1, 1);
        int onLaptop = widgetOn(1, 0), onPc = widgetOn(0, 0);
        shortcutOn(0, 1, 1);

        // The account index is -1 because the whole computer goes. Laptop moves from 1 to 0, so
        // the default, onLaptop and shortcut 0 follow it to 0, and onPc loses its computer key.
        remove('7', 0, -1);

        assertEquals(1, ComputerPrefs.getComputers(context).size());
        assertEquals("Laptop", ComputerPrefs.loadComputer(context, 0).getDisplayName());
        assertArrayEquals(new String[]{"x", "y"}, ComputerPrefs.loadComputer(context, 0).getAccounts());
        assertEquals(0, (int) ComputerPrefs.getDefaultUnlock(context).first);
        assertEquals(0, pref("widget_unlock_" + onLaptop + "_comp"));
        assertEquals(-1, pref("widget_unlock_" + onPc + "_comp"));
        assertEquals(0, pref("shortcut_unlock_0_comp"));
    }
}
