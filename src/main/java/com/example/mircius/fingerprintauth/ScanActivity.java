/*
 * Finds computers to register in three ways: a pull-to-refresh Wi-Fi broadcast scan, a direct IP
 * probe and a Bluetooth RFCOMM handshake, each run as an AsyncTask on the shared thread pool.
 * Wi-Fi results fill a list, and tapping an entry calls addComputer. The IP and Bluetooth tasks
 * call addComputer themselves on success. addComputer rejects IDs already in default shared
 * preferences and otherwise opens ComputerDialogFragment. isScanning is set by startNetworkScan
 * and cleared in every task's onPostExecute, and isResumed decides whether finishing toasts
 * appear. Speed-dial actions first pass checkProRequired, and the drawer is rebuilt on each resume
 * with an account submenu per computer.
 */
package com.example.mircius.fingerprintauth;

import app.auth.BluetoothPermissionHelper;
import app.auth.ColoredNameAdapter;
import app.auth.ComputerInfo;
import app.auth.ComputerSelectionDialog;
import app.auth.ComputerDialogFragment;
import app.auth.AddComputerDialog;
import app.auth.AuthResultListener;
import app.auth.NetworkUtils;
import app.auth.ThemedActivity;
import app.auth.CommandHandler;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.leinardi.android.speeddial.SpeedDialView;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Implements BillingListener so that updateProState receives the billing outcome started by
 * proBilling.initialize at the end of onCreate.
 */
public class ScanActivity extends ThemedActivity implements BillingManager.BillingListener {

    private NavigationView navigationView = null;
    ColoredNameAdapter computerAdapter = null;
    ListView computerListView = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DrawerLayout drawerLayout;
    /**
     * Raw set of computers reported by the running Wi-Fi scan. onProgressUpdate compares its size
     * before and after add, so a computer the set already treats as present leaves the list
     * untouched.
     */
    private Set foundComputers = new HashSet();
    /**
     * True from onResume until onStop. The "Scan finished!" and failure toasts are shown only
     * while it is true.
     */
    private boolean isResumed = false;
    /**
     * Guards startNetworkScan against a second concurrent Wi-Fi scan. Every task's onPostExecute
     * resets it to false.
     */
    private boolean isScanning = false;
    private AdView adView;
    /**
     * Computers last loaded by refreshAccountsMenu; a computer's index here equals its submenu id
     * minus 6.
     */
    ArrayList accounts = null;
    /**
     * Submenus added by the last refreshAccountsMenu, kept so the next refresh can remove them
     * before adding new ones.
     */
    ArrayList accountMenus = null;
    /**
     * Created at field initialization with this activity as both context and listener; it is
     * initialized in onCreate and its connection ended in onDestroy.
     */
    private final BillingManager proBilling = new BillingManager(this, this);

    int scanRequestCode = 4009;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView, so any theme it applies is in place
        // before the layout is inflated.
        loadAppTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The "black" theme gets its own toolbar color; every other theme uses colorPrimary.
        if (!getAppTheme().equals("black")) {
            toolbar.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            toolbar.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimaryBack));
        }
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        final androidx.appcompat.app.ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        actionbar.setTitle("Scan");
        // Must run before updateProState and refreshAccountsMenu, both of which read
        // navigationView.
        setupNavigationDrawer();

        SpeedDialView speedDial = findViewById(R.id.speedDial);
        speedDial
                .addActionItem(new com.leinardi.android.speeddial.SpeedDialActionItem.Builder(R.id.act_by_scanning, android.R.drawable.ic_popup_sync)
                        .setLabel("By Scanning")
                        .setTheme(com.google.android.material.R.style.Widget_Material3_CollapsingToolbar_Large)
                        .create());

        speedDial
                .addActionItem(new com.leinardi.android.speeddial.SpeedDialActionItem.Builder(R.id.act_by_ip, R.drawable.ic_ip_white_24dp)
                        .setLabel("By IP")
                        .setTheme(com.google.android.material.R.style.Widget_Material3_CollapsingToolbar_Large)
                        .create());

        // The Bluetooth action exists only when the device has an adapter, so the act_by_bt case,
        // which later calls getDefaultAdapter().isEnabled(), cannot be chosen without one.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            speedDial
                    .addActionItem(new com.leinardi.android.speeddial.SpeedDialActionItem.Builder(R.id.act_by_bt, R.drawable.ic_bluetooth_searching_white_24dp)
                            .setLabel("By Bluetooth")
                            .setTheme(com.google.android.material.R.style.Widget_Material3_CollapsingToolbar_Large)
                            .create());
        }
        
        swipeRefreshLayout =  findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setProgressViewOffset(false, 0, 190);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startNetworkScan();
            }
        });

        computerListView = findViewById(R.id.computer_list);
        // Wi-Fi results are added with the "Wi-Fi Scan" method and Bluetooth placeholders; the
        // computer's own WoL flag and ARP-derived MAC are passed through.
        computerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                ComputerInfo computer = (ComputerInfo) parent.getItemAtPosition(position);
                addComputer(computer.getDisplayName(), computer.getIpAddress(), computer.getId(),
                        computer.isWolEnabled(), "Wi-Fi Scan", computer.getMacAddress(), "no_bt_mac", "no_bt_name");
            }
        });

        TextView no_computers_text = findViewById(R.id.no_computers_text);
        no_computers_text.setText("Swipe down to start scanning using Wi-Fi or press the \"+\" button to add a computer directly by its IP or by Bluetooth.");

        // checkProRequired runs before the switch, so when it shows its dialog none of the three
        // add paths starts. Each branch returns false.
        speedDial.setOnActionSelectedListener(actionItem -> {

            if (checkProRequired()) {
                return false;
            }

            switch (actionItem.getId()) {
                case R.id.act_by_scanning:
                    startNetworkScan();
                    return false;
                case R.id.act_by_ip:
                    showIpScanDialog();
                    return false;
                case R.id.act_by_bt:
                    startBluetoothScan();
                    return false;
                default:
                    break;
            }
            return false;
        });

        // Starts billing; the outcome arrives later through updateProState, which decides between
        // loading ads and hiding the ads menu item.
        proBilling.initialize(true);
    }

    @Override
    public void updateProState(boolean isPurchased, boolean isAvailable) {
        // Only isAvailable is consulted here. When billing is unavailable ads are loaded;
        // otherwise the drawer's ads entry is hidden.
        if (!isAvailable) {
            loadAds();
        } else {
            MenuItem adsMenuItem = navigationView.getMenu().findItem(R.id.nav_ads);
            adsMenuItem.setVisible(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection opened by initialize in onCreate.
        proBilling.endConnection();
    }

    private void exitApp() {
        // While CommandHandler reports a busy unlock command, the app is marked active and the
        // task is only moved to the back, so the process stays alive. Otherwise finishAffinity
        // finishes this activity and those below it in the task.
        if (CommandHandler.isBusy() && CommandHandler.isUnlockCommand()) {
            ((AuthApplication)getApplication()).setActive();
            ScanActivity.this.moveTaskToBack(true);
        } else {
            finishAffinity();
        }
    }

    /**
     * Resolves the theme's primary text color for ColoredNameAdapter. array.getColor returns -1
     * when no color is found, and the TypedArray is recycled before returning.
     */
    private int getTextColorPrimary() {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        int[] attribute = new int[] { android.R.attr.textColorPrimary };
        TypedArray array = obtainStyledAttributes(typedValue.data, attribute);
        int textColorAttribute = array.getColor(0, -1);
        array.recycle();
        return textColorAttribute;
    }

    /**
     * Raises the speed dial only once an ad has actually loaded; if loading fails the button keeps
     * its position.
     */
    private void loadAds() {
        adView = findViewById(R.id.adView);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                animateSpeedDial(true);
            }
        });
    }

    /**
     * Shows the add-computer dialog unless a stored computer already has compId. The method
     * parameters feed the dialog's arguments, and the dialog itself is responsible for saving.
     */
    private void addComputer(String compName, String compIP, String compId, boolean isWolSupported,
                             String connectionMethod, String compMac, String btMac, String btName) {

        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Number of saved computers. IDs are stored under keys computer_0_id … computer_(n-1)_id;
        // for example a count of 2 checks computer_0_id and computer_1_id.
        int compLen = prefs.getInt("savedComputers", 0);

        for(int i = 0; i < compLen; i++) {
            // A missing key reads as "null", which matches only if compId is that exact string.
            String savedCompId = prefs.getString("computer_" + String.valueOf(i) + "_id", "null");
            if (savedCompId.equals(compId)) {
                Toast.makeText(this.getApplicationContext(), "Computer with the same ID already exists!", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Showing a DialogFragment after the state is saved throws IllegalStateException, so in
        // that case the dialog is skipped without any message.
        if (!fm.isStateSaved()) {

            Bundle args = new Bundle();

            args.putString("comp_name", compName);
            args.putString("comp_connection_method", connectionMethod);
            // Bluetooth computers get placeholder IP, MAC and WoL port values and WoL off. Network
            // computers get placeholder Bluetooth fields and WoL port "9".
            if (connectionMethod.equals("Bluetooth")) {
                args.putString("comp_ip", "no_ip");
                args.putString("comp_id", compId);
                args.putBoolean("comp_wol", false);
                args.putString("comp_mac", "no_mac");
                args.putString("comp_wol_port", "no_wol_port");
                args.putString("comp_bt_mac", btMac);
                args.putString("comp_bt_name", btName);
            } else {
                args.putString("comp_ip", compIP);
                args.putString("comp_id", compId);
                args.putBoolean("comp_wol", isWolSupported);
                args.putString("comp_mac", compMac);
                args.putString("comp_wol_port", "9");
                args.putString("comp_bt_mac", "no_bt_mac");
                args.putString("comp_bt_name", "no_bt_name");
            }

            ComputerDialogFragment computerDialogFragment = new ComputerDialogFragment();
            computerDialogFragment.setArguments(args);
            computerDialogFragment.show(fm, "Computer Fragment");
        }
    }

    /**
     * Opens AddComputerDialog with empty arguments; its result is expected to come back through
     * connectByIp.
     */
    private void showIpScanDialog() {

        Bundle args = new Bundle();

        AddComputerDialog ipScanDialog = new AddComputerDialog();
        ipScanDialog.setArguments(args);
        ipScanDialog.show(getSupportFragmentManager(), "IP Scan Fragment");
    }

    /**
     * Rebuilds the drawer's account submenus from ComputerPrefs. Each computer at index i gets
     * submenu id i + 6, and each of its accounts j gets item id j + 1. For example, the third
     * computer's submenu is id 8 and its first account is item 1.
     */
    private void refreshAccountsMenu() {
        Menu menu = navigationView.getMenu();
        // Old submenus are emptied with removeGroup(0) and then removed from the drawer by their
        // item id, so repeated resumes do not stack duplicates.
        if (accountMenus != null && accountMenus.size() > 0) {
            for (int i = 0; i < accountMenus.size(); i++) {
                ((SubMenu) accountMenus.get(i)).removeGroup(0);
                menu.removeItem(((SubMenu) accountMenus.get(i)).getItem().getItemId());
            }
        }
        accounts = ComputerPrefs.getComputers(this);
        accountMenus = new ArrayList();
        for (int i = 0; i < accounts.size(); i++) {
            String[] _accounts = ((ComputerInfo)accounts.get(i)).getAccounts();
            // A computer whose only account is "no_accounts" gets no submenu. Submenu ids can
            // therefore skip values, but they stay tied to the index in accounts.
            if (_accounts.length == 1 && _accounts[0].equals("no_accounts")) {
                continue;
            }
            SubMenu subMenu = menu.addSubMenu(0, i + 6, 0, ((ComputerInfo)accounts.get(i)).getDisplayName());
            subMenu.setIcon(R.drawable.ic_fingerprint_black_24dp);
            for (int j = 0; j < _accounts.length; j++) {
                // The account marked as default unlock for this computer is shown in bold; the
                // others are plain.
                if (ComputerPrefs.isDefaultUnlock(this, i, j)) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(_accounts[j]);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, _accounts[j].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    MenuItem item = subMenu.add(0, j + 1, 0, ssb);
                    item.setIcon(R.drawable.ic_fingerprint_black_24dp);
                } else {
                    MenuItem item = subMenu.add(0, j + 1, 0, _accounts[j]);
                    item.setIcon(R.drawable.ic_fingerprint_black_24dp);
                }
            }
            // Makes the account items an exclusive checkable group, so only one item in a submenu
            // shows as checked.
            subMenu.setGroupCheckable(0, true, true);
            accountMenus.add(subMenu);
        }
    }

    private void startNetworkScan() {
        if (!isScanning) {
            isScanning = true;
            // Clears earlier results and installs an empty adapter before the task starts, so the
            // list is blank while scanning.
            foundComputers.clear();
            computerAdapter = new ColoredNameAdapter(getApplicationContext(), new ArrayList<>(foundComputers), getTextColorPrimary());
            computerListView.setAdapter(computerAdapter);
            computerAdapter.notifyDataSetChanged();
            startWifiScanTask();
        } else {
            Toast.makeText(ScanActivity.this, "A scan is already in progress", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupNavigationDrawer() {
        navigationView = findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);
        if (getAppTheme().equals("black")) {
            header.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.darker_background));
        }

        // Items are dispatched by title text, so renaming a menu title in the layout breaks its
        // action here. Any title not matched falls through to the account search below.
        navigationView.setNavigationItemSelectedListener(menuItem -> {

            menuItem.setChecked(true);
            String title = String.valueOf(menuItem.getTitle());

            if (TextUtils.equals(title, "Unlock")) {
                openMain(null);
                drawerLayout.closeDrawers();
                return true;
            } else if (TextUtils.equals(title, "My Accounts")) {
                openAccounts(null);
                drawerLayout.closeDrawers();
                return true;
            } else if (TextUtils.equals(title, "Scan")) {
                drawerLayout.closeDrawers();
                return true;
            } else if (TextUtils.equals(title, "Settings")) {
                openSettings(null);
                drawerLayout.closeDrawers();
                return true;
            } else if (TextUtils.equals(title, "Go PRO!")) {
                openPro(null);
                drawerLayout.closeDrawers();
                return true;
            } else if (TextUtils.equals(title, "Exit")) {
                exitApp();
                drawerLayout.closeDrawers();
                return true;
            }

            // Account items are matched by identity against each submenu's items. The matching
            // item's position j is the account index, and the submenu id minus 6 gives the
            // computer index.
            for (int i = 0; i < accountMenus.size(); i++) {
                SubMenu menu = (SubMenu) accountMenus.get(i);
                for (int j = 0; j < menu.size(); j++) {
                    if (menu.getItem(j) == menuItem) {
                        int comp = menu.getItem().getItemId() - 6; // the submenu's id is its computer's index plus 6
                        ComputerPrefs.setDefaultUnlock(getApplicationContext(), comp, j);
                        Toast.makeText(getApplicationContext(), ((ComputerInfo)accounts.get(comp)).getAccounts()[j] + " has been set as default", Toast.LENGTH_SHORT).show();
                        // Rebuilds the menu so the new default appears in bold.
                        refreshAccountsMenu();
                        break;
                    }
                }
            }

            drawerLayout.closeDrawers();
            return true;
        });
    }

    /**
     * Converts 52 dp to pixels. translationY is absolute, so show moves the button to -52 dp and
     * hide moves it to +52 dp from its laid-out position, over one second.
     */
    private void animateSpeedDial(boolean show) {
        SpeedDialView speedDial = findViewById(R.id.speedDial);
        float translationPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());

        if (show) {
            speedDial.animate().translationY(- translationPx).setDuration(1000).start();
        } else {
            speedDial.animate().translationY(translationPx).setDuration(1000).start();
        }
    }

    /**
     * Broadcasts discovery requests repeatedly for params[0] seconds. Each reply reaches
     * WifiScanListener, which publishes it as progress for the UI thread. It returns false only
     * when there is no Wi-Fi broadcast address.
     */
    public class WifiScanTask extends AsyncTask<String, ComputerInfo, Boolean> {

        private final ScanActivity activity;
        private WifiScanListener listener;

        public WifiScanTask(ScanActivity activity) {
            this.activity = activity;
            this.listener = new WifiScanListener(this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // A null broadcast address means no Wi-Fi network; the task ends at once and
            // onPostExecute still clears isScanning.
            String targetAddress = NetworkUtils.getBroadcastAddress(activity);
            if (targetAddress == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Not connected to Wi-Fi", Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }
            // UI changes are posted to the main thread because doInBackground runs on a pool
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Scanning...", Toast.LENGTH_SHORT).show();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                    TextView no_computers_text = findViewById(R.id.no_computers_text);
                    no_computers_text.setText("");
                }
            });
            long startTime = SystemClock.elapsedRealtime();
            // Template passed to every discoverComputers call. It has WoL on, WoL port "9", the
            // "Wi-Fi Scan" method and Bluetooth and certificate placeholders.
            ComputerInfo comp = new ComputerInfo(null, null, null, null, true, null, "9", "Wi-Fi Scan", "no_bt_mac", "no_bt_name", "no_certificate", false);
            long elapsedMilliSeconds = 0;
            double elapsedSeconds = 0.0;
            // The do-while always sends at least one round. With params[0] = "8" it keeps calling
            // discoverComputers until 8.0 seconds of elapsedRealtime have passed since the start.
            do {
                NetworkUtils.discoverComputers(targetAddress, false, null,
                        listener, comp);
                elapsedMilliSeconds = SystemClock.elapsedRealtime() - startTime;
                elapsedSeconds = elapsedMilliSeconds / 1000.0;
            } while (elapsedSeconds < Double.parseDouble(params[0]));
            return true;
        }

        @Override
        protected void onProgressUpdate(ComputerInfo... computer) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips updates that arrive after the activity began finishing or was
                    // destroyed.
                    if (!isFinishing() && !isDestroyed()) {
                        computer[0].setMacAddress(NetworkUtils.getMacAddressFromArp(computer[0].getIpAddress()));
                        int listLength = foundComputers.size();
                        foundComputers.add(computer[0]);
                        int newListLength = foundComputers.size();
                        if (listLength != newListLength) {
                            computerAdapter.clear();
                            computerListView.setAdapter(null);
                            computerAdapter = new ColoredNameAdapter(getApplicationContext(), new ArrayList<>(foundComputers), getTextColorPrimary());
                            computerListView.setAdapter(computerAdapter);
                            computerAdapter.notifyDataSetChanged();
                            ListView computer_list = findViewById(R.id.computer_list);
                            computer_list.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(Boolean result) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !isDestroyed()) {
                        if (result && isResumed) {
                            Toast.makeText(activity, "Scan finished!", Toast.LENGTH_SHORT).show();
                        }
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        TextView no_computers_text = findViewById(R.id.no_computers_text);
                        if (foundComputers.isEmpty()) {
                            no_computers_text.setText("No computer detected.\nBe sure that you have installed the Windows module and that the lockscreen is active (Win Key + L) then try scanning again.");
                        }
                    }
                }
            });
            ScanActivity.this.isScanning = false;
        }

        /**
         * Bridges NetworkUtils' result callback to publishProgress, which is only callable from
         * within the task.
         */
        public class WifiScanListener implements AuthResultListener {

            private WifiScanTask task;

            public WifiScanListener(WifiScanTask task) {
                this.task = task;
            }

            @Override
            public void onResult(ComputerInfo computer) {
                task.publishProgress(computer);
            }
        }
    }

    /**
     * Probes a single address for up to params[0] seconds and, on the first reply, collects name,
     * ID and ARP MAC for addComputer. The activity is reached through a WeakReference and skipped
     * when it is gone or finishing.
     */
    private class ConnectIpTask extends AsyncTask<String, Void, Boolean> {

        final String ipAddress;
        WeakReference activityRef;
        String computerName, computerId, computerMac;

        public ConnectIpTask(ScanActivity activity, String ipAddress) {
            this.activityRef = new WeakReference(activity);
            this.ipAddress = ipAddress;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            final ScanActivity activity = (ScanActivity)activityRef.get();
            if (activity == null || activity.isFinishing())
                return false;
            String targetAddress = NetworkUtils.getBroadcastAddress(activity);
            // Without a Wi-Fi broadcast address the probe still proceeds when mobile data is
            // connected; it stops only when neither is available.
            if (targetAddress == null) {
                boolean mobileData = NetworkUtils.isMobileDataConnected(activity);
                if (!mobileData) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Not connected to a network", Toast.LENGTH_LONG).show();
                        }
                    });
                    return false;
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Connecting to " + ipAddress + "...", Toast.LENGTH_SHORT).show();
                }
            });
            long startTime = SystemClock.elapsedRealtime();
            double elapsedSeconds = 0.0;
            // Unicast discovery is retried until a computer answers or the time budget runs out.
            // Only the first returned computer is used.
            do {
                ArrayList<ComputerInfo> comps = NetworkUtils.discoverComputers(ipAddress, true, null,
                        null, null);
                if (!comps.isEmpty()) {
                    computerName = comps.get(0).getDisplayName();
                    computerId = comps.get(0).getId();
                    computerMac = NetworkUtils.getMacAddressFromArp(comps.get(0).getIpAddress());
                    return true;
                }

                elapsedSeconds = (SystemClock.elapsedRealtime() - startTime) / 1000.0;
            } while (elapsedSeconds < Double.parseDouble(params[0]));
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            final ScanActivity activity = (ScanActivity)activityRef.get();
            if (activity == null || activity.isFinishing())
                return;
            // Direct IP computers are added with WoL enabled and the ARP-derived MAC.
            if (success) {
                activity.addComputer(computerName, ipAddress, computerId, true,
                        "Direct IP", computerMac, "no_bt_mac", "no_bt_name");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The failure toast appears only while the activity is resumed and the probe
                    // did not succeed.
                    if (isResumed && !success) {
                        Toast.makeText(activity, "Could not detect the module at the " +
                                "specified address.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            ScanActivity.this.isScanning = false;
        }
    }

    /**
     * Opens an RFCOMM connection to a paired device, retrying for params[0] seconds, then reads
     * the computer's details from the stream. The socket is closed in onPostExecute whatever the
     * outcome.
     */
    private class ConnectBluetoothTask extends AsyncTask<Integer, Void, Boolean> {

        WeakReference activityRef;
        BluetoothDevice device;
        String computerName, computerId;
        private DataOutputStream outputStream;
        private DataInputStream inputStream;
        private BluetoothSocket socket = null;

        public ConnectBluetoothTask(ScanActivity activity, BluetoothDevice device) {
            this.activityRef = new WeakReference(activity);
            this.device = device;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            final ScanActivity activity = (ScanActivity)activityRef.get();
            if (activity == null || activity.isFinishing())
                return false;
            // If Bluetooth is off, enabling is requested with code 2987 and the task fails.
            // onActivityResult then reopens the device chooser rather than rerunning this task.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, 2987);
                return false;
            }
            if (device == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "The computer is no longer paired", Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }
            // Ongoing discovery is cancelled before connecting, as the Android Bluetooth
            // documentation advises, because discovery slows down connections.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Connecting...", Toast.LENGTH_LONG).show();
                }
            });
            long startTime = SystemClock.elapsedRealtime();
            boolean notConnected = true;
            // Retries until streams are open, the elapsed seconds reach params[0] or the task is
            // cancelled. A failed connect closes that socket before the next attempt.
            while (notConnected && (SystemClock.elapsedRealtime() - startTime) / 1000.0 < params[0].intValue() && !isCancelled()) {
                try {
                    socket = device.createRfcommSocketToServiceRecord(UUID.fromString("139F0386-443E-4B9C-A7A2-2515F29E7406"));
                } catch (IOException e) {
                    continue;
                }
                try {
                    socket.connect();
                } catch (IOException connectException) {
                    try {
                        socket.close();
                    } catch (IOException closeException) {
                    }
                    continue;
                }
                try {
                    OutputStream rawOutputStream = socket.getOutputStream();
                    outputStream = new DataOutputStream(rawOutputStream);
                    inputStream = new DataInputStream(socket.getInputStream());
                    notConnected = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (notConnected) {
                return false;
            }
            HashMap computerDetails = NetworkUtils.parseComputerDetails(inputStream);
            // A missing errorCode counts as -1. Only -1 is treated as failure; any other value
            // present in the map lets the handshake proceed.
            int errorCode = computerDetails.containsKey("errorCode") ?
                    (int)computerDetails.get("errorCode") : -1;
            if (errorCode == -1) {
                final String errorMessage = computerDetails.containsKey("errorMsg") ?
                        (String)computerDetails.get("errorMsg") :
                        "Bluetooth communication error";
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }
            boolean bNewVersion = computerDetails.containsKey("bNewVersion") ?
                    (boolean)computerDetails.get("bNewVersion") : true;
            // Older modules expect a stop byte before the connection is closed
            if (!bNewVersion) {
                BufferedOutputStream outToServer = new BufferedOutputStream(outputStream);
                try {
                    outToServer.write(0);
                    outToServer.flush();
                } catch (IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Failed to send Bluetooth stop signal",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                    return false;
                }
            }
            // Fallback name "Computer" and empty ID are used when the details omit them.
            computerName = computerDetails.containsKey("compName") ?
                    (String)computerDetails.get("compName") : "Computer";
            computerId = computerDetails.containsKey("compID") ?
                    (String)computerDetails.get("compID") : "";
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The socket is closed before the activity check, so it is released even when the
            // activity is already gone.
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            final ScanActivity activity = (ScanActivity)activityRef.get();
            if (activity == null || activity.isFinishing())
                return;
            if (success) {
                // Bluetooth computers are stored by the device's address and name, with IP and MAC
                // placeholders and WoL off.
                activity.addComputer(computerName, "no_ip", computerId, false,
                    "Bluetooth", "no_mac", device.getAddress(), device.getName());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isResumed && !success) {
                        Toast.makeText(activity, "Could not detect the module at the " +
                                "specified address.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            ScanActivity.this.isScanning = false;
        }
    }

    /**
     * "8" is the scan duration in seconds. THREAD_POOL_EXECUTOR lets the task run in parallel
     * instead of queueing behind other AsyncTasks on the serial executor.
     */
    public void startWifiScanTask() {
        new WifiScanTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                "8");
    }

    public boolean isProVersion() {
        return proBilling.isProUnlocked();
    }

    /**
     * Returns true, after showing a dialog, when adding must be blocked. That happens when billing
     * is initialized, PRO is not unlocked and at least one computer is saved, or when billing is
     * not initialized and at least one computer is saved. With no saved computers the first add is
     * always allowed.
     */
    private boolean checkProRequired() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int compLen = prefs.getInt("savedComputers", 0);

        if (proBilling.isInitialized()) {
            if (!isProVersion() && compLen > 0) {
                final ScanActivity activity = this;
                getThemedDialogBuilder()
                        .setTitle("PRO version required")
                        .setMessage("Adding multiple computers and accounts requires the PRO upgrade of the app.\n\n" +
                                "Upgrading to PRO allows you to have as many computers and accounts per computer as you want, " +
                                "along with other features like ads removal, Wake On Lan support and future ones. ")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Go PRO!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent proIntent = new Intent(activity, ProActivity.class);
                                startActivity(proIntent);
                            }
                        })
                        .show();
                return true;
            }
        } else if (compLen > 0) {
            getThemedDialogBuilder()
                    .setTitle("Billing error")
                    .setMessage("Billing cannot be initialized. Unfortunately, adding multiple computers " +
                            "requires PRO, which needs a valid connection to Google Play Billing.")
                    .setPositiveButton("OK", null)
                    .show();
            return true;
        }
        return false;
    }

    public void startBluetoothScan() {
        // On Android 12 and later the runtime Bluetooth permissions are needed. After requesting
        // them the method returns, and onRequestPermissionsResult calls it again on success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!BluetoothPermissionHelper.hasBluetoothPermission(this)) {
                BluetoothPermissionHelper.requestBluetoothPermissions(this);
                return;
            }
        }

        // A disabled adapter triggers the enable request with code 2987, which onActivityResult
        // answers by calling this method again.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2987);
            return;
        }

        Bundle args = new Bundle();

        // The chooser dialog is expected to hand the selected device back through
        // connectBluetoothDevice.
        ComputerSelectionDialog btScanDialog = new ComputerSelectionDialog();
        btScanDialog.setArguments(args);
        btScanDialog.show(getSupportFragmentManager(), "BT Scan Fragment");
    }

    public void connectBluetoothDevice(BluetoothDevice device) {
        // The Integer 8 is the connection time budget in seconds, matching the task's Integer
        // parameter type.
        new ConnectBluetoothTask(this, device).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                8);
    }

    public void connectByIp(String ipAddress) {
        // "8" is the probe time budget in seconds, parsed in doInBackground.
        new ConnectIpTask(this, ipAddress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                "8");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2987:
                // Only an accepted enable request restarts the Bluetooth flow; a refusal does
                // nothing.
                if (resultCode == Activity.RESULT_OK) {
                    startBluetoothScan();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 2988:

                // Success requires BLUETOOTH_CONNECT and BLUETOOTH_SCAN in that order and both
                // granted. Any other outcome, including empty arrays from an interrupted request,
                // falls through to the snackbar.
                if (permissions.length >= 2 &&
                        permissions[0].equals(android.Manifest.permission.BLUETOOTH_CONNECT) &&
                        permissions[1].equals(android.Manifest.permission.BLUETOOTH_SCAN)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Log.v("onRequestPermissionsResult", "S BT Permissions granted!");
                        startBluetoothScan();
                        return;
                    }
                }
                Snackbar.make(findViewById(android.R.id.content), "Permission was denied. Please allow " +
                        "Nearby devices for Bluetooth functionality to work!",
                        Snackbar.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        /**
         * If the theme has changed, recreate the activity.
         */
        if (themeChanged()) {
            // recreate restarts the activity, but the lines below still run for this instance
            // first.
            recreate();
        }

        // Marks the app inactive while this screen is in front, which is the counterpart of
        // exitApp's setActive.
        isResumed = true;
        ((AuthApplication)getApplication()).setInactive();
        // Rebuilt on every resume, so account or default changes made on other screens show up in
        // the drawer.
        refreshAccountsMenu();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on, finishing tasks no longer show their result toasts.
        isResumed = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Unchecks every drawer item before opening, so the item picked last time is not left
            // highlighted.
            int size = navigationView.getMenu().size();
            for (int i = 0; i < size; i++) {
                navigationView.getMenu().getItem(i).setChecked(false);
            }
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openPro(View view) {
        Intent proIntent = new Intent(this, ProActivity.class);
        startActivity(proIntent);
    }

    public void openMain(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one,
        // and finish removes this screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    public void openSettings(View view) {
        // Unlike openMain and openAccounts, this does not finish, so Back returns to the scan
        // screen.
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    public void openAccounts(View view) {
        Intent accountsIntent = new Intent(this, AccountsActivity.class);
        startActivity(accountsIntent);
        // This screen is finished, so Back from Accounts does not return here.
        finish();
    }
}
