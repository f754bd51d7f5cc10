package app.auth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds information about the app theme and handles loading and applying the theme.
 */
public abstract class ThemedActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Starts as "light", the same default themeChanged reads from preferences, until loadAppTheme
     * replaces it.
     */
    private String theme = "light";

    public ThemedActivity() {
        super();
    }

    public String getAppTheme() {
        return theme;
    }

    public androidx.appcompat.app.AlertDialog.Builder getThemedDialogBuilder() {
        return ThemeUtils.createThemedDialogBuilder(this, theme);
    }

    /**
     * Checks if the theme stored in settings is the same as the one used in this activity.
     *
     * @return true if theme has changed.
     */
    protected boolean themeChanged() {
        SharedPreferences app_preferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        String oldTheme = getAppTheme();
        // Compares the stored preference with the theme this activity loaded. true means the
        // activity is showing a stale theme.
        String newTheme = app_preferences.getString("appThemePreference", "light");
        return ThemeUtils.isThemeChanged(getApplicationContext(), newTheme, oldTheme);
    }

    protected void loadAppTheme() {
        // themeChanged compares against this value, so it must be kept in step with what
        // applyTheme actually applied.
        theme = ThemeUtils.applyTheme(this);
    }

}
