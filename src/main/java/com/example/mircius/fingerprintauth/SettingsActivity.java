/*
 * Hosts the preference screen and attaches change listeners that guard three settings: the app
 * theme, reset on biometric enrollment and use of biometric authentication. A SettingsFragment is
 * put in during onCreate; listeners are attached in onResume, and the theme listener is removed in
 * onPause. A theme change recreates the activity, and recreate removes the fragment before the
 * base class restarts it. The two biometric listeners refuse the direct change when a confirmation
 * is needed and apply it themselves from the dialog's positive button.
 */
package com.example.mircius.fingerprintauth;

import app.auth.SettingsFragment;
import app.auth.ThemedActivity;
import app.auth.ThemeUtils;

import androidx.core.content.ContextCompat;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

public class SettingsActivity extends ThemedActivity {
    /**
     * Set in onCreate; onPause, onResume and recreate all rely on it being set.
     */
    SettingsFragment prefsFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        loadAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.app_toolbar);

        if (!getAppTheme().equals("black")) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        setSupportActionBar(toolbar);

        ActionBar myActionBar = getSupportActionBar();
        myActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        myActionBar.setDisplayShowHomeEnabled(true);
        myActionBar.setDisplayHomeAsUpEnabled(true);
        myActionBar.setTitle("Settings");

        prefsFragment = new SettingsFragment();
        // A new fragment is put in on every onCreate. replace drops the copy that restored state
        // brings back after a rotation, and recreate removes it first as well.
        this.getFragmentManager().beginTransaction().replace(R.id.framelayout_prefs, prefsFragment).commit();

    }

    @Override
    protected void onPause() {
        ListPreference appThemePreference = (ListPreference) prefsFragment.findPreference("appThemePreference");
        // Pairs with onResume, so the theme listener is only attached while the activity is in the
        // foreground.
        appThemePreference.setOnPreferenceChangeListener(null);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ListPreference appThemePreference = (ListPreference) prefsFragment.findPreference("appThemePreference");
        appThemePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newThemeValue = (String) newValue;
                // recreate only runs when ThemeUtils reports a real change, such as switching from
                // the current theme to black; picking the current theme again keeps the activity.
                // Returning true lets the new value be saved either way.
                if (ThemeUtils.isThemeChanged(getApplicationContext(), getAppTheme(), newThemeValue)) {
                    recreate();
                }
                return true;
            }
        });

        final SettingsActivity activity = this;
        CheckBoxPreference resetOnBiometricCheckBox = (CheckBoxPreference) prefsFragment.findPreference("resetOnBiometricPreference");

        if (resetOnBiometricCheckBox != null)
        {
            resetOnBiometricCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        Boolean newResetOnBiometric = (Boolean) newValue;

                        // Comparing with the stored value means only a real change is handled; the
                        // Boolean is unboxed for the comparison.
                        if (newResetOnBiometric != ComputerPrefs.isResetOnBiometric(activity)) {
                            // Only disabling needs confirmation; enabling falls through to return
                            // true and the preference saves it itself.
                            if (!newResetOnBiometric /* disabling resetOnBiometric in the new settings*/ ) {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Reset on biometric enrollment")
                                        .setMessage("Tapping the DISABLE button below will no longer cause accounts to be reset when a new fingerprint is registered on your phone.\n\n" +
                                                "This is a security measure to prevent an attacker from adding his own fingerprint if he gains access to your PIN.\n\n" +
                                                "The change will take place after the next initial key generation. USE WITH CAUTION!")
                                        .setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Do nothing...
                                            }
                                        }
                                        ).setPositiveButton("DISABLE", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Both the stored setting and the checkbox are
                                                // updated here, because returning false below
                                                // stopped the preference from saving the change.
                                                ComputerPrefs.setResetOnBiometric(activity, false /* disabled resetOnBiometric setting */);

                                                resetOnBiometricCheckBox.setChecked(false);
                                            }
                                        }).create().show();
                                // Returning false keeps the box checked until DISABLE is tapped;
                                // Cancel leaves it as it was.
                                return false;
                            }
                        }
                    }

                    return true;
                }
            });
        }

        final CheckBoxPreference useBiometricAuth = (CheckBoxPreference) prefsFragment.findPreference("useBiometricAuthenticationPreference");

        if (useBiometricAuth != null)
        {
            useBiometricAuth.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        Boolean newUseBiometric = (Boolean) newValue;

                        if (newUseBiometric != ComputerPrefs.isUseBiometric(activity)) {
                            // Enabling asks first; disabling is saved at once and also sets the
                            // reset flags.
                            if (newUseBiometric /* enabling */) {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Use experimental authentication")
                                        .setMessage("Enabling this option can improve the authentication when using the app. Possible improvements: \n\n" +
                                                "\u2022 Iris authentication on newer Samsung devices (Galaxy S9+, for example) - for this to work, go to system settings and select Iris as the preferred method of authentication.\n\n" +
                                                "However, there are some downsides: \n\n" +
                                                "\u2022 Fingerprint authentication issues on Galaxy S10+ \n" +
                                                "\u2022 No dark theme for the authentication dialog on Stock Android P (other manufacturers usually have a system-wide dark theme) - Stock Android Q now has a system-wide dark theme.")
                                        .setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Do nothing...
                                            }
                                        }
                                        ).setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The listener returned false, so the setting and
                                                // the checkbox are both applied here on ENABLE.
                                                ComputerPrefs.setUseBiometric(activity, true /* enabled useBiometric setting */);

                                                useBiometricAuth.setChecked(true);

                                                SharedPreferences prefs =
                                                        PreferenceManager.getDefaultSharedPreferences(activity);

                                                SharedPreferences.Editor prefsEditor = prefs.edit();

                                                // Both reset flags are set on enable as well as on
                                                // disable, so any switch of the authentication
                                                // method sets shouldAccountsReset and
                                                // shouldMainReset.
                                                prefsEditor.putBoolean("shouldAccountsReset", true);
                                                prefsEditor.putBoolean("shouldMainReset", true);
                                                // commit writes synchronously, so the flags are
                                                // stored before the dialog closes.
                                                prefsEditor.commit();
                                            }
                                        }).create().show();
                                // The change is held back until ENABLE is tapped, when
                                // setChecked(true) applies it.
                                return false;
                            } else /* disabling */ {
                                SharedPreferences prefs =
                                        PreferenceManager.getDefaultSharedPreferences(activity);

                                SharedPreferences.Editor prefsEditor = prefs.edit();

                                prefsEditor.putBoolean("shouldAccountsReset", true);
                                prefsEditor.putBoolean("shouldMainReset", true);
                                // The flags are committed before this listener returns true and
                                // the preference saves its own new value.
                                prefsEditor.commit();
                            }
                        }
                    }

                    return true;
                }
            });
        }
    }

    @Override
    public void recreate() {
        // Runs from the theme listener; the removal is committed before super.recreate starts the
        // restart.
        this.getFragmentManager().beginTransaction().remove(prefsFragment).commit();
        super.recreate();
    }
}
