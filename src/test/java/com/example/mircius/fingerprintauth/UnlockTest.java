package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    MainActivity activity;
    File moduleDir;

    @Before
    public void setUp() throws Exception {
        Phone.connectWifi();
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", ModuleHost.IP, "alice");
        ComputerPrefs.setDefaultUnlock(org.robolectric.RuntimeEnvironment.getApplication(), 0, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fingerprint_icon).performClick();
        Phone.fingerprint(); // the first scan writes the installation
        moduleDir = Files.createTempDirectory("module").toFile();
    }

    @Test
    public void fingerprintUnlocksTheDefaultAccount() throws Exception {
        Phone.seedModule(moduleDir, activity, "alice");
        try (ModuleHost module = new ModuleHost(moduleDir, "--name", "PC", "--id", "ID1")) {
            Phone.fingerprint();
            Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Phone.waitFor(() -> "Account alice unlocked!".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("UNLOCKED alice password=secret-alice", module.await("UNLOCKED"));
        }
    }
}
