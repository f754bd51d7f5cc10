/*
 * Covers the unlock entry points outside the main screen: a configured home-screen widget, a
 * dynamic shortcut from the account menu, a pinned shortcut, the default unlock action, the
 * no-free-slot message, entries whose account was removed, and a rename that relabels a shortcut.
 * setUp stores one computer with one account as default and connects fake Wi-Fi. paidAccounts()
 * opens AccountsActivity with Billing.paid applied, nameTheShortcut() fills and confirms the
 * shortcut dialog, and unlockThrough() launches UnlockWidgetActivity with a given intent and
 * completes an unlock against a ModuleHost. Removal and rename go to ComputerPrefs.handleCommand
 * as maps holding a command character and indices.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.auth.Menus;
import app.auth.UnlockShortcuts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class WidgetsAndShortcutsTest {
    /**
     * The application, its widget manager and its shortcut manager, shared by the helpers and
     * tests.
     */
    Context app = RuntimeEnvironment.getApplication();
    AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);

    @Before
    public void setUp() {
        Phone.connectWifi();
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", ModuleHost.IP, "alice");
        ComputerPrefs.setDefaultUnlock(app, 0, 0);
        Phone.prefs().edit().putInt("shownAccountHelpTimes", 2).commit();
    }

    @After
    public void tearDown() throws Exception {
        Phone.stopOperations();
    }

    /** Starts UnlockWidgetActivity as the launcher or widget would, and runs the unlock against the module. */
    void unlockThrough(Intent intent) throws Exception {
        // The permission is granted before any UnlockWidgetActivity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // This first instance is created without setup, just to give Phone.install and seedModule
        // a context; a second instance with the same intent is fully set up below to run the
        // unlock.
        UnlockWidgetActivity unlock = Robolectric.buildActivity(UnlockWidgetActivity.class, intent).get();
        Phone.install(unlock);
        File dir = Files.createTempDirectory("module").toFile();
        Phone.seedModule(dir, unlock, "alice");
        try (ModuleHost module = new ModuleHost(dir, "--name", "PC", "--id", "ID1")) {
            // The module's certificate is stored for computer 0 beforehand, so no dialog is
            // confirmed between the fingerprint and the success toast.
            ComputerPrefs.setCertificateIfMissing(app, 0, module.certificate());
            Robolectric.buildActivity(UnlockWidgetActivity.class, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The fingerprint is supplied after idling, once the set-up activity has had its
            // posted work run.
            Phone.fingerprint();
            Phone.waitForToast("Account alice unlocked!");
            module.await("UNLOCKED alice");
        }
    }

    AccountsActivity paidAccounts() {
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        Billing.paid(accounts.billingHelper);
        return accounts;
    }

    void nameTheShortcut(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.shortcutName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConfiguredWidgetUnlocksFromItsTap() throws Exception {
        // Creates a dark-theme widget whose id is handed to the configuration activity.
        int widget = shadowOf(widgets).createWidget(UnlockWidgetProviderDark.class, R.layout.unlock_widget);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
        // Payment is applied to the private billingManager, after which the account selection
        // dialog is expected to be the latest dialog.
        Billing.paid(ReflectionHelpers.getField(config, "billingManager"));
        ExpandableListView list = ShadowDialog.getLatestDialog().findViewById(R.id.widgetone_acc_listview);
        ((ExpandableListView.OnChildClickListener) ReflectionHelpers.getField(list, "mOnChildClickListener")).onChildClick(list, null, 0, 0, 0);
        // Choosing group 0, child 0 (computer 0, account 0) updates the widget's views with the
        // account's name.
        View view = shadowOf(widgets).getViewFor(widget);
        assertEquals("alice", ((TextView) view.findViewById(R.id.widget_account_name)).getText().toString());

        // Tapping the widget starts an activity whose intent carries the widget id, and that
        // intent is replayed through unlockThrough.
        view.findViewById(R.id.widget_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(widget, started.getIntExtra("widgetId", -1));
        unlockThrough(started);
    }

    @Test
    public void aLongTapShortcutIsCreatedAndUnlocks() throws Exception {
        Menus.accountMenu(paidAccounts(), 0, 0, R.id.acc_menu_shortcut);
        // An empty name keeps the default label, "Unlock" followed by the account name, as the
        // assertions below show.
        nameTheShortcut("");
        assertEquals("A shortcut for alice was successfully created!", ShadowToast.getTextOfLatestToast());
        // The new shortcut is expected to be the first dynamic shortcut.
        ShortcutInfo shortcut = shortcuts.getDynamicShortcuts().get(0);
        assertEquals("Unlock alice", shortcut.getShortLabel().toString());
        unlockThrough(shortcut.getIntent());
    }

    @Test
    public void aHomescreenShortcutIsSavedWhenTheLauncherConfirms() throws Exception {
        // Pin support is switched on in the shadow shortcut manager before the menu action runs.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        AccountsActivity accounts = paidAccounts();
        Menus.accountMenu(accounts, 0, 0, R.id.acc_menu_homescreen_shortcut);
        nameTheShortcut("Work PC"); // Robolectric's launcher confirms the pin through the app's callback
        assertEquals("Homescreen shortcut created successfully", ShadowToast.getTextOfLatestToast());
        // Pinned-shortcut slot 0 points at account 0 and records that a custom name was given.
        assertEquals(0, Phone.prefs().getInt("shortcut_unlock_0_acc", -1));
        assertTrue(Phone.prefs().getBoolean("shortcut_unlock_0_custom_name", false));
    }

    @Test
    public void theDefaultShortcutUnlocksTheDefaultAccount() throws Exception {
        // The bare unlock action, carrying no shortcut index, unlocks the default account set in
        // setUp.
        unlockThrough(new Intent(UnlockShortcuts.unlockAction).setClass(app, UnlockWidgetActivity.class));
    }

    @Test
    public void noFreeSlotIsExplained() {
        // A limit of 0 leaves no room for a dynamic shortcut, so the menu action must show the
        // explanation dialog.
        shadowOf(shortcuts).setMaxShortcutCountPerActivity(0);
        AccountsActivity accounts = paidAccounts();
        Menus.accountMenu(accounts, 0, 0, R.id.acc_menu_shortcut);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("The maximum number of shortcuts has been reached."));
    }

    @Test
    public void aShortcutOrWidgetWhoseAccountIsGone() {
        int widget = shadowOf(widgets).createWidget(UnlockWidgetProviderLight.class, R.layout.unlock_widget);
        WidgetConfigActivity.saveWidgetPrefs(app, widget, 0, 0, "light");
        // Both the widget and shortcut slot 0 point at computer 0, account 0 before that account
        // is removed.
        ComputerPrefs.saveShortcut(app, 0, 0, 0, "dynamic_and_pinned", false);
        // Command '5' with computer 0 and account 0; the assertions below expect the account to be
        // gone afterwards.
        HashMap remove = new HashMap();
        remove.put("command", '5');
        remove.put("compIndex", 0);
        remove.put("accIndex", 0);
        ComputerPrefs.handleCommand(app, remove);

        // The widget's label is replaced with the text "missing".
        assertEquals("missing", ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_account_name)).getText().toString());
        // Opening shortcut slot 0 after the removal must end in the no-longer-exists toast.
        Robolectric.buildActivity(UnlockWidgetActivity.class, new Intent(UnlockShortcuts.unlockAction)
                .putExtra("unlock_shortcut_index", 0)).setup();
        assertEquals("Account does no longer exist in the app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRenameUpdatesTheShortcutLabel() {
        Menus.accountMenu(paidAccounts(), 0, 0, R.id.acc_menu_shortcut);
        nameTheShortcut("");
        // Command '4' for computer 0, account 0 carries a new account name, and the dynamic
        // shortcut's label must follow it.
        HashMap rename = new HashMap();
        rename.put("command", '4');
        rename.put("compIndex", 0);
        rename.put("accIndex", 0);
        rename.put("newAccount", "carol");
        ComputerPrefs.handleCommand(app, rename);
        assertEquals("Unlock carol", shortcuts.getDynamicShortcuts().get(0).getShortLabel().toString());
    }
}
