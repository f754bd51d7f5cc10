/*
 * Checks that a successful scan leaves the encrypted installation in the "data_enc" pref, that a
 * further scan reads it back into the dialog's authData, and that this works on both the
 * FingerprintManager and the BiometricPrompt path. openAddAccount saves a computer, picks the
 * sensor path and opens the add-account dialog from the computer menu. The tests then scan through
 * Phone.fingerprint. A last test shows that the launcher names the default account without writing
 * the installation. tearDown stops any operation a scan started.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.auth.KeyMaterial;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first scan writes the installation; every later scan reads it back as KeyMaterial. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    AccountsActivity activity;
    /**
     * Set by openAddAccount; its authData stays null until a scan reads the installation back.
     */
    BaseFingerprintFragment dialog;

    @After
    public void tearDown() throws Exception {
        Phone.stopOperations();
    }

    void openAddAccount(boolean biometric) {
        Phone.connectWifi(); // with biometrics the key goes straight to the operation, which waits for the computer
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", ModuleHost.IP);
        Phone.prefs().edit().putInt("shownAccountHelpTimes", 2).commit();
        ComputerPrefs.setUseBiometric(RuntimeEnvironment.getApplication(), biometric);
        activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        app.auth.Menus.computerMenu(activity, 0, R.id.add_item);
        // The tag has to match the one the add-item menu action uses, otherwise this is null and
        // the later dialog.authData calls fail.
        dialog = (BaseFingerprintFragment) activity.getSupportFragmentManager().findFragmentByTag("Account Fragment");
    }

    /**
     * Expects the first scan already done: data_enc exists but authData is still null. The next
     * scan must fill authData with a 32-byte secret, a certificate and a private key.
     */
    void assertInstalledThenRead() {
        assertTrue(Phone.prefs().contains("data_enc"));
        assertNull(dialog.authData);
        Phone.fingerprint();
        KeyMaterial key = dialog.authData;
        assertNotNull(key);
        assertEquals(32, key.getSecret().length);
        assertNotNull(key.getCertificate());
        assertNotNull(key.getPrivateKey());
    }

    @Test
    public void fingerprintPath() {
        openAddAccount(false);
        Phone.fingerprint(); // scanning started when the dialog showed
        assertInstalledThenRead();
    }

    @Test
    public void biometricPromptPath() {
        openAddAccount(true);
        // On the biometric path the test starts the prompt itself before scanning, where the
        // fingerprint path relies on the scan that began when the dialog showed.
        dialog.restartAuthIfIdle("Scan your fingerprint to add bob to PC");
        Phone.fingerprint();
        assertInstalledThenRead();
    }

    @Test
    public void theLauncherShowsTheDefaultAccount() {
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", ModuleHost.IP, "alice");
        ComputerPrefs.setDefaultUnlock(RuntimeEnvironment.getApplication(), 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Scan your fingerprint to unlock alice from PC", ((TextView) main.findViewById(R.id.unlock_text)).getText().toString());
        // Showing the default account needs no scan, so no installation is written.
        assertFalse(Phone.prefs().contains("data_enc"));
    }
}
