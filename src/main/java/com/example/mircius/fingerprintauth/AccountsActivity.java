package com.example.mircius.fingerprintauth;

import app.auth.AuthCallbacks;
import app.auth.CommandHandler;
import app.auth.ComputerInfo;
import app.auth.ComputerListAdapter;
import app.auth.KeyMaterial;
import app.auth.NotificationHelper;
import app.auth.ReceiverRegistrar;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/*
 * Activity responsible for listing and performing action on all saved accounts.
 *
 * It extends BaseFingerprintActivity to allow usage of BiometricPrompt.
 */
public class AccountsActivity extends BaseFingerprintActivity implements BillingManager.BillingListener, AuthCallbacks {
    private final String tag = "AccountsActivity";

    private DrawerLayout drawerLayout;
    private NavigationView navigationView = null;
    private AdView adView;
    private ComputerListAdapter accountAdapter;

    //variables used in reference to command execution after fingerprint authorization
    private String accountName = null;
    /**
     * Pending command state, filled through the setters below and reset by clearPendingFields when
     * the command ends, fails or is dropped.
     */
    private char command = '0';
    private int compIndex = -1;
    private int accIndex = -1;
    private char[] password = null;
    private String newAccount = null;

    //interrupt objects
    private KeyMaterial authenticatedKey = null;

    /**
     * accounts holds ComputerInfo items. accountMenus holds one SubMenu per computer that has
     * accounts, in load order.
     */
    ArrayList accounts = null; //stores loaded data
    ArrayList accountMenus = null; //stores array of submenus for list

    //variables used for shortcut
    private int shortcutCompIndex = -1;
    private int shortcutAccIndex = -1;
    private int shortcutIndex = -1;
    private boolean shortcutCustomName = false;

    /**
     * Action of the broadcast sent when a pinned shortcut is created. onCreate registers
     * shortcutReceiver for this same value.
     */
    public final String shortcutAction = "com.example.sampledev.PINNED_SHORTCUT_ADDED_CALLBACK";
    public final int shortcutRequestCode = 9872;

    public AccountsActivity(){
        super();
    }

    /**
     * Wipes the key material and zeroes the password chars before dropping the references. It can
     * be called when nothing is pending, because null fields are skipped.
     */
    private void clearPendingFields(){
        Log.v(tag, "clearPendingFields");
        if(authenticatedKey != null)
            authenticatedKey.wipe();
        authenticatedKey = null;
        clearPendingKey();
        if(password != null)
            Arrays.fill(password, (char) 0);
        password = null;
        accountName = null;
        newAccount = null;
        command = (char) 0;
        compIndex = -1;
        accIndex = -1;
    }

    /*
     * ShortcutReceiver
     */
    private final BroadcastReceiver shortcutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The shortcut is saved only once the launcher confirms it, using the indexes and flag
            // stored earlier by setShortcutParams.
            if(action.equals(shortcutAction)){
                //shortcut was created
                ComputerPrefs.saveShortcut(context, shortcutIndex, shortcutCompIndex, shortcutAccIndex, "pinned_only", shortcutCustomName);
                Toast.makeText(getApplicationContext(), "Homescreen shortcut created successfully", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /*
    * Local BroadcastReceiver for unlock notification
     */
    private final BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stopping the unlock notification abandons any queued command and wipes its secrets.
            if(intent.getAction().equals("com.example.sampledev.Action.UNLOCK_NOTIFICATION_STOP")){
                //notification was stopped, drop the pending command
                clearPendingFields();
            }
        }
    };

    /*
     * Leaves the app. If an unlock command is still running, the app is only sent to the background.
     */
    private void exitApp(){
        // A running unlock command keeps the task alive: the app is marked active and only moved
        // to the back. Any other busy command still ends in finishAffinity.
        if(CommandHandler.isBusy()){
            if(CommandHandler.isUnlockCommand()){
                ((AuthApplication) getApplication()).setActive();
                moveTaskToBack(true);
                return;
            }
        }
        finishAffinity(); //gracefully exit
    }

    /*
     * Used to refresh all items in the account list to new data.
     */
    private void refreshAccountList(){
        // Replaces the whole adapter contents with the current accounts list.
        accountAdapter.clear();
        accountAdapter.addAll(accounts);
        accountAdapter.notifyDataSetChanged();
    }

    /*
     * Called after every load of accounts to rebuild the submenus in the navigation interface.
     */
    private void rebuildAccountMenu(){
        // Old account submenus are removed first, so repeated rebuilds don't stack duplicate
        // entries.
        Menu root = navigationView.getMenu();
        if(accountMenus != null){
            if (accountMenus.size() > 0){
                //if previous submenus data were loaded, remove that first
                for (int i=0; i<accountMenus.size(); i++) {
                    SubMenu menu = (SubMenu) accountMenus.get(i);
                    menu.removeGroup(0);
                    root.removeItem(menu.getItem().getItemId());
                }
            }
        }

        //save accounts
        accountMenus = new ArrayList();
        String[] data;
        Menu sub;

        for (int i = 0; i < accounts.size(); i++) {
            //for every computer saved, add a submenu
            data = ((ComputerInfo) accounts.get(i)).getAccounts();

            // A computer whose only account is the placeholder "no_accounts" gets no submenu.
            if(data.length == 1 && data[0].equals("no_accounts"))
                continue;

            String displayName = ((ComputerInfo) accounts.get(i)).getDisplayName();
            Menu m = root.addSubMenu(0, i + 6, 0, displayName).setIcon(R.drawable.ic_person_black_24dp);

            //also, add all accounts from computer to its submenu
            for (int j = 0; j < data.length; j++) {
                // The computer's default unlock account is shown bold. Item ids start at 1 (j +
                // 1), and all accounts of a submenu share group 0.
                if(ComputerPrefs.isDefaultUnlock(this, i, j)){
                    SpannableStringBuilder str = new SpannableStringBuilder(data[j]);
                    str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, data[j].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // make text bold
                    m.add(0, j + 1, 0, str).setIcon(R.drawable.ic_person_black_24dp);
                }
                else {
                    m.add(0, j + 1, 0, data[j]).setIcon(R.drawable.ic_person_black_24dp);
                }
            }

            // Exclusive checking means selecting one account unchecks the others in the same
            // submenu.
            m.setGroupCheckable(0,true,true); //allow single-check
            accountMenus.add(m);
        }
    }

    /*
     * Adds bottom padding to the account ListView.
     */
    private void applyListPadding(){
        ListView listView = findViewById(R.id.accountListView);
        int paddingTop = 0;
        int paddingBottom = 20;

        final float scale = getResources().getDisplayMetrics().density;
        // Converts 20 dp to pixels, rounded to the nearest value. At density 2.75 this is 20 ×
        // 2.75 + 0.5 = 55.5, which becomes 55.
        paddingBottom = (int) (paddingBottom * scale + 0.5f);
        listView.setPadding(0, paddingTop, 0, paddingBottom);
    }

    /*
     * Setup the navigation view.
     * A listener is set up in order to implement different functionality depending on the selected item.
     */
    private void setupNavigation(){
        navigationView = findViewById(R.id.nav_view);

        View earlyHeaderLayout = navigationView.getHeaderView(0);
        String theme = getThemeName();

        if(theme.equals("black")){
            //make header background black
            earlyHeaderLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        }

        // Fixed items are matched by their visible title, so changing a title breaks its action
        // here. Any other item is looked up among the account submenus.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // set item as selected to persist highlight
                        menuItem.setChecked(true);

                        String itemName = String.valueOf(menuItem.getTitle());

                        if(TextUtils.equals(itemName, "Unlock")) {
                            openMain(null);
                            drawerLayout.closeDrawers();
                            return true;
                        }

                        if(TextUtils.equals(itemName, "My Accounts")) {
                            drawerLayout.closeDrawers();
                            return true;
                        }

                        if(TextUtils.equals(itemName, "Scan")){
                            openScan(null);
                            drawerLayout.closeDrawers();
                            return true;
                        }

                        if(TextUtils.equals(itemName, "Settings")){
                            openSettings(null);
                            drawerLayout.closeDrawers();
                            return true;
                        }

                        if(TextUtils.equals(itemName, "Go PRO!")){
                            openPro(null);
                            drawerLayout.closeDrawers();
                            return true;
                        }

                        if(TextUtils.equals(itemName, "Exit")){
                            exitApp();
                            drawerLayout.closeDrawers();
                            return true;
                        }

                        SubMenu m; //current account group
                        Toast toast;
                        //loop through accounts menu to check which account was clicked
                        for(int comp = 0; comp < accountMenus.size(); comp++){
                            m = (SubMenu) accountMenus.get(comp);
                            for(int acc = 0; acc < m.size(); acc++){
                                // Matching is by identity. acc is the position in the submenu,
                                // and the submenu's id holds its computer's index plus 6.
                                if(m.getItem(acc) == menuItem){
                                    comp = m.getItem().getItemId() - 6;
                                    //this is the account, now save it as default for that computer
                                    ComputerPrefs.setDefaultUnlock(getApplicationContext(), comp, acc); //sets unlock default for computer
                                    // reloadAccounts refreshes the accounts field, so the toast
                                    // below reads the freshly loaded data.
                                    reloadAccounts(); //accounts are reloaded and menu is reset

                                    toast = Toast.makeText(getApplicationContext(), ((ComputerInfo) accounts.get(comp)).getAccounts()[acc] + " has been set as default", Toast.LENGTH_SHORT);
                                    toast.show();

                                    rebuildAccountMenu(); //make sure account menu is hard-reset to realize the change
                                    drawerLayout.closeDrawers();
                                    return true;
                                }
                            }
                        }

                        // An item that matches nothing just closes the drawer.
                        drawerLayout.closeDrawers();
                        return true;
                    }
                });
    }

    /*
     * Show helper dialog on the first item added to inform the user what just happened and how to test it.
     * Display only happens first time.
     */
    private void showSetDefaultHelpDialog(){
        //set keys to disallow multiple dialogs
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag is written before the dialog shows, so it appears at most once even if the user
        // leaves without pressing OK.
        String alertKey = "shownSetDefaultHelpDialog";
        boolean shownTutorial = sharedPrefs.getBoolean(alertKey, false);

        if(shownTutorial){
            //already shown
            return;
        }

        //make sure dialog is not shown again
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(alertKey, true);
        editor.apply();

        //show the help dialog to the user
        String title = "Help dialog";
        String mainText = "Now that you added an account, go back to the Unlock screen and scan your fingerprint.\n" +
                "\n" +
                "If the information you provided matches an account that exists on your computer, you should then see it unlocked!";

        SpannableStringBuilder finalMessage = new SpannableStringBuilder(mainText);

        createAlertBuilder() //create
                .setTitle(title) //set title
                .setMessage(finalMessage) //set body
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){ //set ok button
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onOperationError(int errorCode){
        // Error codes 300 and 205 keep the pending command; every other error drops it.
        if(errorCode != 300 && errorCode != 205){
            //clear the pending command
            clearPendingFields();
        }
    }

    /*
     * Setup and load AdView using Admob.
     */
    protected void loadAds(){
        adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /*
     * Reloads the saved accounts, then rebuilds the menu and refreshes the list.
     */
    public void reloadAccounts(){
        // The accounts field must be loaded first, because both the menu rebuild and the list
        // refresh read it.
        accounts = ComputerPrefs.getComputers(this); //load accounts
        rebuildAccountMenu(); //reset nav menu
        refreshAccountList(); //update list
    }

    /*
     * Set fields accordingly.
     */
    public void setAccIndex(int accIndex) {
        this.accIndex = accIndex;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public void onAccountsLoaded(HashMap result, KeyMaterial keyMaterial) {
        // Snapshot of the pending command. compIndex must already be set, since it is used to load
        // the computer. The map holds the same password array, so zeroing it later also clears the
        // map entry.
        HashMap basicParams = new HashMap();
        basicParams.put("command", command);
        basicParams.put("account", accountName);
        basicParams.put("newAccount", newAccount);
        basicParams.put("password", password);
        basicParams.put("accIndex", accIndex);
        basicParams.put("compIndex", compIndex);
        basicParams.put("comp", ComputerPrefs.loadComputer(this, compIndex));

        handleConnectionResult(result, keyMaterial, basicParams);
    }

    public void setCommand(char command) {
        this.command = command;
    }

    public void setCompIndex(int compIndex) {
        this.compIndex = compIndex;
    }

    public void setNewAccount(String newAccount) {
        this.newAccount = newAccount;
    }

    /*
     * Stores the key received after authentication for the pending command.
     */
    @Override
    public void onAuthenticated(KeyMaterial keyMaterial){
        // Kept until clearPendingFields wipes it. onCancelled uses it only when pendingKey is
        // null.
        authenticatedKey = keyMaterial;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    /*
     * Stores the parameters used when the pinned shortcut callback is received.
     */
    public void setShortcutParams(int compIndex, int accIndex, int shortcutIndex, boolean isCustomName){
        this.shortcutCompIndex = compIndex;
        this.shortcutAccIndex = accIndex;
        this.shortcutIndex = shortcutIndex;
        this.shortcutCustomName = isCustomName;
    }

    /*
     * Connects to the selected computer and sends the pending command.
     */
    @Override
    public void onCancelled(){
        // Sends the pending command using pendingKey if set, otherwise the key from
        // onAuthenticated. The notification text uses accountName, or newAccount when accountName
        // is null.
        ComputerInfo compInfo = ComputerPrefs.loadComputer(this, compIndex);

        Pair ret = NotificationHelper.generateNotificationText(command, compInfo.getDisplayName(), accountName != null ? accountName : newAccount);

        //connect and send the pending command
        CommandHandler.connectAndGetId(getApplicationContext(), this, command, false, pendingKey != null ? pendingKey : authenticatedKey, compInfo, ret);
        // With biometric auth on, the account fragment takes priority and only one fragment is
        // handled.
        if(ComputerPrefs.isUseBiometric(this)){
            androidx.fragment.app.DialogFragment accountEditFragment = (AccountEditDialogFragment) getSupportFragmentManager().findFragmentByTag("Account Fragment");
            if(accountEditFragment != null){
                accountEditFragment.dismiss();
                return;
            }

            androidx.fragment.app.DialogFragment deleteFragment = (DeleteDialogFragment) getSupportFragmentManager().findFragmentByTag("Delete Fragment");
            if(deleteFragment != null){
                deleteFragment.dismiss();
            }
        }
    }

    /*
     * Restarts authentication in the open account or delete fragment.
     */
    @Override
    public void onReset(){
        // The account fragment takes priority; at most one fragment is restarted.
        BaseFingerprintFragment accountEditFragment = (AccountEditDialogFragment) getSupportFragmentManager().findFragmentByTag("Account Fragment");
        if(accountEditFragment != null){
            accountEditFragment.restartAuthIfIdle(null);
            return;
        }

        BaseFingerprintFragment deleteFragment = (DeleteDialogFragment) getSupportFragmentManager().findFragmentByTag("Delete Fragment");
        if(deleteFragment != null){
            deleteFragment.restartAuthIfIdle(null);
        }
    }

    /*
     * Cancels authentication in the open account or delete fragment. It is called in the Activity's onStop() method.
     */
    public void refreshFragments(){
        // The account fragment takes priority; at most one fragment is cancelled.
        BaseFingerprintFragment nextFragment = (AccountEditDialogFragment) getSupportFragmentManager().findFragmentByTag("Account Fragment");
        if(nextFragment != null){
            nextFragment.cancelAuth();
            return;
        }

        nextFragment = (DeleteDialogFragment) getSupportFragmentManager().findFragmentByTag("Delete Fragment");
        if(nextFragment != null){
            nextFragment.cancelAuth();
        }
    }

    /*
     * Called when the pending command has finished. On success the accounts are reloaded.
     */
    @Override
    public void onEncryptionChanged(Boolean encryptSuccess){
        if(encryptSuccess) {
            if (this.command == '3') {
                //account was added, show help dialog to let the user know what to do next
                showSetDefaultHelpDialog();
            }
            // Reloads before the empty check below, so the check sees the current data.
            reloadAccounts();

            if (accounts.isEmpty()) {
                //no computers
                TextView noAccountsView = findViewById(R.id.noDevicesText);
                noAccountsView.setText("No computer saved.\nGo to the Scan menu to detect your computer then come back here to manage the accounts you want to unlock.");
            }
        }

        // Pending fields are cleared whether or not the command succeeded.
        clearPendingFields();
    }

    @Override
    public void onAuthComplete(Exception exception, FingerprintAuthenticator.AuthMode authMode) {
        // Errors are shown first, and the result is still forwarded to the open fragment, account
        // fragment first.
        if(exception != null) {
            if (authMode == FingerprintAuthenticator.AuthMode.Encrypt) {
                // Handle encryption error
                showFingerprintSetupFailure(exception);
            }
            else {
                //Handle decryption error
                showFingerprintFailure(exception);
            }
        }

        BaseFingerprintFragment accountEditFragment = (AccountEditDialogFragment) getSupportFragmentManager().findFragmentByTag("Account Fragment");
        if(accountEditFragment != null){
            accountEditFragment.onAuthResult(exception, authMode);
            return;
        }

        BaseFingerprintFragment deleteFragment = (DeleteDialogFragment) getSupportFragmentManager().findFragmentByTag("Delete Fragment");
        if(deleteFragment != null){
            deleteFragment.onAuthResult(exception, authMode);
        }
    }

    /*
     * Checks the result of the Bluetooth enable request, then continues the pending command.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a command waiting on pendingKey resumes. With no pending key, the result is only
        // logged.
        if(requestCode == 2987){
            Log.i("onActivityResult", "Received result for BT Enable request on AccountsActivity!");

            if(pendingKey != null){
                //a command is waiting for Bluetooth
                if(resultCode == RESULT_OK){
                    //user enabled Bluetooth
                    Log.i("onActivityResult", "BT Enabled on AccountsActivity!");
                    onCancelled(); //send the pending command
                }
                else if(resultCode == RESULT_CANCELED){
                    //user declined the request
                    clearPendingFields();

                    //show toast to let user know what happened
                    Context context = this;
                    CharSequence text = "Please enable Bluetooth";
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(tag, "onCreate");

        // Runs before super.onCreate and setContentView; getThemeName below relies on it.
        loadThemeName();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_accounts);

        //register receiver for stop unlock notification
        NotificationHelper.registerStopReceiver(this, unlockReceiver);

        //register shortcut receiver
        IntentFilter shortcutFilter = new IntentFilter();
        shortcutFilter.addAction(shortcutAction);

        // From Android 13 on, registration goes through ReceiverRegistrar with an explicit flag
        // argument. Older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverRegistrar.registerReceiverOn(this, shortcutReceiver, shortcutFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(shortcutReceiver, shortcutFilter);
        }

        // Color the toolbar according to the theme.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        String theme = getThemeName();

        if(!theme.equals("black")){
            //make toolbar light colored if theme light
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        else {
            //if theme black
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blackTheme));
        }

        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_people_black_24dp); //set nav view icon
        ab.setTitle("My Accounts");

        // Must run before onResume, which rebuilds the menu through navigationView.
        setupNavigation();

        //setup billing
        billingHelper = new BillingManager(this, this);
        billingHelper.initialize(true);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.v(tag, "onDestroy");

        FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();
        crashlyticsInstance.log(tag + " onDestroy");

        // Both receivers registered in onCreate are unregistered here. Unregistering a receiver
        // that isn't registered throws IllegalArgumentException.
        unregisterReceiver(unlockReceiver); //unregister notification receiver
        unregisterReceiver(shortcutReceiver); //don't keep unneeded receiver alive
        billingHelper.endConnection();
    }

    /*
     * Sets the behavior of the home button from the top left of the menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            //uncheck all menu items and open the navigation drawer
            int count = navigationView.getMenu().size();
            // Clears the highlight left by the last navigation selection before the drawer opens.
            for(int i=0;i<count;i++){
                navigationView.getMenu().getItem(i).setChecked(false);
            }

            drawerLayout.openDrawer(GravityCompat.START);

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause(){
        super.onPause();
        Log.v(tag, "onPause");

        FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();
        crashlyticsInstance.log(tag + " onPause");
    }

    /*
     * Get result of permissions request to ensure the action went ok.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 2988){
            // Both permissions must be granted, in this order: BLUETOOTH_CONNECT first,
            // BLUETOOTH_SCAN second. A command resumes or is dropped only if pendingKey is set.
            if (permissions.length >= 2
                    && permissions[0].equals(Manifest.permission.BLUETOOTH_CONNECT) && permissions[1].equals(Manifest.permission.BLUETOOTH_SCAN)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Log.v("onRequestPermissionsResult", "S BT Permissions granted!");

                //try to send the command again
                if (pendingKey != null) {
                    onCancelled();
                }
            } else {
                //BT permissions were not granted -> show snackbar
                Log.v("onRequestPermissionsResult", "S BT Permissions denied!");
                if (pendingKey != null) {
                    //drop the pending command
                    clearPendingFields();
                }

                Snackbar.make(findViewById(android.R.id.content), "Permission was denied. Please allow Nearby devices for Bluetooth functionality to work!", Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    /*
     * Cancels authentication in the open fragments.
     */
    @Override
    public void onError(){
        refreshFragments();
    }

    /*
     * Resume existing actions if needed.
     */
    @Override
    protected void onResume(){
        super.onResume();
        Log.v(tag, "onResume");

        FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();
        crashlyticsInstance.log(tag + " onResume");

        //check if accounts should reset
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean shouldResetAccounts = sharedPrefs.getBoolean("shouldAccountsReset", false);

        // The flag is removed before recreating, so the next onResume doesn't recreate again.
        if(shouldResetAccounts) {
            //clear key for next time
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.remove("shouldAccountsReset");
            editor.apply();

            this.recreate(); //restart the activity
        }

        //app is in the foreground again
        ((AuthApplication) getApplication()).setInactive();

        if(isThemePreferenceChanged()) {
            this.recreate(); //restart the activity, reloading the app theme if the preference was updated
        }

        ListView accountListView = findViewById(R.id.accountListView);
        accounts = ComputerPrefs.getComputers(this); //load accounts
        rebuildAccountMenu(); //make sure menu is updated every time

        // The adapter is created only when there are computers. Otherwise only the empty-state
        // text is set.
        if(accounts != null && !accounts.isEmpty()){
            //create accountAdapter for the list of accounts if there are saved devices
            accountAdapter = new ComputerListAdapter(this, accounts);
            accountListView.setAdapter(accountAdapter);
        }
        else {
            //no computers
            TextView noAccountsView = findViewById(R.id.noDevicesText);
            noAccountsView.setText("No computer saved.\nGo to the Scan menu to detect your computer then come back here to manage the accounts you want to unlock.");
        }

        BaseFingerprintFragment nextFragment = (AccountEditDialogFragment) getSupportFragmentManager().findFragmentByTag("Account Fragment");
        if(nextFragment != null){
            // With biometric auth off, an open fragment restarts authentication when the activity
            // returns, account fragment first.
            if(!ComputerPrefs.isUseBiometric(this))
                nextFragment.restartAuthIfIdle(null);

            return;
        }

        nextFragment = (DeleteDialogFragment) getSupportFragmentManager().findFragmentByTag("Delete Fragment");
        if(nextFragment != null){
            //send auth request again if needed for next fragment
            if(!ComputerPrefs.isUseBiometric(this))
                nextFragment.restartAuthIfIdle(null);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        Log.v(tag, "onStop");

        FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();
        crashlyticsInstance.log(tag + " onStop");

        // Cancels authentication in the open fragment; onResume may restart it.
        refreshFragments();
    }

    /*
     * Switch from current Activity to MainActivity, by closing current Activity.
     */
    public void openMain(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish(); //close current instance
    }

    /*
     * Open ProActivity in order to display payment options to the user.
     */
    public void openPro(View view) {
        Intent intent = new Intent(this, ProActivity.class);
        startActivity(intent);
    }

    /*
     * Open ScanActivity in order to scan for devices and save them.
     * The current activity is finished.
     */
    public void openScan(View view) {
        Intent intent = new Intent(this, ScanActivity.class);
        startActivity(intent);
        finish(); //close current instance
    }

    /*
     * Open SettingsActivity in order to allow user to configure the app.
     */
    public void openSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /*
     * Loads ads if ads are not removed; otherwise hides "Pro" from the menu and pads the list.
     */
    @Override
    public void updateProState(boolean isPro, boolean isAdFree) {
        // Only isAdFree is consulted here; isPro has no effect.
        if(!isAdFree){
            //ad free not unlocked
            loadAds(); //load ads
        }
        else {
            //ad free unlocked
            navigationView.getMenu().findItem(R.id.nav_pro).setVisible(false);
            applyListPadding();
        }
    }

    /*
     * Brings this activity back to the front.
     */
    @Override
    protected void prepareAuthentication(){
        Intent intent = new Intent(getApplicationContext(), AccountsActivity.class);
        // setFlags replaces all flags, leaving only REORDER_TO_FRONT, so an existing instance is
        // brought forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
}
