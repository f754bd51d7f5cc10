/*
 * Drives PRO gating under Robolectric, where billing never initialises, by building real
 * activities and asserting on the snackbars, dialogs, fragments and ad views they show. The first
 * test expects ProActivity to report the billing failure for buying and restoring while its buy
 * button stays visible. The second expects the shortcut and widget gates to refuse with a billing
 * dialog and no fragment, and MainActivity to show its ad and PRO drawer item. The third applies
 * Billing.paid to each activity's billing object and then expects the gated fragment and dialog
 * controls to appear and the ad to be gone.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.auth.Menus;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** PRO: billing answers unavailable here, so every PRO feature is refused and ads show. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {
    /**
     * Looks the Snackbar text up by the Material library's snackbar_text id and returns null when
     * no snackbar view is attached to the activity.
     */
    static String snackbar(android.app.Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Reads the standard message view of the most recently shown dialog; with no dialog shown, the
     * null result makes the calling test fail with an exception.
     */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void buyingAndRestoringShowTheBillingFailure() {
        ProActivity pro = Robolectric.buildActivity(ProActivity.class).setup().get();
        // Runs posted main-looper work so the billing setup result reaches the UI before the
        // snackbar is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(snackbar(pro).startsWith("Billing failure: "));
        // Called with a null view; the test goes on as long as the purchase click completes
        // without throwing, and no assertion checks it directly.
        pro.onPurchaseProClick(null);
        // clickMenuItem returns false when the options menu has no item with this id, so the
        // assertion also proves the restore item exists.
        assertTrue(shadowOf(pro).clickMenuItem(R.id.restore_purchases));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Restore purchases: Billing is not (yet) initialized!", snackbar(pro));
        // No purchase went through, so the buy button is still expected on screen.
        assertEquals(View.VISIBLE, pro.findViewById(R.id.button_pro).getVisibility());
    }

    @Test
    public void unpaidTheGatesRefuseAndAdsLoad() {
        // Stores a computer with one account so the account menu below has computer 0, account 0
        // to act on.
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", "host", "alice");
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        // Computer 0, account 0, shortcut action: the gate must answer with the billing dialog
        // instead of opening the shortcut fragment.
        Menus.accountMenu(accounts, 0, 0, R.id.acc_menu_shortcut);
        assertTrue(dialogMessage().startsWith("Billing cannot be initialized."));
        assertNull(accounts.getSupportFragmentManager().findFragmentByTag("Custom Shortcut Fragment"));

        // Registers a widget with the shadow AppWidgetManager; its id goes to the configuration
        // screen through the extra a launcher would set.
        int widget = shadowOf(AppWidgetManager.getInstance(accounts)).createWidget(UnlockWidgetProviderLight.class, R.layout.unlock_widget);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Billing cannot be initialized. Unfortunately, this is a PRO feature and having Google Play Billing is required.", dialogMessage());
        assertNull(config.getSupportFragmentManager().findFragmentByTag("Widget Selection"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Without PRO, the banner ad view is visible and the drawer keeps its PRO entry.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_pro).isVisible());
    }

    @Test
    public void paidTheGatesLetThroughAndTheAdsGo() {
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", "host", "alice");
        Phone.prefs().edit().putInt("shownAccountHelpTimes", 2).commit();
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        // Billing.paid is applied after setup, so the gate is checked against the helper the
        // activity already created.
        Billing.paid(accounts.billingHelper);
        // Adding an account to computer 0 is a gated action; after payment the Account Fragment is
        // expected to be attached.
        Menus.computerMenu(accounts, 0, R.id.add_item);
        assertNotNull(accounts.getSupportFragmentManager().findFragmentByTag("Account Fragment"));
        assertFalse(((NavigationView) accounts.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_pro).isVisible());

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // ScanActivity holds its billing object in the private field proBilling, so it is reached
        // by reflection.
        Billing.paid(ReflectionHelpers.getField(scan, "proBilling"));
        // addComputer is private; the arguments are name, address, id, a flag, connection method,
        // MAC, Bluetooth MAC and Bluetooth name, and the resulting dialog's wake-on-LAN checkbox
        // must be enabled.
        ReflectionHelpers.callInstanceMethod(scan, "addComputer",
                ReflectionHelpers.ClassParameter.from(String.class, "Laptop"), ReflectionHelpers.ClassParameter.from(String.class, ModuleHost.IP),
                ReflectionHelpers.ClassParameter.from(String.class, "ID2"), ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(String.class, "Direct IP"), ReflectionHelpers.ClassParameter.from(String.class, "no_mac"),
                ReflectionHelpers.ClassParameter.from(String.class, "no_bt_mac"), ReflectionHelpers.ClassParameter.from(String.class, "no_bt_name"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.wol_perform)).isEnabled());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Billing.paid(main.billingHelper);
        // No looper idle happens between Billing.paid and this check, so the ad view must already
        // be GONE when the call returns.
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }
}
