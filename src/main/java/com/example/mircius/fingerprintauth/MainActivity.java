/*
 * Unlocks the default account on its computer after a fingerprint scan. onResume rebuilds the
 * drawer's account submenus and the unlock text from ComputerPrefs, then starts a scan through the
 * shared FingerprintAuthenticator. The first scan only writes the installation, so onAuthComplete
 * starts a second scan. A successful read yields the KeyMaterial, which runUnlock sends to
 * CommandHandler with command '6'. The connection result comes back through onAccountsLoaded, and
 * onReset restarts the scan once a command ends or fails, unless BiometricPrompt is in use.
 */
package com.example.mircius.fingerprintauth;

import app.auth.CommandHandler;
import app.auth.ComputerInfo;
import app.auth.KeyMaterial;
import app.auth.NotificationHelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * The launcher and Unlock screen: a fingerprint scan unlocks the default account on its computer.
 */
public class MainActivity extends BaseFingerprintActivity {
    /**
     * The navigation drawer, opened by the toolbar's home button.
     */
    private DrawerLayout drawerLayout;
    /**
     * The drawer's menu, which holds the fixed screen entries and the per-computer account
     * submenus.
     */
    private NavigationView navigationView;
    /**
     * The single scan driver for this screen; startScan and onPause both use it, so only one scan
     * runs at a time.
     */
    private FingerprintAuthenticator authenticator;
    /**
     * The computer of the default unlock, or null when no default is set; startScan does nothing
     * while it is null.
     */
    private ComputerInfo computer = null;
    /**
     * Name of the default account, used in the prompt, the notification text and the command
     * arguments.
     */
    private String accountName = null;
    /**
     * ComputerPrefs index of the default computer, or -1 when no default is set.
     */
    private int compIndex = -1;
    /**
     * Account submenus currently in the drawer, kept so the next loadDefaultAccount can remove
     * them before adding fresh ones.
     */
    private ArrayList accountMenus = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme name is loaded before super.onCreate, and the toolbar and icon below read it
        // through getThemeName.
        loadThemeName();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The black theme gets its own toolbar colour; every other theme uses the primary colour.
        toolbar.setBackgroundColor(ContextCompat.getColor(this, getThemeName().equals("black") ? R.color.blackTheme : R.color.colorPrimary));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        ab.setTitle("Unlock");

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Drawer items are dispatched by their title text, not by id (see onDrawerItem).
        navigationView.setNavigationItemSelectedListener(this::onDrawerItem);
        ImageView icon = findViewById(R.id.fingerprint_icon);
        // The fingerprint icon is tinted white on every theme but light, and a tap on it starts a
        // scan.
        icon.setColorFilter(getThemeName().equals("light") ? 0 : Color.WHITE);
        icon.setOnClickListener(v -> startScan());

        // Both the billing helper and the authenticator are created after setContentView, and
        // updateProState later reads views that exist by then.
        authenticator = new FingerprintAuthenticator(this);
        billingHelper = new BillingManager(this, this);
        billingHelper.initialize(true);
    }

    /**
     * Titles of the fixed entries open their screens. Any other title is treated as an account in
     * a computer's submenu.
     */
    private boolean onDrawerItem(MenuItem item) {
        String title = String.valueOf(item.getTitle());
        drawerLayout.closeDrawers();
        if (TextUtils.equals(title, "My Accounts"))
            startActivity(new Intent(this, AccountsActivity.class));
        else if (TextUtils.equals(title, "Scan"))
            startActivity(new Intent(this, ScanActivity.class));
        else if (TextUtils.equals(title, "Settings"))
            startActivity(new Intent(this, SettingsActivity.class));
        else if (TextUtils.equals(title, "Go PRO!"))
            startActivity(new Intent(this, ProActivity.class));
        else if (TextUtils.equals(title, "Exit")) {
            // While an unlock command is still running, Exit marks the application active and only
            // moves the task to the back, so the command is not cut off. Otherwise finishAffinity
            // closes every activity of the task.
            if (CommandHandler.isBusy() && CommandHandler.isUnlockCommand()) {
                ((AuthApplication) getApplication()).setActive();
                moveTaskToBack(true);
            } else
                finishAffinity();
        } else {
            // an account of a computer's submenu becomes the default
            for (Object menu : accountMenus)
                for (int acc = 0; acc < ((SubMenu) menu).size(); acc++)
                    if (((SubMenu) menu).getItem(acc) == item)
                        ComputerPrefs.setDefaultUnlock(getApplicationContext(), ((SubMenu) menu).getItem().getItemId() - 6, acc);
            // Submenu ids are the computer index plus 6 (see loadDefaultAccount). So tapping the
            // second account in the submenu with id 7 calls setDefaultUnlock(..., 1, 1). The
            // reload then moves the check mark and the unlock text to the new default.
            loadDefaultAccount();
        }
        // Returning true lets NavigationView show the tapped item as selected.
        return true;
    }

    /*
     * Shows the default account and rebuilds the account submenus of the drawer.
     */
    private void loadDefaultAccount() {
        // Old submenus are removed by id first; without this, each call would add a second copy of
        // every computer.
        for (Object menu : accountMenus)
            navigationView.getMenu().removeItem(((SubMenu) menu).getItem().getItemId());
        accountMenus.clear();
        ArrayList computers = ComputerPrefs.getComputers(this);
        for (int i = 0; i < computers.size(); i++) {
            String[] accounts = ((ComputerInfo) computers.get(i)).getAccounts();
            // A computer whose only account is the "no_accounts" marker gets no submenu. Its index
            // i is still used up, so submenu ids stay equal to ComputerPrefs indexes plus 6.
            if (accounts.length == 1 && accounts[0].equals("no_accounts"))
                continue;
            // Submenu id i + 6; for example, the third computer gets id 8. Account items get ids j
            // + 1 inside it.
            SubMenu menu = navigationView.getMenu().addSubMenu(0, i + 6, 0, ((ComputerInfo) computers.get(i)).getDisplayName());
            for (int j = 0; j < accounts.length; j++)
                menu.add(0, j + 1, 0, accounts[j]).setIcon(R.drawable.ic_person_black_24dp).setChecked(ComputerPrefs.isDefaultUnlock(this, i, j));
            // Makes group 0 of the submenu exclusive, so only one account shows as checked.
            menu.setGroupCheckable(0, true, true);
            accountMenus.add(menu);
        }

        // The pair is (computer index, account index); a first value of -1 means no default is
        // set.
        Pair defaultUnlock = ComputerPrefs.getDefaultUnlock(this);
        compIndex = (int) defaultUnlock.first;
        computer = compIndex == -1 ? null : ComputerPrefs.loadComputer(this, compIndex);
        // The stored account index selects the account name from the loaded computer's account
        // list.
        accountName = computer == null ? null : computer.getAccounts()[(int) defaultUnlock.second];
        TextView text = findViewById(R.id.unlock_text);
        text.setText(computer == null ? "No default account set.\nGo to the Scan menu to add your computer, then add an account in My Accounts."
                : describeOperation('6', computer.getDisplayName(), accountName));
    }

    /**
     * Does nothing without a default computer or while a scan is already listening. So onResume,
     * onReset and icon taps never start two scans at once.
     */
    private void startScan() {
        if (computer != null && !authenticator.isListening())
            authenticator.start(describeOperation('6', computer.getDisplayName(), accountName));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // After a main-screen reset request or a theme change, the flag is cleared and the
        // activity is recreated. Returning early leaves the reload and scan to the new instance.
        if (prefs.getBoolean("shouldMainReset", false) || isThemePreferenceChanged()) {
            prefs.edit().remove("shouldMainReset").apply();
            recreate();
            return;
        }
        ((AuthApplication) getApplication()).setInactive();
        loadDefaultAccount();
        // A scan starts by itself only on the FingerprintManager path and only when no command is
        // running. With BiometricPrompt, the user taps the icon.
        if (!ComputerPrefs.isUseBiometric(this) && !CommandHandler.isBusy())
            startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops listening while the screen is hidden; onResume starts the scan again.
        authenticator.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the billing connection opened in onCreate.
        billingHelper.endConnection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A failure is reported as a setup failure when the installation was being written (Encrypt),
     * and as a scan failure otherwise. Success in Encrypt mode only wrote the installation, so a
     * second scan is started to read it. Success in Decrypt mode provides the key for the unlock.
     */
    @Override
    public void onAuthComplete(Exception exception, FingerprintAuthenticator.AuthMode authMode) {
        if (exception != null) {
            if (authMode == FingerprintAuthenticator.AuthMode.Encrypt)
                showFingerprintSetupFailure(exception);
            else
                showFingerprintFailure(exception);
            return;
        }
        if (authMode == FingerprintAuthenticator.AuthMode.Encrypt) {
            startScan();
            return;
        }
        KeyMaterial key = authenticator.getKeyMaterial();
        if (ComputerPrefs.isMinimizeOnFingerScan(this))
            moveTaskToBack(true);
        // The unlock runs here only when checkRequirement accepts the computer's connection method
        // with this key.
        if (checkRequirement(computer.getConnectionMethod(), key))
            runUnlock(key);
    }

    /**
     * Connects to the default computer with command '6', passing its Wake-on-LAN setting, the key
     * and the notification text for the unlock.
     */
    private void runUnlock(KeyMaterial key) {
        CommandHandler.connectAndGetId(getApplicationContext(), this, '6', computer.isWolEnabled(), key, computer,
                NotificationHelper.generateNotificationText('6', computer.getDisplayName(), accountName));
    }

    /**
     * Packs the command, account, computer index and computer into commArgs, so that
     * handleConnectionResult can continue the unlock with the connection result.
     */
    @Override
    public void onAccountsLoaded(HashMap result, KeyMaterial key) {
        HashMap commArgs = new HashMap();
        commArgs.put("command", '6');
        commArgs.put("account", accountName);
        commArgs.put("compIndex", compIndex);
        commArgs.put("comp", computer);
        handleConnectionResult(result, key, commArgs);
    }

    @Override
    public void onEncryptionChanged(Boolean success) {
        // The end of a command, whatever its outcome, leads back to a fresh scan through onReset.
        onReset();
    }

    @Override
    public void onReset() {
        // The scan is restarted only on the FingerprintManager path and while the activity is not
        // finishing.
        if (!ComputerPrefs.isUseBiometric(this) && !isFinishing())
            startScan();
    }

    @Override
    public void onCancelled() {
        // The go-ahead for the pending command stops this screen's scan.
        authenticator.cancel();
    }

    @Override
    protected void onOperationError(int errorCode) {
        // Operation errors also end in a fresh scan through onReset.
        onReset();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the Bluetooth enable request: the unlock waits for it with the key in pendingKey
        if (requestCode == 2987 && pendingKey != null) {
            if (resultCode == RESULT_OK)
                runUnlock(pendingKey);
            else
                clearPendingKey();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When request 2988 returns while a key is pending, the unlock is tried again with that
        // key.
        if (requestCode == 2988 && pendingKey != null)
            runUnlock(pendingKey);
    }

    @Override
    public void updateProState(boolean billingProblem, boolean isPro) {
        // Free users get a banner ad. Pro users get the ad view and the "Go PRO!" drawer item
        // hidden.
        if (!isPro) {
            ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
            navigationView.getMenu().findItem(R.id.nav_pro).setVisible(false);
        }
    }

    @Override
    protected void prepareAuthentication() {
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
}
