/*
 * Configures a newly placed unlock widget. onCreate applies the app theme, reads the widget id,
 * reports cancel by default and starts billing. Billing answers through updateProState, which
 * shows a billing error, a PRO-required prompt, or the account picker. saveWidgetSelection finds
 * which themed provider owns the widget, stores the computer, account and theme under
 * widget_unlock_<id>_ keys that UnlockWidgetActivity later reads, redraws the widget and reports
 * success.
 */
package com.example.mircius.fingerprintauth;

import app.auth.AccountPickerDialog;
import app.auth.ThemeUtils;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

public class WidgetConfigActivity extends AppCompatActivity implements BillingManager.BillingListener {
    /**
     * Stays invalid when the launching intent carries no widget id, and onCreate then finishes.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private String themeName;

    /**
     * Preset with the widget id and sent as the cancelled result until a selection succeeds.
     */
    private Intent resultIntent;

    private BillingManager billingManager = new BillingManager(this, this);

    /**
     * Removes all three per-widget keys that saveWidgetPrefs writes.
     */
    static void clearWidgetPrefs(Context context, int appWidgetID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("widget_unlock_" + appWidgetID + "_comp");
        prefsEditor.remove("widget_unlock_" + appWidgetID + "_acc");
        prefsEditor.remove("widget_unlock_" + appWidgetID + "_theme");
        prefsEditor.apply();
    }

    /**
     * For widget 12 this writes widget_unlock_12_comp, widget_unlock_12_acc and
     * widget_unlock_12_theme, the exact keys UnlockWidgetActivity reads.
     */
    static void saveWidgetPrefs(Context context, int appWidgetID, int computerIndex, int accountIndex, String theme) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putInt("widget_unlock_" + appWidgetID + "_comp", computerIndex);
        prefsEditor.putInt("widget_unlock_" + appWidgetID + "_acc", accountIndex);
        prefsEditor.putString("widget_unlock_" + appWidgetID + "_theme", theme);
        prefsEditor.apply();
    }

    public static void setWindowFlag(final Activity activity, final int bits, boolean on) {
        final Window win = activity.getWindow();
        final WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Both buttons finish the activity, which leaves the cancelled result set in onCreate.
     */
    private void showProRequiredDialog() {
        WidgetConfigActivity activity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("PRO version required").
                setMessage("The unlock widget requires the PRO version.\n\nUpgrading to PRO allows you to have " +
                "as many computers and accounts per computer as you want, along with other features like ads removal, Wake On Lan" +
                " support and future ones. ").setPositiveButton("OK", 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNeutralButton("Go PRO!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent proIntent = new Intent(activity, ProActivity.class);
                activity.startActivity(proIntent);
                finish();
            }
        }).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Below Android 15 the translucent status flag is cleared so that the transparent status
        // bar colour can take effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        themeName = sharedPrefs.getString("appThemePreference", "light");
        themeName = ThemeUtils.resolveTheme(getApplicationContext(), themeName);

        // Themes are applied before super.onCreate; a name matching none of these leaves the
        // manifest theme in place.
        if (themeName.equals("light")) {
            setTheme(R.style.Theme_UnlockWidget_Light);
        }
        else if (themeName.equals("dark")) {
            setTheme(R.style.Theme_UnlockWidget_Dark);
        }
        else if (themeName.equals("black")) {
            setTheme(R.style.Theme_UnlockWidget_Dark);
        }

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Cancel is set first so that any exit before a selection tells the widget host that
        // configuration failed.
        setResult(RESULT_CANCELED, resultIntent);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // The result arrives later in updateProState.
        billingManager.initialize(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingManager.endConnection();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing zero for both animations turns off the transition when the activity leaves.
        overridePendingTransition(0, 0);
    }

    @Override
    public void updateProState(boolean problem, boolean isUnlocked) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Dialogs and fragments are not shown once the activity is finishing or its state is
        // saved, because showing a fragment after a state save throws.
        if (isFinishing() || fragmentManager.isStateSaved()) return;

        if (problem) {
            new AlertDialog.Builder(this).setTitle("Billing error").
                    setMessage("Billing cannot be initialized. Unfortunately, this is a PRO feature and having Google Play Billing is required.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
        }
        else if (!isUnlocked) {
            showProRequiredDialog();
        }
        else {
            // The account picker starts only when billing works and PRO is unlocked.
            Bundle args = new Bundle();
            AccountPickerDialog newFragment = new AccountPickerDialog();
            newFragment.setArguments(args);
            newFragment.show(fragmentManager, "Widget Selection");
        }
    }

    public String getThemeName() {
        return themeName;
    }

    public void saveWidgetSelection(int index, int accountIndex) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Missing names fall back to missing and are still passed on to the widget update.
        String computerName = sharedPref.getString("computer_" + String.valueOf(index) + "_name", "missing");
        String accountName = sharedPref.getString("computer_" + String.valueOf(index) + "_acc_" +
                String.valueOf(accountIndex), "missing");
        // no_theme remains when the widget id appears in none of the three provider lists.
        String theme = "no_theme";

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] lightAppWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(),
                UnlockWidgetProviderLight.class));
        int[] darkAppWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(),
                UnlockWidgetProviderDark.class));
        int[] blackAppWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(),
                UnlockWidgetProviderBlack.class));

        // Each loop checks one provider's widget ids, so an id found in the dark list, for
        // example, gives dark.
        for (int currentId: lightAppWidgetIds) {  // Hacky solution to get theme
            if (currentId == appWidgetId) {
                theme = "light";
                break;
            }
        }

        for (int currentId: darkAppWidgetIds) {
            if (currentId == appWidgetId) {
                theme = "dark";
                break;
            }
        }

        for (int currentId: blackAppWidgetIds) {
            if (currentId == appWidgetId) {
                theme = "black";
                break;
            }
        }

        // Preferences are saved before the widget is redrawn, and only then is the result switched
        // to OK before finishing.
        saveWidgetPrefs(getApplicationContext(), appWidgetId, index, accountIndex, theme);
        BaseUnlockWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId, computerName, accountName, theme);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }
}
