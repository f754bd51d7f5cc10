package com.example.mircius.fingerprintauth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import app.auth.CommandHandler;
import app.auth.InstallationStore;
import app.auth.KeyMaterial;
import app.auth.KeyStoreHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** The phone side of the tests: its Wi-Fi, its fingerprint sensor, its saved computers. */
public class Phone {
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Wi-Fi on the module's link: this machine is 10.77.0.1/24. */
    public static void connectWifi() {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x01004D0A;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    /** A saved computer, as ComputerDialogFragment and AccountsActivity leave it in the prefs. */
    public static void saveComputer(int index, String name, String id, String method, String ip, String... accounts) {
        SharedPreferences.Editor e = prefs().edit()
                .putInt("savedComputers", Math.max(index + 1, prefs().getInt("savedComputers", 0)))
                .putString("computer_" + index + "_name", name).putString("computer_" + index + "_id", id)
                .putString("computer_" + index + "_connection_method", method).putString("computer_" + index + "_ip", ip)
                .putInt("computer_" + index + "_acc_count", accounts.length);
        for (int i = 0; i < accounts.length; i++)
            e.putString("computer_" + index + "_acc_" + i, accounts[i]);
        e.commit();
    }

    /** A good finger on whichever sensor path the app uses: BiometricPrompt or FingerprintManager. */
    public static void fingerprint() {
        if (ComputerPrefs.isUseBiometric(RuntimeEnvironment.getApplication()))
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else
            ((ShadowFingerprintManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class))).authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("condition not reached; the last toast was: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Ends what a test left running: a connect task waits on the fake clock, which the next test
     * starts anew, and the one task executor would hold the next test's tasks behind it.
     */
    public static void stopOperations() throws InterruptedException {
        CommandHandler.cancelScan();
        for (int i = 0; i < 100 && Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> java.util.Arrays.toString(stack).contains("app.auth.CommandHandler")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the first scan does: the keystore key and the encrypted installation. */
    public static void install(Activity activity) throws Exception {
        KeyStoreHelper.generateKey(false, false);
        InstallationStore.loadInstallation(activity, KeyStoreHelper.initCipher(activity, true, false), null);
    }

    /** Waits for the latest dialog and taps its positive button (Continue, Save, Delete...). */
    public static void confirmDialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many entries of a drawer carry this title, a computer's submenu for one. */
    public static int entries(Menu drawer, String title) {
        int count = 0;
        for (int i = 0; i < drawer.size(); i++)
            count += title.equals(String.valueOf(drawer.getItem(i).getTitle())) ? 1 : 0;
        return count;
    }

    public static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** What the app keeps encrypted under its keystore key: uuid, certificate and key. */
    public static KeyMaterial installation(Activity activity) throws Exception {
        return InstallationStore.loadInstallation(activity, KeyStoreHelper.initCipher(activity, false, false), null);
    }

    /** Gives the module, before it starts, what it would have learned from this phone. */
    public static void seedModule(File dir, Activity activity, String... accounts) throws Exception {
        KeyMaterial key = installation(activity);
        Properties state = new Properties();
        state.setProperty("phone.uuid", ComputerPrefs.getInstallUuid(activity));
        state.setProperty("phone.certificate", "-----BEGIN CERTIFICATE-----\n"
                + Base64.encodeToString(key.getCertificate().getEncoded(), Base64.DEFAULT) + "-----END CERTIFICATE-----\n");
        for (String account : accounts)
            state.setProperty("account." + account, Base64.encodeToString(key.getSecret(), Base64.NO_WRAP) + " secret-" + account);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "state.properties"))) {
            state.store(out, null);
        }
    }
}
