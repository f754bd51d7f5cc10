/*
 * Exercises ScanActivity's ways of adding a computer end to end: a Wi-Fi scan started by swipe,
 * entry by IP, a bonded Bluetooth device, plus the drawer default, field checks in the add dialog,
 * a duplicate ID, a missing Wi-Fi connection and the second-computer PRO gate. setUp connects fake
 * Wi-Fi and sets the scan-help flag; open() builds the activity, and the tests drive it through
 * private listeners and methods reached by reflection. Network tests run a ModuleHost in
 * try-with-resources, while the Bluetooth test serves a WindowsModule on a thread over shadow
 * socket streams. Results are read back from preferences and ComputerPrefs.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import module.WindowsModule;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Set by open(); tests that need stored computers write them before calling open(), so they
     * exist when the activity is created.
     */
    ScanActivity activity;

    @Before
    public void setUp() {
        Phone.connectWifi();
        // Sets the scan-help flag before ScanActivity starts; the tests read
        // ShadowDialog.getLatestDialog() and expect it to be the dialog they opened.
        Phone.prefs().edit().putBoolean("shownScanHelpDialog", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Phone.stopOperations runs after every test, whether it passed or failed.
        Phone.stopOperations();
    }

    void open() {
        activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    /**
     * Calls the SwipeRefreshLayout listener held in its private mListener field, the same callback
     * a pull-to-refresh gesture ends in.
     */
    void swipeDown() {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(activity.findViewById(R.id.swipeRefresh), "mListener")).onRefresh();
    }

    void speedDial(int id) {
        SpeedDialView speedDial = activity.findViewById(R.id.speedDial);
        // Passes the action item whose id matches to the private selection listener; with no match
        // nothing is selected, and the looper is idled either way.
        for (SpeedDialActionItem item : speedDial.getActionItems())
            if (item.getId() == id)
                ((SpeedDialView.OnActionSelectedListener) ReflectionHelpers.getField(speedDial, "mOnActionSelectedListener")).onActionSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the fake clock until the toast was shown (the scans count their seconds on it). */
    void runUntilToast(String text) throws InterruptedException {
        // At most 30 rounds: each advances the main-looper clock by 500 ms, so the limit is 15
        // simulated seconds. Each round also sleeps 100 ms of real time so background threads can
        // post their results.
        for (int i = 0; i < 30 && !ShadowToast.showedToast(text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        // The expected text goes into the failure message.
        assertTrue("no toast " + text, ShadowToast.showedToast(text));
    }

    void saveTheComputer() throws InterruptedException {
        // Confirms the add dialog, then waits for the success toast that names PC, the name every
        // caller uses.
        Phone.confirmDialog();
        Phone.waitForToast("Computer PC has been added");
    }

    @Test
    public void scanAndAdd() throws Exception {
        open();
        // The module answers scans as PC with id ID1, and try-with-resources closes it even if an
        // assertion fails.
        try (ModuleHost module = ModuleHost.start("--name", "PC", "--id", "ID1")) {
            swipeDown();
            runUntilToast("Scan finished!");
            ListView found = activity.findViewById(R.id.computer_list);
            // Exactly one computer must be found: the module started above.
            assertEquals(1, found.getAdapter().getCount());
            // Clicking the first found entry opens the add dialog; idling lets it show before
            // saveTheComputer confirms it.
            found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            saveTheComputer();
            // The computer is stored at index 0, and its connection method records that it came
            // from a scan.
            assertEquals("ID1", Phone.prefs().getString("computer_0_id", null));
            assertEquals("Wi-Fi Scan", ComputerPrefs.loadComputer(activity, 0).getConnectionMethod());
        }
    }

    @Test
    public void addByIp() throws Exception {
        open();
        try (ModuleHost module = ModuleHost.start("--name", "PC", "--id", "ID1")) {
            speedDial(R.id.act_by_ip);
            AlertDialog ipDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ipDialog.findViewById(R.id.add_computer_ip_or_hostname)).setText(ModuleHost.IP);
            // Sends the typed address; the wait ends once a different dialog, the add dialog
            // confirmed next, replaces the IP dialog.
            ipDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Phone.waitFor(() -> ShadowDialog.getLatestDialog() != ipDialog);
            saveTheComputer();
            assertEquals(ModuleHost.IP, ComputerPrefs.loadComputer(activity, 0).getIpAddress());
            assertEquals("Direct IP", ComputerPrefs.loadComputer(activity, 0).getConnectionMethod());
        }
    }

    @Test
    public void addByBluetooth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both runtime Bluetooth permissions are granted before the activity reads the paired
        // devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice pc = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ShadowBluetoothDevice shadow = shadowOf(pc);
        shadow.setName("PC-BT");
        // BluetoothClass has no public constructor here, so it is built by reflection with the
        // COMPUTER major class.
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.COMPUTER)));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The device is the single bonded device, so it sits at position 0 of the paired list
        // checked below.
        shadowOf(adapter).setBondedDevices(Collections.singleton(pc));
        // The shadow socket exposes a feeder and a sink, and the module serves its session through
        // them.
        BluetoothSocket socket = pc.createRfcommSocketToServiceRecord(UUID.randomUUID());
        WindowsModule module = new WindowsModule("PC", "ID1", Files.createTempDirectory("module").toFile(), false, null);
        // Serves one session in the background; exceptions are swallowed so the thread just ends
        // when the stream fails or closes.
        Thread session = new Thread(() -> {
            try {
                module.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), null);
            } catch (Exception ignored) {
            }
        });
        session.start();
        open();
        speedDial(R.id.act_by_bt);
        AlertDialog btDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ListView) btDialog.findViewById(R.id.PairedBTListView)).setItemChecked(0, true);
        // Confirms the device checked at position 0; the wait ends when the next dialog is shown.
        btDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != btDialog);
        saveTheComputer();
        // The device address is saved under computer 0's Bluetooth MAC key.
        assertEquals("00:11:22:33:44:55", Phone.prefs().getString("computer_0_bt_mac", null));
    }

    @Test
    public void theDrawerSetsTheDefaultOfTheComputerItLists() throws Exception {
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", ModuleHost.IP);
        // The second computer has two accounts, at indices 0 and 1.
        Phone.saveComputer(1, "Laptop", "ID2", "Direct IP", ModuleHost.IP, "alice", "bob");
        open();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Drawer item id 2 is expected to address account 1 of computer 1, as the assertion with
        // indices 1, 1 checks.
        drawer.performIdentifierAction(2, 0); // bob
        assertTrue(ComputerPrefs.isDefaultUnlock(activity, 1, 1));
        assertEquals("bob has been set as default", ShadowToast.getTextOfLatestToast());
        // After the default changes, the laptop is still expected to be listed exactly once in the
        // drawer.
        assertEquals(1, Phone.entries(drawer, "Laptop"));
    }

    @Test
    public void theAddDialogChecksItsFields() throws Exception {
        open();
        // Opens the add dialog with an empty name and "no_ip" as the address, so the field checks
        // fail one after another.
        ReflectionHelpers.callInstanceMethod(activity, "addComputer",
                ReflectionHelpers.ClassParameter.from(String.class, ""), ReflectionHelpers.ClassParameter.from(String.class, "no_ip"),
                ReflectionHelpers.ClassParameter.from(String.class, "ID1"), ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(String.class, "Direct IP"), ReflectionHelpers.ClassParameter.from(String.class, "no_mac"),
                ReflectionHelpers.ClassParameter.from(String.class, "no_bt_mac"), ReflectionHelpers.ClassParameter.from(String.class, "no_bt_name"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each positive click stops at the first failing field: first the name, then, once a name
        // is set, the IP/hostname.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The name cannot be empty.", ((EditText) dialog.findViewById(R.id.name)).getError());
        ((EditText) dialog.findViewById(R.id.name)).setText("PC");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("IP/Hostname cannot be empty", ((EditText) dialog.findViewById(R.id.ip)).getError());
        ((android.widget.Spinner) dialog.findViewById(R.id.bt_connection_method)).setSelection(2); // Bluetooth, no device chosen
        // Idles so the spinner's selection is handled before the next click; with Bluetooth chosen
        // and no device picked, the status text must turn red.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getColor(R.color.red), ((TextView) dialog.findViewById(R.id.status)).getCurrentTextColor());
        // None of the refused attempts saved a computer.
        assertEquals(0, Phone.prefs().getInt("savedComputers", 0));
    }

    @Test
    public void aComputerWithTheSameIdIsRefused() throws Exception {
        // A stored computer with ID1 makes the scanned module, which has the same id, a duplicate.
        Phone.saveComputer(0, "PC", "ID1", "Wi-Fi Scan", "no_ip");
        open();
        try (ModuleHost module = ModuleHost.start("--name", "PC", "--id", "ID1")) {
            swipeDown();
            runUntilToast("Scan finished!");
            ListView found = activity.findViewById(R.id.computer_list);
            found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
            assertEquals("Computer with the same ID already exists!", ShadowToast.getTextOfLatestToast());
            // The count stays at the one computer stored before the scan.
            assertEquals(1, Phone.prefs().getInt("savedComputers", 0));
        }
    }

    @Test
    public void scanningNeedsWifi() throws Exception {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi is turned off before the activity opens, so the swipe must end in the
        // not-connected toast.
        open();
        swipeDown();
        runUntilToast("Not connected to Wi-Fi");
    }

    @Test
    public void aSecondComputerNeedsPro() throws Exception {
        Phone.saveComputer(0, "PC", "ID1", "Wi-Fi Scan", "no_ip");
        open();
        // With one computer already stored, adding by IP is gated: the billing dialog appears and
        // the IP Scan Fragment is never attached.
        speedDial(R.id.act_by_ip);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Billing cannot be initialized."));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("IP Scan Fragment"));
    }
}
