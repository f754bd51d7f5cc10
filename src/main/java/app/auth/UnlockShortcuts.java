/*
 * Creates, finds, relabels and removes launcher shortcuts that open UnlockWidgetActivity for one
 * saved account. Each shortcut has an index and the launcher id "shortcut_unlock_<index>". Its
 * record lives in default SharedPreferences under "shortcut_unlock_<index>_comp", "_acc", "_type"
 * and "_custom_name", scanned up to "shortcut_unlock_count". getShortcutsForAccount and
 * getShortcutsForComponent read those records, and the create, remove and update methods turn the
 * returned indices into ids for ShortcutManager calls. New shortcuts take the current count as
 * their index. Their record goes through ComputerPrefs, or for pinned ones is handed to
 * AccountsActivity before the pin request.
 */
package app.auth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.graphics.drawable.IconCompat;

import com.example.mircius.fingerprintauth.AccountsActivity;
import com.example.mircius.fingerprintauth.ComputerPrefs;
import com.example.mircius.fingerprintauth.R;
import com.example.mircius.fingerprintauth.UnlockWidgetActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

public abstract class UnlockShortcuts {

    /**
     * Action set on each unlock shortcut intent that buildShortcutInfo creates.
     */
    public static String unlockAction = "com.example.sampledev.fingerprintauth.shortcuts.UNLOCK";
    /**
     * Default label start: a shortcut without a custom name is labelled labelPrefix plus the
     * account name.
     */
    public static String labelPrefix = "Unlock ";

    /**
     * Returns true when a shortcut recorded for the account has an index equal to the digits of an
     * id returned by ShortcutHelper.getDynamicShortcuts.
     */
    public static boolean isShortcutPinned(Context context, int compIndex, int accIndex) {

        List<Pair<Integer, String>> shortcuts = getShortcutsForAccount(context, compIndex, accIndex);
        ShortcutManager shortcutManager = ShortcutManagerCast.asShortcutManager(context.getSystemService(ShortcutServiceName.getServiceName()));
        List pinnedShortcuts = ShortcutHelper.getDynamicShortcuts(shortcutManager);

        for (Pair<Integer, String> pair : shortcuts) {
            for (Object shortcut : pinnedShortcuts) {
                // Example: "shortcut_unlock_12" reduces to "12". An id with no digits reduces to
                // "" and matches no index.
                ShortcutInfo info = ShortcutInfoCast.asShortcutInfo(shortcut);
                // shortcut ids end with the shortcut's index
                if (ShortcutIds.getShortcutId(info).replaceAll("\\D+", "").equals(String.valueOf(pair.first)))
                    return true;
            }
        }

        // An empty record list or shortcut list ends here with false.
        return false;

    }

    /**
     * Returns false only when the dynamic count equals the maximum minus the manifest shortcuts.
     * For example, max 5 with 1 manifest shortcut and 4 dynamic gives false, while 3 dynamic gives
     * true.
     */
    public static boolean hasUsedDynamicSlots(Context context) {

        ShortcutManager shortcutManager = ShortcutManagerCast.asShortcutManager(context.getSystemService(ShortcutServiceName.getServiceName()));

        return (ShortcutHelper.getDynamicShortcuts(shortcutManager).size() != (ShortcutLimits.getMaxShortcutCount(shortcutManager) - ManifestShortcuts.getManifestShortcuts(shortcutManager).size()));

    }

    public static boolean createDynamicShortcut(Context context, int compIndex, int accIndex, String accountName, String customLabel) {

        // When that check gives false, nothing is created or saved, and the false result tells the
        // caller to skip its success message.
        if (!hasUsedDynamicSlots(context))
            return false;

        ShortcutManager shortcutManager = ShortcutManagerCast.asShortcutManager(context.getSystemService(ShortcutServiceName.getServiceName()));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // The current count becomes the new index, so the launcher id and the preference record
        // share it. This method does not change the count itself.
        int shortcutIndex = sharedPref.getInt("shortcut_unlock_count", 0);
        ShortcutInfo newInfo;
        if (customLabel != null)
            newInfo = buildShortcutInfo(context, shortcutIndex, customLabel).toShortcutInfo();
        else
            newInfo = buildShortcutInfo(context, shortcutIndex, labelPrefix + accountName).toShortcutInfo();

        ShortcutAdder.addDynamicShortcuts(shortcutManager, Arrays.asList(newInfo));

        // Recorded as "dynamic_and_pinned" with a flag saying whether the label is custom, which
        // updateShortcutLabels and createPinnedShortcut later check.
        ComputerPrefs.saveShortcut(context, shortcutIndex, compIndex, accIndex, "dynamic_and_pinned", customLabel != null);

        return true;

    }

    public static void createPinnedShortcut(Context context, int compIndex, int accIndex, String accountName, String customLabel) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        List<Pair<Integer, String>> shortcuts = getShortcutsForAccount(context, compIndex, accIndex);

        // Without a custom label on API 26+, the account's first recorded "dynamic_and_pinned"
        // shortcut without a custom name is passed to ShortcutPublisher.publish with a null
        // callback, and the method returns without making a new index or record.
        if (customLabel == null) {
            for (Pair<Integer, String> pair : shortcuts) {
                boolean customName = sharedPref.getBoolean("shortcut_unlock_" + pair.first + "_custom_name", false);
                if (pair.second.equals("dynamic_and_pinned") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !customName) {
                    ShortcutInfo shortcutInfo = getShortcutInfo(context, pair.first);
                    ShortcutPublisher.publish(ShortcutManagerCast.asShortcutManager(context.getSystemService(ShortcutServiceName.getServiceName())), shortcutInfo, null);
                    return;
                }
            }
        }

        // From here the context must be an AccountsActivity, which supplies the callback action
        // and request code.
        AccountsActivity activity = (AccountsActivity) context;
        Objects.requireNonNull(activity);
        Intent callbackIntent = new Intent(activity.shortcutAction);
        callbackIntent.setPackage(context.getPackageName());
        // The broadcast is limited to this package. The fixed request code with an equal
        // intent yields the same PendingIntent on every call.
        PendingIntent successCallback = PendingIntent.getBroadcast(context, activity.shortcutRequestCode, callbackIntent, PendingIntent.FLAG_IMMUTABLE);

        ShortcutInfoCompat newShortcutInfo;
        int shortcutIndex = sharedPref.getInt("shortcut_unlock_count", 0);

        if (customLabel != null)
            newShortcutInfo = buildShortcutInfo(context, shortcutIndex, customLabel);
        else
            newShortcutInfo = buildShortcutInfo(context, shortcutIndex, labelPrefix + accountName);

        boolean isCustomName = false;
        if (customLabel != null)
            isCustomName = true;

        // The pending indices, the new shortcut index and the custom-label flag are handed to the
        // activity before the pin request.
        activity.setShortcutParams(compIndex, accIndex, shortcutIndex, isCustomName);

        try {
            // An IllegalArgumentException from the request is shown to the user as a clash with a
            // disabled earlier shortcut.
            ShortcutManagerCompat.requestPinShortcut(context, newShortcutInfo, successCallback.getIntentSender());
        } catch (IllegalArgumentException e) {
            Toast.makeText(context, "Previously created shortcut exists and is disabled. Please remove it then try again!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scans indices 0 to count-1 and returns (index, type) for records that match both indices.
     * Missing keys read as -1, and a missing type reads as "pinned_only".
     */
    public static List<Pair<Integer, String>> getShortcutsForAccount(Context context, int compIndex, int accIndex) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int scCount = sharedPref.getInt("shortcut_unlock_count", 0);

        ArrayList<Pair<Integer, String>> shortcuts = new ArrayList<>();

        for (int i = 0; i < scCount; i++) {
            if (sharedPref.getInt("shortcut_unlock_" + String.valueOf(i) + "_comp", -1) == compIndex && sharedPref.getInt("shortcut_unlock_" + String.valueOf(i) + "_acc", -1) == accIndex) {
                shortcuts.add(new Pair<>(i, sharedPref.getString("shortcut_unlock_" + String.valueOf(i) + "_type", "pinned_only")));
            }
        }

        return shortcuts;
    }

    /**
     * Returns (account index, (shortcut index, type)) for the computer's records, skipping records
     * whose account key is missing.
     */
    public static List<Pair<Integer, Pair<Integer, String>>> getShortcutsForComponent(Context context, int compIndex) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int scCount = sharedPref.getInt("shortcut_unlock_count", 0);

        List<Pair<Integer, Pair<Integer, String>>> shortcuts = new ArrayList<>();

        for (int i = 0; i < scCount; i++) {
            if (sharedPref.getInt("shortcut_unlock_" + String.valueOf(i) + "_comp", -1) == compIndex) {
                int accIndex = sharedPref.getInt("shortcut_unlock_" + String.valueOf(i) + "_acc", -1);
                if (accIndex != -1)
                    shortcuts.add(new Pair<>(accIndex, new Pair<>(i, sharedPref.getString("shortcut_unlock_" + String.valueOf(i) + "_type", "pinned_only"))));
            }
        }

        return shortcuts;
    }

    /**
     * The id and the "unlock_shortcut_index" extra both carry sc_index, so the launcher entry and
     * the preference record point to the same shortcut.
     */
    private static ShortcutInfoCompat buildShortcutInfo(Context context, int sc_index, String label) {

        Intent unlockIntent = new Intent(context, UnlockWidgetActivity.class);
        unlockIntent.setAction(unlockAction);
        unlockIntent.putExtra("unlock_shortcut_index", sc_index);

        return new ShortcutInfoCompat.Builder(context, "shortcut_unlock_" + String.valueOf(sc_index))
                .setShortLabel(label)
                .setLongLabel(label)
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_shortcut_unlock))
                .setIntent(unlockIntent)
                .build();

    }

    private static ShortcutInfo getShortcutInfo(Context context, int sc_index) {

        PromptStubs.doNothing();

        return ShortcutInfoBuild.build(ShortcutInfoFactory.createInfo(context, "shortcut_unlock_" + String.valueOf(sc_index)));

    }

    /**
     * On API 25+, each matching dynamic shortcut is removed; when pinnedShortcut is set on API
     * 26+, its id is disabled first. With pinnedShortcut the record is removed; without it the
     * record is kept and passed to ComputerPrefs.setShortcutPinned. Below API 25, only the records
     * change.
     */
    public static void removeShortcutsForAccount(Context context, int compIndex, int accIndex, boolean pinnedShortcut) {

        List<Pair<Integer, String>> shortcuts = getShortcutsForAccount(context, compIndex, accIndex);

        for (Pair<Integer, String> pair : shortcuts) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = ShortcutManagerCast.asShortcutManager(context.getSystemService(ShortcutServiceName.getServiceName()));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pinnedShortcut)
                    ShortcutDisabler.disable(shortcutManager, Arrays.asList("shortcut_unlock_" + pair.first), "Shortcut no longer available because its dynamic shortcut or account was removed.");

                ShortcutRemover.removeDynamic(shortcutManager, Arrays.asList("shortcut_unlock_" + pair.first));
            }

            if (pinnedShortcut)
                ComputerPrefs.removeShortcut(context, pair.first);
            else
                ComputerPrefs.setShortcutPinned(context, pair.first);
        }
    }

    /**
     * Disables each shortcut returned by ShortcutPinnedQuery.getPinnedShortcuts except
     * "static_unlock_default", then removes all dynamic shortcuts. Preference records are not
     * touched here.
     */
    public static void resetShortcuts(Context context) {

        ShortcutManager shortcutManager = ShortcutManagerCast.asShortcutManager(context.getSystemService(ShortcutServiceName.getServiceName()));
        List pinnedShortcuts = ShortcutPinnedQuery.getPinnedShortcuts(shortcutManager);

        List<String> pinnedIds = new ArrayList<>(pinnedShortcuts.size());

        for (Object shortcut : pinnedShortcuts) {
            ShortcutInfo info = ShortcutInfoCast.asShortcutInfo(shortcut);
            if (!ShortcutIds.getShortcutId(info).equals("static_unlock_default"))
                pinnedIds.add(ShortcutIds.getShortcutId(info));
        }

        ShortcutDisabler.disable(shortcutManager, pinnedIds, "Shortcut no longer available because the app was reset");
        ShortcutClearer.removeAllDynamicShortcuts(shortcutManager);
    }

    /**
     * Unlike removeShortcutsForAccount, this disables ids on API 26+ and deletes the record in
     * every case.
     */
    public static void removeShortcutsForComponent(Context context, int compIndex) {

        List<Pair<Integer, Pair<Integer, String>>> shortcuts = getShortcutsForComponent(context, compIndex);

        for (Pair<Integer, Pair<Integer, String>> pair : shortcuts) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = ShortcutManagerCast.asShortcutManager(context.getSystemService(ShortcutServiceName.getServiceName()));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ShortcutDisabler.disable(shortcutManager, Arrays.asList("shortcut_unlock_" + pair.second.first), "Shortcut no longer available because its dynamic shortcut or account was removed.");

                ShortcutRemover.removeDynamic(shortcutManager, Arrays.asList("shortcut_unlock_" + pair.second.first));
            }

            ComputerPrefs.removeShortcut(context, pair.second.first);
        }
    }

    /**
     * Reports each shortcut id recorded for the account as used. The records themselves stay.
     */
    public static void removeAccountShortcuts(Context context, int compIndex, int accIndex) {

        List<Pair<Integer, String>> shortcuts = getShortcutsForAccount(context, compIndex, accIndex);
        ShortcutManager shortcutManager = ShortcutManagerCast.asShortcutManager(context.getSystemService(ShortcutServiceName.getServiceName()));

        for (Pair<Integer, String> shortcut : shortcuts) {
            ShortcutUsageReporter.reportUsed(shortcutManager, "shortcut_unlock_" + shortcut.first);
        }
    }

    /**
     * Makes the same report for one index, using the id "shortcut_unlock_<index>".
     */
    public static void removeShortcut(Context context, int index) {

        ShortcutManager shortcutManager = ShortcutManagerCast.asShortcutManager(context.getSystemService(ShortcutServiceName.getServiceName()));
        ShortcutUsageReporter.reportUsed(shortcutManager, "shortcut_unlock_" + String.valueOf(index));

    }

    public static void removeDefaultShortcut(Context context) {

         ShortcutManager shortcutManager = ShortcutManagerCast.asShortcutManager(context.getSystemService(ShortcutServiceName.getServiceName()));
         ShortcutUsageReporter.reportUsed(shortcutManager, "static_unlock_default");

    }

    /**
     * Rebuilds only shortcuts whose names were not customised; e.g. "Unlock Admin" becomes "Unlock
     * " plus newAccountName. Custom labels are left unchanged.
     */
    public static void updateShortcutLabels(Context context, int compIndex, int accIndex, String newAccountName) {

        ShortcutManager shortcutManager = ShortcutManagerCast.asShortcutManager(context.getSystemService(ShortcutServiceName.getServiceName()));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        List<Pair<Integer, String>> shortcuts = getShortcutsForAccount(context, compIndex, accIndex);
        List<ShortcutInfo> newInfos = new ArrayList<>();

        for (Pair<Integer, String> pair : shortcuts) {
            if (!sharedPref.getBoolean("shortcut_unlock_" + pair.first  + "_custom_name", false)) {
                newInfos.add(buildShortcutInfo(context, pair.first, labelPrefix + newAccountName).toShortcutInfo());
            }
        }

        ShortcutUpdater.updateShortcuts(shortcutManager, newInfos);
    }

}
