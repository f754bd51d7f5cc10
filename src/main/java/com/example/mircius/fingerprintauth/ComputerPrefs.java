/*
 * Keeps the app's saved computers, their accounts, the default unlock target, launcher-shortcut
 * slots, home-screen widget bindings and several user settings in the default SharedPreferences,
 * under keys such as computer_<i>_name, computer_<i>_acc_<j>, shortcut_unlock_<k>_comp and
 * widget_unlock_<id>_acc. Computers and accounts are stored at dense indexes counted by
 * savedComputers and computer_<i>_acc_count. Removing one therefore copies every later entry down
 * by one and then lowers each stored reference to the moved indexes: the default unlock, widget
 * bindings and shortcut slots. handleCommand is the entry point for add, rename and remove
 * commands; it runs the private mutators in a fixed order and then re-evaluates the default
 * unlock. Most writes use apply(), which updates the in-memory values at once, so later reads in
 * the same call chain see them.
 */
package com.example.mircius.fingerprintauth;

import app.auth.ComputerInfo;
import app.auth.UnlockShortcuts;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class ComputerPrefs {

    /**
     * Stores the pair read back by getDefaultUnlock and isDefaultUnlock; removeAccount and
     * removeComputer later clear or lower these two keys when their indexes move.
     */
    public static void setDefaultUnlock(Context appContext, int compIndex, int accIndex){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("default_comp", compIndex);
        editor.putInt("default_acc", accIndex);
        editor.apply();
    }

    /**
     * Writes certData only when the computer has no certificate key yet. The getString default
     * "no_certificate" is the marker for absence. A second call for the same compIndex returns
     * false and leaves the first value in place; a successful write returns true.
     */
    public static boolean setCertificateIfMissing(Context context, int compIndex, String certData) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        String currentCertStr = prefs.getString("computer_" + String.valueOf(compIndex) + "_certificate", "no_certificate");
        if (!currentCertStr.equals("no_certificate")) {
            return false;
        }

        editor.putString("computer_" + String.valueOf(compIndex) + "_certificate", certData);
        editor.apply();
        return true;
    }

    public static void setResetOnBiometric(Context appContext, boolean value){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("resetOnBiometricPreference", value);
        editor.apply();
    }

    /**
     * Only the type key of the slot changes; the slot's computer and account indexes written by
     * saveShortcut stay as they were.
     */
    public static void setShortcutPinned(Context appContext, int shortcutIndex){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("shortcut_unlock_" + String.valueOf(shortcutIndex) + "_type", "pinned_only");
        editor.apply();
    }

    public static void setUseBiometric(Context appContext, boolean value){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("useBiometricAuthenticationPreference", value);
        editor.apply();
    }

    /**
     * commandDetails is a raw map, so each value is cast from Object. The "command" value must
     * hold a Character and the index values Integers, or the cast throws. Absent keys keep the
     * defaults set above: a missing command stays '0' and matches no case, so nothing happens,
     * while missing indexes are passed on as -1.
     */
    public static void handleCommand(Context appContext, HashMap commandDetails){
        char command = '0';
        int compIndex = -1;
        int accIndex = -1;
        String newAccount = "";
        if(commandDetails.containsKey("command")) command = (char) commandDetails.get("command");
        if(commandDetails.containsKey("compIndex")) compIndex = (int) commandDetails.get("compIndex");
        if(commandDetails.containsKey("accIndex")) accIndex = (int) commandDetails.get("accIndex");
        if(commandDetails.containsKey("newAccount")) newAccount = (String) commandDetails.get("newAccount");

        // Commands '3' and '5' change how many accounts exist, and '7' changes how many computers
        // exist. Each of them ends with chooseDefaultUnlock, which sets a default only when
        // exactly one account remains.
        switch (command){
            case '3': //Add account
                addAccount(appContext, compIndex, newAccount);
                chooseDefaultUnlock(appContext);
                break;
            case '4': //Rename account
                if(!TextUtils.isEmpty(newAccount)) {
                    renameAccount(appContext, compIndex, accIndex, newAccount);
                    // App shortcut labels are only updated on API 25 (N_MR1) and later; older
                    // platforms skip this step.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        UnlockShortcuts.updateShortcutLabels(appContext, compIndex, accIndex, newAccount);
                    }
                }
                break;
            case '5': //Remove account
                // Shortcuts are removed while the account still sits at accIndex. removeAccount
                // then lowers the account index of later shortcut slots, so running these two
                // calls in the other order would look up the wrong slots.
                UnlockShortcuts.removeShortcutsForAccount(appContext, compIndex, accIndex,true);
                removeAccount(appContext, compIndex, accIndex);
                chooseDefaultUnlock(appContext);
                break;
            case '7': //Remove computer
                // As with account removal, shortcuts for compIndex are handled before
                // removeComputer shifts later computer indexes down.
                UnlockShortcuts.removeShortcutsForComponent(appContext, compIndex);
                removeComputer(appContext, compIndex);
                chooseDefaultUnlock(appContext);
                break;
        }
    }

    /**
     * After account triggeredAcc of compIndex is removed, every shortcut slot on the same computer
     * that points past it is moved down by one. For accounts A,B,C at 0,1,2 with B removed, a slot
     * pointing at 2 becomes 1 and a slot pointing at 0 is left alone. Slots bound to other
     * computers, or already cleared (comp reads -1), are skipped.
     */
    private static void shiftShortcutAccounts(Context appContext, int compIndex, int triggeredAcc){
        SharedPreferences prefsTemp = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefsTemp.edit();
        int numberOfShortcuts = prefsTemp.getInt("shortcut_unlock_count", 0);
        // The loop reads from prefsTemp, not from the editor, so every comparison sees the indexes
        // as they were before this pass; all changes land together at apply().
        for(int curUnlockIndex = 0; curUnlockIndex <= numberOfShortcuts; curUnlockIndex++) {
            if(prefsTemp.getInt("shortcut_unlock_" + String.valueOf(curUnlockIndex) + "_comp", -1) ==
                    compIndex){
                int curAcc = prefsTemp.getInt("shortcut_unlock_" + String.valueOf(curUnlockIndex) + "_acc", -1);
                if(curAcc > triggeredAcc){
                    editor.putInt("shortcut_unlock_" + String.valueOf(curUnlockIndex) + "_acc", curAcc - 1);
                }
            }
        }
        editor.apply();
    }

    /**
     * Counterpart of shiftShortcutAccounts for computer removal. A slot on computer 3 becomes
     * computer 2 after computer 1 is removed. Cleared slots read -1, which is never greater than a
     * valid index, so they stay untouched.
     */
    private static void shiftShortcutComputers(Context appContext, int triggeredComp){
        SharedPreferences prefsTemp = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefsTemp.edit();
        int numberOfShortcuts = prefsTemp.getInt("shortcut_unlock_count", 0);
        for(int curUnlockIndex = 0; curUnlockIndex <= numberOfShortcuts; curUnlockIndex++) {
            int curComp = prefsTemp.getInt("shortcut_unlock_" + String.valueOf(curUnlockIndex) + "_comp", -1);
            if(curComp > triggeredComp){
                editor.putInt("shortcut_unlock_" + String.valueOf(curUnlockIndex) + "_comp", curComp - 1);
            }
        }
        editor.apply();
    }

    /**
     * Widget version of the account shift. Widget ids come from the launcher rather than from a
     * stored count, and only widgets bound to compIndex with an account above triggeredAcc are
     * lowered.
     */
    private static void shiftWidgetAccounts(Context appContext, int compIndex, int triggeredAcc){
        SharedPreferences prefsTemp = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefsTemp.edit();
        List<Integer> allWidgetIds = getAllWidgetIds(appContext);
        for(int widgetId : allWidgetIds) {
            //retrieve the id of the associated computer of each widget
            if(compIndex != prefsTemp.getInt("widget_unlock_" + widgetId + "_comp", -1)) continue;
            int curAcc = prefsTemp.getInt("widget_unlock_" + widgetId + "_acc", -1);
            if(curAcc > triggeredAcc){
                editor.putInt("widget_unlock_" + widgetId + "_acc", curAcc - 1);
            }
        }
        editor.apply();
    }

    /**
     * Redraws or resets the widgets of one theme that are bound to compIndex. For command '4' it
     * redraws the widget showing the renamed account, or every widget on that computer when
     * triggeredAcc is -1, using the current stored names. For '5' it unbinds and blanks the widget
     * on the removed account. For '7' it does the same to every widget on the removed computer.
     * Command '3' changes no widget here.
     */
    private static void refreshWidgetsForTheme(Context appContext, char command, int compIndex, int triggeredAcc, int[] ids, String theme) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(appContext);
        SharedPreferences prefsTemp = PreferenceManager
                .getDefaultSharedPreferences(appContext);

        for (int widgetId : ids) {
            // Bindings are read from preferences by widget id; widgets that belong to other
            // computers are skipped for every command.
            if (prefsTemp.getInt("widget_unlock_" + widgetId + "_comp", -1) != compIndex) continue;
            
            int curAcc = prefsTemp.getInt("widget_unlock_" + widgetId + "_acc", -1);
            
            if (command == '4') {
                // The && is evaluated before the ||, so the test means "matches the renamed
                // account, or no particular account was given".
                if (triggeredAcc != -1 && curAcc == triggeredAcc || triggeredAcc == -1) {
                    BaseUnlockWidgetProvider.updateWidget(appContext, widgetManager, widgetId, prefsTemp.getString("computer_" + String.valueOf(compIndex) + "_name", "no_computer"), prefsTemp.getString("computer_" + String.valueOf(compIndex) + "_acc_" + String.valueOf(curAcc), "error"), theme);
                }
            }
            if ((command == '5' && curAcc == triggeredAcc) || command == '7') {
                // The widget's binding is overwritten with -1/-1 before it is redrawn with the
                // "missing" placeholders, so a later load through getWidgetUnlockInfo sees no
                // bound computer.
                WidgetConfigActivity.saveWidgetPrefs(appContext, widgetId, -1, -1, theme);
                BaseUnlockWidgetProvider.updateWidget(appContext, widgetManager, widgetId, "missing", "missing", theme);
            }
        }
    }

    private static void shiftWidgetComputers(Context appContext, int triggeredComp){
        SharedPreferences prefsTemp = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefsTemp.edit();
        List<Integer> allWidgetIds = getAllWidgetIds(appContext);
        for(int widgetId : allWidgetIds) {
            //retrieve the id of the associated computer of each widget
            int curComp = prefsTemp.getInt("widget_unlock_" + widgetId + "_comp", -1);
            if(curComp > triggeredComp){
                editor.putInt("widget_unlock_" + widgetId + "_comp", curComp - 1);
            }
        }
        editor.apply();
    }

    //command 3 = add account, 4 = rename account, 5 = remove account, 7 = remove computer
    public static void refreshAllWidgets(Context appContext, char command, int compIndex, int triggeredAcc){

        // Each theme is a separate provider class with its own widget ids, so each id array is
        // paired with the theme string its provider is drawn with.
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(appContext);
        int[] idsLight = widgetManager.getAppWidgetIds(new ComponentName(appContext, UnlockWidgetProviderLight.class));
        int[] idsDark = widgetManager.getAppWidgetIds(new ComponentName(appContext, UnlockWidgetProviderDark.class));
        int[] idsBlack = widgetManager.getAppWidgetIds(new ComponentName(appContext, UnlockWidgetProviderBlack.class));

        refreshWidgetsForTheme(appContext, command, compIndex, triggeredAcc, idsLight, "light");
        refreshWidgetsForTheme(appContext, command, compIndex, triggeredAcc, idsDark, "dark");
        refreshWidgetsForTheme(appContext, command, compIndex, triggeredAcc, idsBlack, "black");
    }

    /**
     * Matches by exact string equality against the accounts stored at indexes 0 to count-1. A
     * computer with no stored count reads 0 and always returns false.
     */
    public static boolean hasAccount(Context appContext, int compIndex, String account){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        int numberOfAccountsSoFar = prefs.getInt("computer_" + String.valueOf(compIndex) + "_acc_count", 0);

        for(int i=0; i<numberOfAccountsSoFar; i++){
            String curAcc = prefs.getString("computer_" + String.valueOf(compIndex) + "_acc_" + String.valueOf(i), "err");
            if(account.equals(curAcc)) return true;
        }
        return false;
    }

    /**
     * Appends at index acc_count and then raises the count, so for a computer with accounts at 0
     * and 1 the new account goes to 2 and the count becomes 3. Widgets and shortcuts need no
     * shifting, because no existing index changes.
     */
    private static void addAccount(Context appContext, int compIndex, String newAcc){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        int numberOfAccountsSoFar = prefs.getInt("computer_" + String.valueOf(compIndex) + "_acc_count", 0);
        editor.putString("computer_" + String.valueOf(compIndex) + "_acc_" + String.valueOf(numberOfAccountsSoFar), newAcc);
        editor.putInt("computer_" + String.valueOf(compIndex) + "_acc_count", numberOfAccountsSoFar + 1);
        editor.apply();
    }

    /**
     * Fills every field of slot curShortcutIndex. The shared count is raised by one on each call,
     * whatever index is passed.
     */
    public static void saveShortcut(Context appContext, int curShortcutIndex, int compIndex, int accIndex, String shortcutClass, boolean isCustomShortcutName){
        SharedPreferences prefsTemp = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefsTemp.edit();
        editor.putInt("shortcut_unlock_" + String.valueOf(curShortcutIndex) + "_comp", compIndex);
        editor.putInt("shortcut_unlock_" + String.valueOf(curShortcutIndex) + "_acc", accIndex);
        editor.putString("shortcut_unlock_" + String.valueOf(curShortcutIndex) + "_type", shortcutClass);
        editor.putBoolean("shortcut_unlock_" + String.valueOf(curShortcutIndex) + "_custom_name", isCustomShortcutName);
        editor.putInt("shortcut_unlock_count", prefsTemp.getInt("shortcut_unlock_count", 0) + 1);
        editor.apply();
    }

    //sets the default unlock only when exactly one account exists across all computers
    private static void chooseDefaultUnlock(Context appContext){
        // Example trace: with two computers, where computer 0 has no accounts and computer 1 has
        // one, the loops record (1,0) and set it as the default. If computer 0 had two accounts,
        // the second account would find lastCompFound already set and stop both loops, leaving any
        // stored default unchanged.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        int compCount = prefs.getInt("savedComputers", 0);
        int lastCompFound = -1;
        int lastAccFound = -1;
        boolean doubleDefaultAvoided = false;
        for(int iComp=0; iComp<compCount; iComp++){
            int accCount = prefs.getInt("computer_" + String.valueOf(iComp) + "_acc_count", 0);
            for(int iAcc=0; iAcc<accCount; iAcc++){
                if(lastCompFound != -1) {
                    doubleDefaultAvoided = true;
                    break;
                }

                lastCompFound = iComp;
                lastAccFound = iAcc;
            }
            if(doubleDefaultAvoided) break;
        }

        // When no account exists at all, lastAccFound stays -1, and nothing is written or cleared.
        if(!doubleDefaultAvoided && lastAccFound != -1){
            setDefaultUnlock(appContext, lastCompFound, lastAccFound);
        }
    }

    /**
     * The empty-name guard also protects callers other than handleCommand. Because apply() has
     * already updated the in-memory values, the widget refresh that follows reads the new account
     * name.
     */
    private static void renameAccount(Context appContext, int compIndex, int accIndex, String newAcc){
        if(newAcc.equals("")) return;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("computer_" + String.valueOf(compIndex) + "_acc_" + String.valueOf(accIndex), newAcc);
        editor.apply();
        refreshAllWidgets(appContext, '4', compIndex, accIndex);
    }

    /**
     * Only ever sets the flag to true; no method of this class turns it back off, apart from
     * clearing the whole preferences file.
     */
    public static void setBiometricWorkaroundEnabled(Context appContext){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("biometricUserNotAuthWorkaround1Enabled", true);
        editor.apply();
    }

    /**
     * Combines the ids of all three themed widget providers into one list of boxed integers, in
     * the order light, dark, black. The shift helpers use it to visit every placed widget
     * regardless of theme.
     */
    private static List getAllWidgetIds(Context appContext) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(appContext);

        //collect the ids of the light, dark and black widgets
        int[] widgetIdsLight = widgetManager.getAppWidgetIds(new ComponentName(appContext, UnlockWidgetProviderLight.class));
        int[] widgetIdsDark = widgetManager.getAppWidgetIds(new ComponentName(appContext, UnlockWidgetProviderDark.class));
        int[] widgetIdsBlack = widgetManager.getAppWidgetIds(new ComponentName(appContext, UnlockWidgetProviderBlack.class));

        List allWidgetIds = new ArrayList();
        allWidgetIds.addAll(toIntegerArrayList(widgetIdsLight));
        allWidgetIds.addAll(toIntegerArrayList(widgetIdsDark));
        allWidgetIds.addAll(toIntegerArrayList(widgetIdsBlack));

        return allWidgetIds;
    }

    /**
     * Each field falls back to a default when its key is absent. The name and id fall back to
     * "Computer_<index>", the WoL port to "9", and WoL, WoL-to-IP and Bluetooth values to
     * placeholder strings or false. The result is a ComputerInfo for one stored index.
     */
    public static ComputerInfo loadComputer(Context appContext, int compIndex){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        String savedCompName = prefs.getString("computer_" + String.valueOf(compIndex) + "_name", "Computer_" + String.valueOf(compIndex));
        String savedCompId = prefs.getString("computer_" + String.valueOf(compIndex) + "_id", "Computer_" + String.valueOf(compIndex));
        boolean savedCompWolEnabled = prefs.getBoolean("computer_" + String.valueOf(compIndex) + "_wol", false);
        int savedAccCount = prefs.getInt("computer_" + String.valueOf(compIndex) + "_acc_count", 0);
        String savedCompMac = prefs.getString("computer_" + String.valueOf(compIndex) + "_mac", "no_mac");
        String savedCompIp = prefs.getString("computer_" + String.valueOf(compIndex) + "_ip", "no_ip");
        String savedCompWolPort = prefs.getString("computer_" + String.valueOf(compIndex) + "_wol_port", "9");
        boolean savedCompWolSendToIp = prefs.getBoolean("computer_" + String.valueOf(compIndex) + "_wol_send_to_ip", false);
        String savedConnectionMethod = prefs.getString("computer_" + String.valueOf(compIndex) + "_connection_method", "no_connection_method");

        // Entries without a stored connection method get one derived from the IP: "Direct IP" when
        // an IP key exists, otherwise "Wi-Fi Scan".
        if(savedConnectionMethod.equals("no_connection_method")){
            if(savedCompIp.equals("no_ip")){
                savedConnectionMethod = "Wi-Fi Scan";
            }else{
                savedConnectionMethod = "Direct IP";
            }
        }

        String savedCompBluetoothMac = prefs.getString("computer_" + String.valueOf(compIndex) + "_bt_mac", "no_bt_mac");
        String savedCompBluetoothName = prefs.getString("computer_" + String.valueOf(compIndex) + "_bt_name", "no_bt_name");
        String savedCompCertStr = prefs.getString("computer_" + String.valueOf(compIndex) + "_certificate", "no_certificate");
        String[] savedAccounts;
        // A computer with zero accounts yields the one-element array {"no_accounts"} rather than
        // an empty one, so the array's length is never zero.
        if(savedAccCount == 0) {
            savedAccounts = new String[]{"no_accounts"};
        }else {
            savedAccounts = new String[savedAccCount];
            for (int acc = 0; acc < savedAccCount; acc++) {
                savedAccounts[acc] = prefs.getString("computer_" + String.valueOf(compIndex) + "_acc_" + String.valueOf(acc), "error");
            }
        }
        return new ComputerInfo(savedCompName, savedCompId, savedAccounts, savedCompIp, savedCompWolEnabled, savedCompMac, savedCompWolPort, savedConnectionMethod, savedCompBluetoothMac, savedCompBluetoothName, savedCompCertStr, savedCompWolSendToIp);
    }

    /**
     * Returns (-1,-1) when no default is stored, for example after removeAccount or removeComputer
     * removed the default's keys.
     */
    public static Pair getDefaultUnlock(Context appContext){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        int compIndex = prefs.getInt("default_comp", -1);
        int accIndex = prefs.getInt("default_acc", -1);
        return new Pair<>(compIndex, accIndex);
    }

    /**
     * Returns the stored string, or the built-in default when the user has never set one.
     */
    public static String getHostGateway(Context appContext){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        return prefs.getString("hostGatewayPreference", "192.168.43");
    }

    /**
     * resetAll deletes config_install_uuid, so after a reset this returns the "no_uuid_error"
     * marker until the key is written again.
     */
    public static String getInstallUuid(Context appContext){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        return prefs.getString("config_install_uuid", "no_uuid_error");
    }

    /**
     * Boxes each int so that the three provider arrays can be merged into one List; an empty array
     * gives an empty list.
     */
    private static List toIntegerArrayList(int[] intArray){
        List result = new ArrayList(intArray.length);
        for(int i : intArray){
            result.add(i);
        }
        return result;
    }

    /**
     * Builds one ComputerInfo per index from 0 to savedComputers-1; with no saved computers the
     * list is empty.
     */
    public static ArrayList getComputers(Context appContext){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        ArrayList computerList = new ArrayList<>();
        int comps = prefs.getInt("savedComputers", 0);
        for(int curComp = 0; curComp<comps; curComp++){
            computerList.add(ComputerPrefs.loadComputer(appContext, curComp));
        }
        return computerList;
    }

    /**
     * Returns (-1,-1) for a slot that was never saved or was cleared by removeShortcut.
     */
    public static Pair getShortcut(Context appContext, int shortcutIndex){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        int associatedComp = prefs.getInt("shortcut_unlock_" + String.valueOf(shortcutIndex) + "_comp", -1);
        int associatedAcc = prefs.getInt("shortcut_unlock_" + String.valueOf(shortcutIndex) + "_acc", -1);
        return new Pair<>(associatedComp, associatedAcc);
    }

    /**
     * The timeout is stored as a string, so it is parsed here. Unparsable text falls back to 60,
     * and larger values are capped at 180; a stored "300" returns 180 and "45" returns 45.
     */
    public static int getUnlockTimeout(Context appContext){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        int realUnlockTimeout;
        try {
            realUnlockTimeout = Math.min(Integer.parseInt(prefs.getString("unlockTimeout", "60")), 180);
        }
        catch(NumberFormatException e){
            realUnlockTimeout = 60;
        }

        return realUnlockTimeout;
    }

    /**
     * Returns a three-element list of computer name, account name and theme, in that order. The
     * theme is looked up first so that it is present even in the placeholder results.
     */
    public static ArrayList getWidgetUnlockInfo(Context appContext, int widgetId){

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);

        String theme = prefs.getString("widget_unlock_" + widgetId + "_theme", "missing");

        int accId;
        // A widget reset by refreshWidgetsForTheme, or never configured, reads -1 here and gets
        // the "missing" placeholders.
        int compId = prefs.getInt("widget_unlock_" + widgetId + "_comp", -1);
        //-1 means it doesn't exist
        if (compId == -1) {
            return new ArrayList(Arrays.asList("missing", "missing", theme));
        }else{
            //check if that acc still exists
            accId = prefs.getInt("widget_unlock_" + widgetId + "_acc", -1);
            if(accId == -1) {
                return new ArrayList(Arrays.asList("missing", "missing", theme));
            }else{
                // Both indexes are set, but the referenced entries may be absent; absent names
                // then also read as "missing".
                String computerName = prefs.getString("computer_" + String.valueOf(compId) + "_name", "missing");
                String accountName = prefs.getString("computer_" + String.valueOf(compId) + "_acc_" + String.valueOf(accId), "missing");

                return new ArrayList(Arrays.asList(computerName, accountName, theme));
            }
        }
    }

    /**
     * Stored as a string like the unlock timeout. Unparsable text falls back to 3, and values
     * above 50 are capped, so "80" returns 50.
     */
    public static int getWolPacketsCount(Context appContext){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        int realWolCount;
        try {
            realWolCount = Integer.parseInt(prefs.getString("wolPacketsCount", "3"));
        }
        catch(NumberFormatException e){
            realWolCount = 3;
        }

        if(realWolCount > 50) realWolCount = 50;

        return realWolCount;
    }

    public static boolean isResetOnBiometric(Context appContext){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);

        return prefs.getBoolean("resetOnBiometricPreference", false);
    }

    public static boolean isBiometricWorkaroundEnabled(Context appContext){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);

        return prefs.getBoolean("biometricUserNotAuthWorkaround1Enabled", false);
    }

    /**
     * Compares both indexes at once; with no default stored, only the pair (-1,-1) matches.
     */
    public static boolean isDefaultUnlock(Context appContext, int compIndex, int accIndex){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);

        return prefs.getInt("default_comp", -1) == compIndex && prefs.getInt("default_acc", -1) == accIndex;
    }

    public static boolean isUseBiometric(Context appContext){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);

        return prefs.getBoolean("useBiometricAuthenticationPreference", false);
    }

    public static boolean isMinimizeOnFingerScan(Context appContext){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);

        return prefs.getBoolean("minimizeOnFingerScanPreference", false);
    }

    /**
     * The default unlock is adjusted first. It is cleared when it is the removed account, and
     * lowered by one when it points past it on the same computer, so a default at 3 with account 1
     * removed becomes 2.
     */
    private static void removeAccount(Context appContext, int compIndex, int accIndex){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();

        if(prefs.getInt("default_comp", -1) == compIndex){
            int defaultAccId = prefs.getInt("default_acc", -1);

            if(defaultAccId == accIndex) {
                editor.remove("default_comp");
                editor.remove("default_acc");
            }else if(accIndex < defaultAccId){
                editor.putInt("default_acc", defaultAccId - 1);
            }
        }

        int accCount = prefs.getInt("computer_" + String.valueOf(compIndex) + "_acc_count", 0);
        // Copies each later account one slot down. For accounts A,B,C with index 0 removed, B
        // moves to 0 and C to 1, then the last key (2) is dropped and the count becomes 2. Reads
        // come from prefs, so the copies use values from before this edit.
        for(int acc = accIndex; acc < accCount - 1; acc++){
            String newAcc = prefs.getString("computer_" + String.valueOf(compIndex) + "_acc_" + String.valueOf(acc + 1), "");
            editor.putString("computer_" + String.valueOf(compIndex) + "_acc_" + String.valueOf(acc), newAcc);
        }

        editor.remove("computer_" + String.valueOf(compIndex) + "_acc_" + String.valueOf(accCount - 1));
        editor.putInt("computer_" + String.valueOf(compIndex) + "_acc_count", accCount - 1);
        editor.apply();

        // The order matters. Widgets bound to the removed index are reset before the shift. If the
        // shift ran first, a widget on the next account would be lowered to accIndex and then
        // reset by mistake. Shortcut slots are shifted last.
        refreshAllWidgets(appContext, '5', compIndex, accIndex);
        shiftWidgetAccounts(appContext, compIndex, accIndex);
        shiftShortcutAccounts(appContext, compIndex, accIndex);
    }

    /**
     * The default unlock is cleared when it is on the removed computer, and lowered by one when it
     * is on a later computer; its account index is kept.
     */
    private static void removeComputer(Context appContext, int compIndex){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();

        int defaultCompId = prefs.getInt("default_comp", -1);

        if(defaultCompId == compIndex) {
            editor.remove("default_comp");
            editor.remove("default_acc");
        }else if(defaultCompId > compIndex){
            editor.putInt("default_comp", defaultCompId - 1);
        }

        //shift up all of the subsequent computers
        int compCount = prefs.getInt("savedComputers", 1);
        // For each index from compIndex up to the second to last, the entry at curComp+1 is copied
        // over curComp. All reads go to prefs, the state before this edit, so an entry copied
        // earlier in the loop is never read back in place of the original.
        for(int curComp = compIndex; curComp < compCount - 1; curComp++){
            // Every key at curComp is queued for removal before the copies. Keys the next computer
            // lacks, such as an absent certificate or Bluetooth entry that is copied only when
            // present, therefore do not linger at this index.
            editor.remove("computer_" + String.valueOf(curComp) + "_wol");
            editor.remove("computer_" + String.valueOf(curComp) + "_name");
            editor.remove("computer_" + String.valueOf(curComp) + "_id");
            editor.remove("computer_" + String.valueOf(curComp) + "_mac");
            editor.remove("computer_" + String.valueOf(curComp) + "_ip");
            editor.remove("computer_" + String.valueOf(curComp) + "_wol_port");
            editor.remove("computer_" + String.valueOf(curComp) + "_wol_send_to_ip");
            editor.remove("computer_" + String.valueOf(curComp) + "_connection_method");
            editor.remove("computer_" + String.valueOf(curComp) + "_bt_mac");
            editor.remove("computer_" + String.valueOf(curComp) + "_bt_name");
            editor.remove("computer_" + String.valueOf(curComp) + "_certificate");
            // The old account keys are removed using the old count. If the computer moving in has
            // fewer accounts, the extra old keys do not survive.
            int curCompAccounts = prefs.getInt("computer_" + String.valueOf(curComp) + "_acc_count", 0);
            for(int iAcc = 0; iAcc < curCompAccounts; iAcc++){
                editor.remove("computer_" + String.valueOf(curComp) + "_acc_" + String.valueOf(iAcc));
            }
            editor.remove("computer_" + String.valueOf(curComp) + "_acc_count");

            //and finally write down data shifted up
            editor.putBoolean("computer_" + String.valueOf(curComp) + "_wol", prefs.getBoolean("computer_" + String.valueOf(curComp + 1) + "_wol", false));
            editor.putString("computer_" + String.valueOf(curComp) + "_name", prefs.getString("computer_" + String.valueOf(curComp + 1) + "_name","err?"));
            editor.putString("computer_" + String.valueOf(curComp) + "_id", prefs.getString("computer_" + String.valueOf(curComp + 1) + "_id","err?"));
            editor.putString("computer_" + String.valueOf(curComp) + "_mac", prefs.getString("computer_" + String.valueOf(curComp + 1) + "_mac","no_mac"));
            editor.putString("computer_" + String.valueOf(curComp) + "_ip", prefs.getString("computer_" + String.valueOf(curComp + 1) + "_ip","no_ip"));
            editor.putString("computer_" + String.valueOf(curComp) + "_wol_port", prefs.getString("computer_" + String.valueOf(curComp + 1) + "_wol_port","no_wol_port"));
            editor.putBoolean("computer_" + String.valueOf(curComp) + "_wol_send_to_ip", prefs.getBoolean("computer_" + String.valueOf(curComp + 1) + "_wol_send_to_ip", false));

            if(prefs.contains("computer_" + String.valueOf(curComp + 1) + "_connection_method")) {
                editor.putString("computer_" + String.valueOf(curComp) + "_connection_method", prefs.getString("computer_" + String.valueOf(curComp + 1) + "_connection_method", "no_connection_method"));
            }
            if(prefs.contains("computer_" + String.valueOf(curComp + 1) + "_bt_mac")) {
                editor.putString("computer_" + String.valueOf(curComp) + "_bt_mac", prefs.getString("computer_" + String.valueOf(curComp + 1) + "_bt_mac", "no_bt_mac"));
            }
            if(prefs.contains("computer_" + String.valueOf(curComp + 1) + "_bt_name")) {
                editor.putString("computer_" + String.valueOf(curComp) + "_bt_name", prefs.getString("computer_" + String.valueOf(curComp + 1) + "_bt_name", "no_bt_name"));
            }
            if(prefs.contains("computer_" + String.valueOf(curComp + 1) + "_certificate")) {
                editor.putString("computer_" + String.valueOf(curComp) + "_certificate", prefs.getString("computer_" + String.valueOf(curComp + 1) + "_certificate", "no_certificate"));
            }

            //move up accounts
            int curTempAcc = prefs.getInt("computer_" + String.valueOf(curComp + 1) + "_acc_count", 0);
            editor.putInt("computer_" + String.valueOf(curComp) + "_acc_count", curTempAcc);
            for(int iAcc = 0; iAcc < curTempAcc; iAcc++){
                editor.putString("computer_" + String.valueOf(curComp) + "_acc_" + String.valueOf(iAcc), prefs.getString("computer_" + String.valueOf(curComp + 1) + "_acc_" + String.valueOf(iAcc), "err?"));
            }
        }
        //remove the last computer

        editor.remove("computer_" + String.valueOf(compCount - 1) + "_wol");
        editor.remove("computer_" + String.valueOf(compCount - 1) + "_wol_port");
        editor.remove("computer_" + String.valueOf(compCount - 1) + "_wol_send_to_ip");
        editor.remove("computer_" + String.valueOf(compCount - 1) + "_name");
        editor.remove("computer_" + String.valueOf(compCount - 1) + "_id");
        editor.remove("computer_" + String.valueOf(compCount - 1) + "_mac");
        editor.remove("computer_" + String.valueOf(compCount - 1) + "_ip");
        editor.remove("computer_" + String.valueOf(compCount - 1) + "_connection_method");
        editor.remove("computer_" + String.valueOf(compCount - 1) + "_bt_mac");
        editor.remove("computer_" + String.valueOf(compCount - 1) + "_bt_name");
        editor.remove("computer_" + String.valueOf(compCount - 1) + "_certificate");

        int curCompAccounts = prefs.getInt("computer_" + String.valueOf(compCount - 1) + "_acc_count", 0);
        for(int iAcc = 0; iAcc < curCompAccounts; iAcc++){
            editor.remove("computer_" + String.valueOf(compCount - 1) + "_acc_" + String.valueOf(iAcc));
        }
        editor.remove("computer_" + String.valueOf(compCount - 1) + "_acc_count");

        //reduce total computer count
        editor.putInt("savedComputers", compCount - 1);
        editor.apply();

        // As in removeAccount, widgets on the removed computer are reset first. Only then are
        // later widget and shortcut bindings moved down one computer index.
        refreshAllWidgets(appContext, '7', compIndex, -1);
        shiftWidgetComputers(appContext, compIndex);
        shiftShortcutComputers(appContext, compIndex);
    }

    /**
     * Clears the four keys of one slot but leaves shortcut_unlock_count unchanged, so other slots
     * keep their indexes. The cleared slot then reads -1 in getShortcut and is skipped by the
     * shift helpers.
     */
    public static void removeShortcut(Context appContext, int shortcutIndex){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("shortcut_unlock_" + String.valueOf(shortcutIndex) + "_comp");
        editor.remove("shortcut_unlock_" + String.valueOf(shortcutIndex) + "_acc");
        editor.remove("shortcut_unlock_" + String.valueOf(shortcutIndex) + "_type");
        editor.remove("shortcut_unlock_" + String.valueOf(shortcutIndex) + "_custom_name");

        editor.apply();
    }

    /**
     * Deletes every key with one of the listed prefixes: computers, accounts, the default unlock,
     * shortcuts, widget bindings, the install id and the data/uuid entries. It then writes
     * savedComputers as 0. Settings under other keys, such as the biometric and timeout
     * preferences, are kept.
     */
    public static void resetAll(Context appContext, boolean navigateAfter){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> allPrefsKeys = prefs.getAll().keySet();

        for(String key : allPrefsKeys){
            if(key.startsWith("computer_") || key.startsWith("config_install_uuid")
                    || key.startsWith("data_enc") || key.startsWith("data_iv") || key.startsWith("uuid_")
                    || key.startsWith("default_") || key.startsWith("shortcut_")
                    || key.startsWith("widget_")){
                editor.remove(key);
            }
        }

        editor.putInt("savedComputers", 0);

        // navigateAfter only sets two flags that other code reads; nothing here navigates.
        if(navigateAfter) {
            editor.putBoolean("shouldAccountsReset", true);
            editor.putBoolean("shouldMainReset", true);
        }

        // Uses commit() rather than apply(), so the cleared state is written before widgets are
        // redrawn and shortcuts are reset below.
        editor.commit();

        //reset the displayed widgets
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(appContext);
        int[] idsLight = widgetManager.getAppWidgetIds(new ComponentName(appContext, UnlockWidgetProviderLight.class));
        int[] idsDark = widgetManager.getAppWidgetIds(new ComponentName(appContext, UnlockWidgetProviderDark.class));
        int[] idsBlack = widgetManager.getAppWidgetIds(new ComponentName(appContext, UnlockWidgetProviderBlack.class));


        // Every placed widget of every theme is redrawn with the "missing" placeholders, since all
        // widget bindings were just deleted.
        for (int widgetId : idsLight) {
            BaseUnlockWidgetProvider.updateWidget(appContext, widgetManager, widgetId, "missing", "missing", "light");
        }
        for (int widgetId : idsDark) {
            BaseUnlockWidgetProvider.updateWidget(appContext, widgetManager, widgetId, "missing", "missing", "dark");
        }
        for (int widgetId : idsBlack) {
            BaseUnlockWidgetProvider.updateWidget(appContext, widgetManager, widgetId, "missing", "missing", "black");
        }

        // Shortcut reset is limited to API 25 (N_MR1) and later, the same check handleCommand uses
        // before touching shortcut labels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            UnlockShortcuts.resetShortcuts(appContext);
        }

    }

}
