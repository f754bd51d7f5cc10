/*
 * Opens each screen and dialog in each theme value stored under appThemePreference, and checks
 * that every dialog action adds exactly one shown dialog. For each theme, MainActivity must report
 * the theme by name and the other activities must set up without throwing. Then the computer and
 * account menus, the paid gates, the widget configuration and the widget unlock screen are opened
 * through opens(). State persists from round to round: the computer, widget and permission set up
 * before the loop serve all three themes.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import app.auth.Menus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Every screen and dialog opens in the light, dark and black themes. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    @Test
    public void everyScreenAndDialogOpensInEachTheme() {
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", "host", "alice");
        Phone.prefs().edit().putInt("shownAccountHelpTimes", 2).commit();
        // Granted before the loop, so the widget unlock screen opened at the end of each round has
        // notification permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        int widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(UnlockWidgetProviderLight.class, R.layout.unlock_widget);
        for (String theme : new String[]{"light", "dark", "black"}) {
            Phone.prefs().edit().putString("appThemePreference", theme).commit();
            // getThemeName must return the value just stored.
            assertEquals(theme, Robolectric.buildActivity(MainActivity.class).setup().get().getThemeName());
            Robolectric.buildActivity(SettingsActivity.class).setup();
            Robolectric.buildActivity(ProActivity.class).setup();
            Robolectric.buildActivity(ScanActivity.class).setup();

            AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
            // Edit and delete on computer 0, then edit and delete on its first account, must each
            // show one dialog.
            for (int item : new int[]{R.id.edit_item, R.id.delete_item})
                opens(() -> Menus.computerMenu(accounts, 0, item));
            for (int item : new int[]{R.id.acc_menu_edit, R.id.acc_menu_delete})
                opens(() -> Menus.accountMenu(accounts, 0, 0, item));
            // The gated add and shortcut actions are opened only after Billing.paid.
            Billing.paid(accounts.billingHelper);
            opens(() -> Menus.computerMenu(accounts, 0, R.id.add_item));
            opens(() -> Menus.accountMenu(accounts, 0, 0, R.id.acc_menu_shortcut));

            WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                    new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
            // Applying payment to the config screen's private billingManager is the action that
            // must bring up its dialog.
            opens(() -> Billing.paid(ReflectionHelpers.getField(config, "billingManager")));

            // Saves computer 0, account 0 and the current theme for the widget, so the unlock
            // activity has a configured widget to read.
            WidgetConfigActivity.saveWidgetPrefs(RuntimeEnvironment.getApplication(), widget, 0, 0, theme);
            opens(() -> Robolectric.buildActivity(UnlockWidgetActivity.class, new Intent().putExtra("widgetId", widget)).setup());
        }
    }

    void opens(Runnable action) {
        // Counts shown dialogs before and after the action, so a dialog left from an earlier step
        // cannot pass; the difference must be exactly 1.
        int before = ShadowDialog.getShownDialogs().size();
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
    }
}
