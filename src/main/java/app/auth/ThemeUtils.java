/*
 * Maps the stored theme preference to a concrete theme name and applies it. resolveTheme turns
 * "auto_" values into "light", "dark" or "black" based on the system night mode. applyTheme,
 * isThemeChanged and callers of createThemedDialogBuilder all work with these resolved names.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.example.mircius.fingerprintauth.R;

public abstract class ThemeUtils {

    /**
     * Example: "auto_black" gives "black" at night and "light" by day, and "auto_dark" gives
     * "dark" at night. When night mode is undefined, or the name lacks the "auto_" prefix, the
     * input is returned unchanged.
     */
    public static String resolveTheme(Context appContext, String themeName) {

        if (themeName.startsWith("auto_")) {
            switch (appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    Log.i("THEME:", "Night mode undefined!! ");
                    break;

                case Configuration.UI_MODE_NIGHT_NO:
                    Log.i("THEME:", "Night mode off!! ");
                    return "light";

                case Configuration.UI_MODE_NIGHT_YES:
                    Log.i("THEME:", "Night mode on!! ");
                    if (themeName.equals("auto_black"))
                        return "black";
                    return "dark";
            }
        }

        return themeName;
    }

    public static AlertDialog.Builder createThemedDialogBuilder(Context context, String currentTheme){
        if (currentTheme.equals("light"))
            return new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        else if (currentTheme.equals("dark"))
            return new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
        else if (currentTheme.equals("black"))
            return new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert_Custom);
        // Any other name, including an unresolved "auto_" value, gets the framework Material light
        // alert style.
        return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    public static boolean isThemeChanged(Context context, String currentTheme, String newTheme) {
        // Compares resolved names, so "auto_dark" and "dark" count as the same theme at night.
        return !resolveTheme(context, currentTheme).equals(resolveTheme(context, newTheme));
    }

    /**
     * This must run before the activity's views are created for setTheme to take effect. An
     * unresolved name sets no theme and is returned as is.
     */
    public static String applyTheme(Activity activity) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        final String menuTheme = sharedPref.getString("appThemePreference", "light");
        String theme = resolveTheme(activity.getApplicationContext(), menuTheme);
        if (theme.equals("light"))
            activity.setTheme(R.style.AppTheme_MaterialLight);
        else if (theme.equals("dark"))
            activity.setTheme(R.style.AppTheme_MaterialDark);
        else if (theme.equals("black"))
            activity.setTheme(R.style.AppTheme_Black);

        return theme;
    }

}
