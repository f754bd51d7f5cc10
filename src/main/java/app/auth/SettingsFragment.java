/*
 * Shows the app's global preference screen and reacts to taps on a few action items. On creation
 * it loads the preference XML and, below API 28, removes the authentication category from the root
 * screen. Tap handling matches the preference key against fixed keys. It either opens a page in a
 * Custom Tab or clears stored help-dialog flags, and then always lets the base class finish
 * handling.
 */
package app.auth;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.example.mircius.fingerprintauth.R;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Opens the page in a Custom Tab with default styling, rather than in a WebView inside the
     * app.
     */
    private void openUrl(String url) {
        new androidx.browser.customtabs.CustomTabsIntent.Builder()
                .build()
                .launchUrl(getContext(), Uri.parse(url));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource (R.xml.pref_global);

        // hide authentication settings if android version is lower than 28
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Both lookups are null-checked, so if either key is absent from pref_global, the
            // category is simply left in place instead of causing a crash.
            PreferenceScreen parent = (PreferenceScreen)findPreference("root_prefs");
            if (parent != null) {
                PreferenceCategory keyguardSettings = (PreferenceCategory) findPreference("authentication_prefs");
                if (keyguardSettings != null) {
                    parent.removePreference(keyguardSettings);
                }
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        // Each key is tested independently with no else branch. Because the keys are distinct
        // strings, at most one branch runs.
        String key = preference.getKey();

        if (key.equals("termsPreference")) {
            openUrl("https://docs.example/terms");
        }

        if (key.equals("privacyPreference")) {
            openUrl("https://docs.example/privacy");
        }

        if (key.equals("faqPreference")) {
            openUrl("https://docs.example/faq");
        }

        if (key.equals("winModuleLinkPreference")) {
            openUrl("https://docs.example/windows-module");
        }

        if (key.equals("resetHelpDialogsPreference")) {
            // reset help dialogs
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Removing the four flags returns them to unset, which, as the toast tells the user,
            // makes the help dialogs appear again. apply writes the change asynchronously.
            SharedPreferences.Editor prefEditor = sharedPreferences.edit();
            prefEditor.remove("shownAccountHelpTimes");
            prefEditor.remove("shownScanHelpDialog");
            prefEditor.remove("shownSetDefaultHelpDialog");
            prefEditor.remove("shownWelcomeDialog");
            prefEditor.apply();
            Toast.makeText(getContext(), "Help dialogs will be shown again", Toast.LENGTH_LONG).show();
        }

        // Returning the base result keeps the default behaviour for every preference, including
        // the ones handled above.
        return super.onPreferenceTreeClick(screen, preference);
    }

}
