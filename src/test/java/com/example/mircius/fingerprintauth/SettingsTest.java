/*
 * Checks SettingsActivity's preferences: input checks for the unlock timeout and hotspot gateway,
 * confirmation dialogs for the biometric switches, the reset action, an external link, rotation
 * and theme change. setUp builds the activity through a controller that the configuration tests
 * reuse. pref() looks keys up in the activity's prefsFragment, tap() clicks a preference the way
 * the list does, and enter() fills an edit dialog and returns the error it shows. A key must be
 * tapped before enter() uses it, because enter() works on the dialog the tap opened.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import app.auth.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept so a configuration change can be applied and the recreated activity fetched again with
     * get().
     */
    ActivityController<SettingsActivity> controller;
    SettingsActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    Preference pref(String key) {
        // Returns null for an unknown key; callers cast it or call on it without a check.
        return activity.prefsFragment.findPreference(key);
    }

    /** Taps the preference, as the list of settings does. */
    void tap(String key) {
        // performClick(PreferenceScreen) is not public, so it is called by reflection with the
        // fragment's screen; idling afterwards shows any dialog the click opens.
        ReflectionHelpers.callInstanceMethod(pref(key), "performClick",
                ReflectionHelpers.ClassParameter.from(android.preference.PreferenceScreen.class, activity.prefsFragment.getPreferenceScreen()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into an edit preference's dialog and taps OK; returns the error shown, if any. */
    CharSequence enter(String key, String text) {
        // Several entries in a row go into the same dialog, so after a refused value the tests
        // expect that dialog and its field to still be in use.
        EditTextPreference edit = (EditTextPreference) pref(key);
        edit.getEditText().setText(text);
        ((AlertDialog) edit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the value was accepted.
        return edit.getEditText().getError();
    }

    @Test
    public void theUnlockTimeoutRefusesWhatIsNotANumberUpTo180() {
        tap("unlockTimeout");
        // Empty, non-numeric, zero-padded "007" and 181 are each refused with their own message;
        // 90 is accepted and read back as the int 90.
        assertEquals("Missing timeout value", enter("unlockTimeout", ""));
        assertEquals("Invalid value", enter("unlockTimeout", "abc"));
        assertEquals("Invalid value", enter("unlockTimeout", "007"));
        assertEquals("Timeout can be maximum 180 seconds!", enter("unlockTimeout", "181"));
        assertNull(enter("unlockTimeout", "90"));
        assertEquals(90, ComputerPrefs.getUnlockTimeout(activity));
    }

    @Test
    public void theHotspotGatewayTakesTheFirstThreePartsOfAnAddress() {
        tap("hostGatewayPreference");
        // Two parts, or three parts with one of them 300, are refused; "192.168.93" is accepted
        // and stored exactly as typed.
        assertEquals("Invalid gateway!", enter("hostGatewayPreference", "192.168"));
        assertEquals("Invalid gateway!", enter("hostGatewayPreference", "192.168.300"));
        assertNull(enter("hostGatewayPreference", "192.168.93"));
        assertEquals("192.168.93", ComputerPrefs.getHostGateway(activity));
    }

    @Test
    public void turningResetOnEnrollmentOffAsksFirst() throws Exception {
        // Storage and checkbox both start on, so the tap asks to turn the setting off.
        ComputerPrefs.setResetOnBiometric(activity, true);
        CheckBoxPreference box = (CheckBoxPreference) pref("resetOnBiometricPreference");
        box.setChecked(true);
        tap("resetOnBiometricPreference");
        // The setting stays on until the dialog is confirmed.
        assertTrue(ComputerPrefs.isResetOnBiometric(activity));
        Phone.confirmDialog();
        assertFalse(ComputerPrefs.isResetOnBiometric(activity));
        assertFalse(box.isChecked());
    }

    @Test
    public void turningBiometricOnAsksFirstAndCancelKeepsItOff() {
        // Storage and checkbox both start off, so the tap asks to turn biometrics on.
        ComputerPrefs.setUseBiometric(activity, false);
        ((CheckBoxPreference) pref("useBiometricAuthenticationPreference")).setChecked(false);
        tap("useBiometricAuthenticationPreference");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the negative button the setting must still be off.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ComputerPrefs.isUseBiometric(activity));
    }

    @Test
    public void resetRemovesComputersAndKeepsTheSettings() {
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", "host", "alice");
        ComputerPrefs.setDefaultUnlock(activity, 0, 0);
        // Seeds a computer, a default unlock, an encrypted-data entry and a timeout of 90 to see
        // what reset removes and what it keeps.
        Phone.prefs().edit().putString("data_enc", "x").putString("unlockTimeout", "90").commit();
        // Calls the reset preference's dialog-closed hook with true, as if its confirm button had
        // been pressed.
        ReflectionHelpers.callInstanceMethod(pref("resetAppPreference"), "onDialogClosed", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertEquals(0, ComputerPrefs.getComputers(activity).size());
        assertFalse(Phone.prefs().contains("computer_0_name"));
        assertFalse(Phone.prefs().contains("data_enc"));
        // The default unlock computer index falls back to -1.
        assertEquals(-1, (int) ComputerPrefs.getDefaultUnlock(activity).first);
        assertEquals(90, ComputerPrefs.getUnlockTimeout(activity));
        // Reset also leaves the shouldMainReset flag set.
        assertTrue(Phone.prefs().getBoolean("shouldMainReset", false));
    }

    @Test
    public void aLinkOpensInABrowserTab() {
        tap("faqPreference");
        // The tap starts an activity whose intent carries the link as its data string.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://docs.example/faq", opened.getDataString());
    }

    @Test
    public void aRotationKeepsOneListOfSettings() {
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotation recreates the activity; the frame must then hold a single child rather than a
        // second copy of the settings list.
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((android.view.ViewGroup) controller.get().findViewById(R.id.framelayout_prefs)).getChildCount());
    }

    @Test
    public void aThemeChangeRecreatesTheScreen() {
        // The change listener is called directly and the value is committed by hand, so both are
        // in place before the looper runs the recreation.
        pref("appThemePreference").getOnPreferenceChangeListener().onPreferenceChange(pref("appThemePreference"), "dark");
        Phone.prefs().edit().putString("appThemePreference", "dark").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dark", controller.get().getAppTheme());
    }
}
