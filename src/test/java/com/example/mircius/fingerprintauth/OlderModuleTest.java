/*
 * Drives the app against the module started with --old, which speaks the older protocol. setUp
 * saves computer 0 "PC" with ID 123456 at the module's address, holding alice, makes it the
 * default on the fingerprint path and creates an empty module directory. accounts() builds
 * AccountsActivity, creates the installation and writes the module's state file. The module
 * therefore starts only after seeding, because it reads that state at start. Each test then
 * triggers a menu action or an unlock, scans, confirms dialogs, and waits for toasts and module
 * output lines.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.auth.Menus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Computers whose module speaks the older protocol: TLS at once, a session ID, one-byte answers. */
@RunWith(RobolectricTestRunner.class)
public class OlderModuleTest {
    File moduleDir;

    @Before
    public void setUp() throws Exception {
        Phone.connectWifi();
        // The ID must match the --id each test passes to the module.
        Phone.saveComputer(0, "PC", "123456", "Direct IP", ModuleHost.IP, "alice");
        ComputerPrefs.setDefaultUnlock(RuntimeEnvironment.getApplication(), 0, 0);
        ComputerPrefs.setUseBiometric(RuntimeEnvironment.getApplication(), false);
        moduleDir = Files.createTempDirectory("module").toFile();
    }

    @After
    public void tearDown() throws Exception {
        Phone.stopOperations();
    }

    AccountsActivity accounts(String... moduleAccounts) throws Exception {
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        Phone.install(activity);
        // The accounts named here are those the module knows; with none, it has nothing to act on.
        Phone.seedModule(moduleDir, activity, moduleAccounts);
        return activity;
    }

    @Test
    public void addAnAccountAfterConfirmingTheSessionId() throws Exception {
        AccountsActivity activity = accounts("alice");
        ComputerPrefs.setUseBiometric(activity, true);
        Phone.prefs().edit().putString("computer_0_name", "PC").commit();
        // The module is started with the same name and ID as saved computer 0.
        try (ModuleHost module = new ModuleHost(moduleDir, "--name", "PC", "--id", "123456", "--old")) {
            Menus.accountMenu(activity, 0, 0, R.id.acc_menu_edit);
            AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.edit_acc_name)).setText("bob");
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Phone.fingerprint();
            // Waits for a dialog other than the edit dialog to be showing: the session ID
            // confirmation.
            Phone.waitFor(() -> ShadowDialog.getLatestDialog() != edit && ShadowDialog.getLatestDialog().isShowing());
            // The module prints "SESSION <id>", and substring(8) drops the seven letters and the
            // space, leaving the ID.
            String session = module.await("SESSION").substring(8);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            // The dialog has to show the same ID the module printed, for the user to compare.
            assertTrue(message.getText().toString().endsWith("Session ID: " + session));
            Phone.confirmDialog();
            Phone.waitForToast("Account alice has been edited!");
            // The module reports the edit only after the session ID was confirmed.
            assertEquals("EDITED alice -> bob", module.await("EDITED"));
        }
    }

    @Test
    public void unlockNeedsNoConfirmation() throws Exception {
        ComputerPrefs.setUseBiometric(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.install(activity);
        Phone.seedModule(moduleDir, activity, "alice");
        try (ModuleHost module = new ModuleHost(moduleDir, "--name", "PC", "--id", "123456", "--old")) {
            activity.findViewById(R.id.fingerprint_icon).performClick();
            Phone.fingerprint();
            Phone.waitForToast("Account alice unlocked!");
            // seedModule stores "secret-alice" as alice's password, and the module prints it back
            // after the unlock.
            assertEquals("UNLOCKED alice password=secret-alice", module.await("UNLOCKED"));
        }
    }

    @Test
    public void aFailedCommandIsAnsweredByOneByte() throws Exception {
        // No accounts are seeded, so the module does not know alice and refuses to remove her.
        AccountsActivity activity = accounts();
        try (ModuleHost module = new ModuleHost(moduleDir, "--name", "PC", "--id", "123456", "--old")) {
            Menus.accountMenu(activity, 0, 0, R.id.acc_menu_delete);
            Phone.fingerprint();
            Phone.confirmDialog(); // Delete
            Phone.confirmDialog(); // Old version warning
            Phone.waitForToast("Account alice could not be removed!");
            module.await("REFUSED REMOVE alice");
            // After the refusal the phone still lists alice as computer 0's single account.
            assertEquals(1, ComputerPrefs.loadComputer(activity, 0).getAccounts().length);
        }
    }

    @Test
    public void aNegativeSessionIdIsRefused() throws Exception {
        AccountsActivity activity = accounts("alice");
        // The module sends -5 as its session ID.
        try (ModuleHost module = new ModuleHost(moduleDir, "--name", "PC", "--id", "123456", "--old", "--session-id", "-5")) {
            Menus.accountMenu(activity, 0, 0, R.id.acc_menu_delete);
            AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
            Phone.fingerprint();
            Phone.confirmDialog();
            module.await("SESSION -5");
            // The operation is stopped once the module has sent the ID, so the check below sees
            // whether a confirmation dialog opened in the meantime.
            Phone.stopOperations();
            // No new dialog may be showing, so a negative ID got no confirmation, and alice stays
            // saved.
            assertFalse(ShadowDialog.getLatestDialog() != delete && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(1, ComputerPrefs.loadComputer(activity, 0).getAccounts().length);
        }
    }

    @Test
    public void aMissingSessionIdIsAnError() throws Exception {
        AccountsActivity activity = accounts("alice");
        // With "none" the module sends no session ID at all.
        try (ModuleHost module = new ModuleHost(moduleDir, "--name", "PC", "--id", "123456", "--old", "--session-id", "none")) {
            Menus.accountMenu(activity, 0, 0, R.id.acc_menu_delete);
            Phone.fingerprint();
            Phone.confirmDialog();
            Phone.waitForToast("Connection failed with error code: 1006");
            // showedToast checks every toast shown, so this finds the earlier message behind the
            // error-code toast.
            assertTrue(ShadowToast.showedToast("Could not receive the session ID."));
        }
    }
}
