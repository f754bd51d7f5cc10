/*
 * Robolectric tests of the Accounts screen. Each test saves computer 0 "PC" on the Direct IP
 * method, opens AccountsActivity and drives its menus through Menus. When the module is needed, a
 * ModuleHost is started, and each change is checked by the line the module reports, the toast and
 * what ComputerPrefs holds afterwards. Without a fingerprint, the order of Phone.fingerprint
 * against the dialog button follows the scan flow: the scan comes before the button. With the
 * biometric setting, the prompt follows the button.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.auth.Menus;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    AccountsActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.connectWifi();
        // Presets the help-dialog prefs. The tests read ShadowDialog.getLatestDialog, so any extra
        // dialog would change which one they get.
        Phone.prefs().edit().putInt("shownAccountHelpTimes", 2).putBoolean("shownSetDefaultHelpDialog", true).commit();
    }

    /**
     * Saves computer 0 with the given accounts (none is allowed), sets the biometric option, then
     * runs AccountsActivity through its setup lifecycle before Phone.install.
     */
    void open(boolean biometric, String... accounts) throws Exception {
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", ModuleHost.IP, accounts);
        ComputerPrefs.setUseBiometric(RuntimeEnvironment.getApplication(), biometric);
        activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        Phone.install(activity);
    }

    /** The module knows the phone and holds the accounts; the app has its certificate. */
    ModuleHost moduleHolding(String... accounts) throws Exception {
        // Seeds a temp directory so the module starts already knowing the phone and the accounts.
        // Storing its certificate in advance means no certificate dialog appears, unlike in
        // addAccountWithAFingerprint.
        java.io.File dir = java.nio.file.Files.createTempDirectory("module").toFile();
        Phone.seedModule(dir, activity, accounts);
        ModuleHost module = new ModuleHost(dir, "--name", "PC", "--id", "ID1");
        ComputerPrefs.setCertificateIfMissing(activity, 0, module.certificate());
        return module;
    }

    /**
     * Fills the name and password fields of the latest dialog and returns it, so the caller can
     * press a button.
     */
    AlertDialog accountDialog(String name, String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_acc_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_acc_password)).setText(password);
        return dialog;
    }

    @After
    public void tearDown() throws Exception {
        // Stops any operation still running after a test.
        Phone.stopOperations();
    }

    @Test
    public void addAccountWithAFingerprint() throws Exception {
        // Without the biometric setting, the fingerprint is given before the dialog's positive
        // button.
        open(false);
        try (ModuleHost module = ModuleHost.start("--name", "PC", "--id", "ID1")) {
            Menus.computerMenu(activity, 0, R.id.add_item);
            Phone.fingerprint();
            accountDialog("bob", "pw").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A fresh module presents a certificate the app does not have yet, which needs this
            // confirmation.
            Phone.confirmDialog(); // the module's certificate, the first time
            Phone.waitForToast("Account bob has been added!");
            assertEquals("ADDED bob", module.await("ADDED"));
            assertEquals("bob", ComputerPrefs.loadComputer(activity, 0).getAccounts()[0]);
        }
    }

    @Test
    public void editAccountWithTheBiometricPrompt() throws Exception {
        // With the biometric setting, the prompt only appears after the dialog's positive button,
        // so the fingerprint comes second.
        open(true, "alice");
        try (ModuleHost module = moduleHolding("alice")) {
            Menus.accountMenu(activity, 0, 0, R.id.acc_menu_edit);
            accountDialog("carol", "pw2").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Phone.fingerprint();
            Phone.waitForToast("Account alice has been edited!");
            assertEquals("EDITED alice -> carol", module.await("EDITED"));
            assertEquals("carol", ComputerPrefs.loadComputer(activity, 0).getAccounts()[0]);
        }
    }

    @Test
    public void deleteAccount() throws Exception {
        open(false, "alice", "bob");
        try (ModuleHost module = moduleHolding("alice", "bob")) {
            // Deletes account 0 of computer 0; afterwards "bob" moves to index 0.
            Menus.accountMenu(activity, 0, 0, R.id.acc_menu_delete);
            Phone.fingerprint();
            Phone.confirmDialog();
            Phone.waitForToast("Account alice has been removed!");
            assertEquals("REMOVED alice", module.await("REMOVED"));
            assertEquals("bob", ComputerPrefs.loadComputer(activity, 0).getAccounts()[0]);
        }
    }

    @Test
    public void deleteComputerWithAccountsTellsTheModule() throws Exception {
        open(false, "alice");
        try (ModuleHost module = moduleHolding("alice")) {
            // A computer that still has accounts is removed only after the module reports
            // "FORGOTTEN".
            Menus.computerMenu(activity, 0, R.id.delete_item);
            Phone.fingerprint();
            Phone.confirmDialog();
            Phone.waitForToast("The computer has been removed!");
            module.await("FORGOTTEN");
            assertEquals(0, ComputerPrefs.getComputers(activity).size());
        }
    }

    @Test
    public void deleteComputerWithoutAccountsNeedsNoModule() throws Exception {
        // Computer 0 has no accounts, so it is deleted with a single confirmation and no module.
        // "Laptop" then becomes the first computer.
        open(false);
        Phone.saveComputer(1, "Laptop", "ID2", "Direct IP", ModuleHost.IP);
        Menus.computerMenu(activity, 0, R.id.delete_item);
        Phone.confirmDialog();
        assertEquals("Laptop", ((app.auth.ComputerInfo) ComputerPrefs.getComputers(activity).get(0)).getDisplayName());
    }

    @Test
    public void forceDeleteRemovesTheComputerWithoutTheModule() throws Exception {
        open(false, "alice");
        Menus.computerMenu(activity, 0, R.id.delete_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Phone.confirmDialog(); // "Confirm force deletion"
        assertEquals(0, ComputerPrefs.getComputers(activity).size());
        // Removing the default computer also resets the default unlock index to -1.
        assertEquals(-1, (int) ComputerPrefs.getDefaultUnlock(activity).first);
    }

    @Test
    public void setAsDefault() throws Exception {
        open(false, "alice", "bob");
        // Sets account 1 of computer 0 as default through the account's popup menu.
        Menus.accountMenu(activity, 0, 1, R.id.acc_menu_set_default);
        assertTrue(ComputerPrefs.isDefaultUnlock(activity, 0, 1));
    }

    @Test
    public void theDrawerSetsTheDefaultOfTheComputerItLists() throws Exception {
        Phone.saveComputer(1, "Laptop", "ID2", "Direct IP", ModuleHost.IP, "alice", "bob");
        // PC, with no accounts, gets no submenu. Laptop gets the submenu with id 7, and its items
        // have ids 1 and 2.
        open(false); // PC comes first, with no accounts and no submenu
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(2, 0); // bob
        assertTrue(ComputerPrefs.isDefaultUnlock(activity, 1, 1));
        assertEquals("bob has been set as default", ShadowToast.getTextOfLatestToast());
        // The drawer is rebuilt twice, yet it shows a single "Laptop" entry.
        assertEquals(1, Phone.entries(drawer, "Laptop")); // the menu was rebuilt twice
    }

    @Test
    public void accountFieldsAreChecked() throws Exception {
        // Field checks run before any scan or module is involved.
        open(true);
        Menus.computerMenu(activity, 0, R.id.add_item);
        AlertDialog dialog = accountDialog("", "");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Account name cannot be empty.", ((EditText) dialog.findViewById(R.id.edit_acc_name)).getError());
        assertEquals("Password cannot be empty.", ((EditText) dialog.findViewById(R.id.edit_acc_password)).getError());
        // A name of 128 'a' characters is one over the 127-character limit, so the dialog stays
        // open with a name error.
        accountDialog(new String(new char[128]).replace('\0', 'a'), "pw").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Windows does not allow user names with more than 127 characters.", ((EditText) dialog.findViewById(R.id.edit_acc_name)).getError());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void existingAccountNameIsRefused() throws Exception {
        open(true, "alice", "bob");
        Menus.accountMenu(activity, 0, 0, R.id.acc_menu_edit);
        // Renaming alice to the existing name bob is refused by the name check.
        AlertDialog dialog = accountDialog("bob", "");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Account already exists!", ((EditText) dialog.findViewById(R.id.edit_acc_name)).getError());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void deleteIsRefusedWithoutAScan() throws Exception {
        open(false, "alice");
        Menus.accountMenu(activity, 0, 0, R.id.acc_menu_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing delete before a scan keeps the dialog open, turns the fingerprint text red and
        // leaves the account stored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(android.graphics.Color.RED, ((TextView) dialog.findViewById(R.id.AA_fp_text)).getCurrentTextColor());
        assertEquals(1, ComputerPrefs.loadComputer(activity, 0).getAccounts().length);
    }

    @Test
    public void secondAccountNeedsPro() throws Exception {
        open(false, "alice");
        Menus.computerMenu(activity, 0, R.id.add_item);
        // Billing cannot start under the test, so adding a second account shows the billing
        // message, and no account fragment is added.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Billing cannot be initialized."));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Account Fragment"));
    }
}
