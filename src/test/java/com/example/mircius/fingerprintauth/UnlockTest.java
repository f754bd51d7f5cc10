/*
 * Runs the fingerprint unlock from MainActivity against a ModuleHost at ModuleHost.IP. setUp
 * connects fake Wi-Fi, stores one computer with one account as the default, creates the activity,
 * applies Phone.install to it and makes a temporary module directory. Each test seeds that
 * directory with the accounts the module should hold, starts the module, triggers scan(), then
 * checks the toast and the lines the module prints. Where preferences change after setUp, the
 * activity is rebuilt so it reads them at creation.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    MainActivity activity;
    /**
     * A new directory per test; seedModule writes into it before a module is started on it.
     */
    File moduleDir;

    @Before
    public void setUp() throws Exception {
        Phone.connectWifi();
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", ModuleHost.IP, "alice");
        ComputerPrefs.setDefaultUnlock(RuntimeEnvironment.getApplication(), 0, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.install(activity);
        moduleDir = Files.createTempDirectory("module").toFile();
    }

    void scan() {
        // The icon click comes before Phone.fingerprint, so the prompt is open when the
        // fingerprint is supplied.
        activity.findViewById(R.id.fingerprint_icon).performClick();
        Phone.fingerprint();
    }

    @After
    public void tearDown() throws Exception {
        Phone.stopOperations();
    }

    @Test
    public void fingerprintUnlocksTheDefaultAccount() throws Exception {
        Phone.seedModule(moduleDir, activity, "alice");
        try (ModuleHost module = new ModuleHost(moduleDir, "--name", "PC", "--id", "ID1")) {
            scan();
            Phone.confirmDialog(); // "Check certificate match", the first time
            Phone.waitForToast("Account alice unlocked!");
            // The module reports the unlocked account together with the password it received.
            assertEquals("UNLOCKED alice password=secret-alice", module.await("UNLOCKED"));
            // After the first confirmed contact, the module's certificate is stored in PEM form
            // for computer 0.
            assertTrue(Phone.prefs().getString("computer_0_certificate", "").startsWith("-----BEGIN CERTIFICATE-----"));
        }
    }

    @Test
    public void anAccountTheModuleDoesNotHoldIsADesynchronisation() throws Exception {
        // Seeded with no accounts, so the module does not hold the account the phone asks to
        // unlock.
        Phone.seedModule(moduleDir, activity);
        try (ModuleHost module = new ModuleHost(moduleDir, "--name", "PC", "--id", "ID1")) {
            scan();
            Phone.confirmDialog();
            Phone.waitForToast("Possible desynchronisation between the apps. Please reset the app from the Settings menu!");
            assertEquals("REFUSED UNLOCK alice", module.await("REFUSED"));
        }
    }

    @Test
    public void aModuleThatDoesNotAnswerIsNotFound() throws Exception {
        scan();
        // No module runs; up to 70 simulated seconds pass in 1-second steps, each followed by 100
        // ms of real sleep, until the not-found toast appears.
        for (int second = 0; second < 70 && !ShadowToast.showedToast("Could not find the computer."); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertTrue(ShadowToast.showedToast("Could not find the computer."));
    }

    @Test
    public void aChangedModuleCertificateIsRefused() throws Exception {
        Phone.seedModule(moduleDir, activity, "alice");
        File otherKey = new File(Files.createTempDirectory("other").toFile(), "module.p12");
        // Stores a certificate from a different, newly created key for computer 0, so the real
        // module's certificate no longer matches.
        ComputerPrefs.setCertificateIfMissing(activity, 0, module.WindowsModule.pem(module.WindowsModule.loadOrCreateKey(otherKey).getCertificate("module")));
        // Rebuilt after the certificate is stored, so the new activity starts with it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (ModuleHost module = new ModuleHost(moduleDir, "--name", "PC", "--id", "ID1")) {
            scan();
            Phone.waitForToast("Communication issue! Error code: 1006");
            // The module gets as far as checking the phone but must never print an UNLOCKED line.
            module.await("PHONE CHECKED");
            assertFalse(module.lines.toString().contains("UNLOCKED"));
        }
    }

    @Test
    public void wakeOnLanSendsItsPacketsWhenOn() throws Exception {
        // Turns on wake-on-LAN for computer 0 with the MAC and port 9 the module is started with;
        // the activity is rebuilt so it reads these settings.
        Phone.prefs().edit().putBoolean("computer_0_wol", true).putString("computer_0_mac", "02:00:00:00:00:01")
                .putString("computer_0_wol_port", "9").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.seedModule(moduleDir, activity, "alice");
        try (ModuleHost module = new ModuleHost(moduleDir, "--name", "PC", "--id", "ID1", "--mac", "02:00:00:00:00:01", "--wol-port", "9")) {
            scan();
            assertEquals("WOL 3", module.await("WOL 3"));
        }
    }
}
