/*
 * Runs one unlock of a saved computer account, started either by a widget click carrying a
 * widgetId extra or by the shortcut unlock action carrying a shortcut index or nothing, which
 * means the default account. onCreate picks the theme and resolves the computer and account from
 * preferences into fields that every later step reads. Once the needed permissions are settled,
 * onReset shows the fingerprint dialog. onAuthComplete then passes the key to runUnlock, which
 * connects and moves the task to the back. The reply lands in onAccountsLoaded, which builds the
 * command arguments and either starts the send task or first asks the user to confirm an unseen
 * certificate.
 */
package com.example.mircius.fingerprintauth;

import app.auth.AuthCallbacks;
import app.auth.BaseAuthActivity;
import app.auth.CertificateHelper;
import app.auth.CommandHandler;
import app.auth.ComputerInfo;
import app.auth.ErrorCodes;
import app.auth.KeyMaterial;
import app.auth.NotificationHelper;
import app.auth.ThemeUtils;
import app.auth.UnlockFingerprintDialog;
import app.auth.UnlockShortcuts;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

public class UnlockWidgetActivity extends BaseAuthActivity implements AuthCallbacks {
    /**
     * Widget that launched the activity, or -1 when the intent had no widgetId extra; it also
     * forms preference keys such as widget_unlock_7_theme.
     */
    private int widgetId = -1;
    /**
     * Set in onCreate and sent as compIndex, so the certificate dialog saves into the same
     * computer record that was loaded.
     */
    private int computerIndex = -1;
    private String computerName;

    /**
     * Holds the literal error when the stored account index falls outside the computer's account
     * array.
     */
    private String accountName;
    private ComputerInfo selectedComputer;
    /**
     * May hold the default error when no theme is stored for the widget; every theme switch here
     * treats that like light.
     */
    private String themeName;

    /**
     * Black has its own dialog style, while any unrecognised name, including error, gets the light
     * style.
     */
    private AlertDialog.Builder createThemedDialogBuilder() {
        if (themeName.equals("light")) {
            return new AlertDialog.Builder(this, R.style.AppTheme_AlertDialogStyle_Light);
        } else if (themeName.equals("dark")) {
            return new AlertDialog.Builder(this, R.style.AppTheme_AlertDialogStyle_Dark);
        } else if (themeName.equals("black")) {
            return new AlertDialog.Builder(this, R.style.AppTheme_AlertDialogStyle_Black);
        } else {
            return new AlertDialog.Builder(this, R.style.AppTheme_AlertDialogStyle_Light);
        }
    }

    /**
     * Sets or clears the given bits in the window's layout flags; the change only takes effect
     * once setAttributes writes them back.
     */
    public static void setWindowFlag(final Activity activity, final int bits, boolean on) {
        final Window win = activity.getWindow();
        final WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * REORDER_TO_FRONT brings the running instance forward rather than stacking a new one, which
     * is needed because runUnlock has already moved the task behind other apps and the certificate
     * dialog must be seen.
     */
    private void relaunchActivity() {
        Intent toRelaunch = new Intent(getApplicationContext(), UnlockWidgetActivity.class);
        toRelaunch.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(toRelaunch);
    }

    /**
     * Ends a failed or cancelled attempt in a fixed order: it wipes the key first, then closes the
     * connection, stops the background operation and removes the task.
     */
    private void cleanupAndFinish(KeyMaterial keyMaterial) {
        keyMaterial.wipe();
        CommandHandler.terminateConnection();
        OperationExecutionService.stopOperation(this);
        finishAndRemoveTask();
    }

    public String getThemeName() {
        return themeName;
    }

    /**
     * Uses the same command character that onAccountsLoaded puts into commArgs and passes the
     * computer's isWolEnabled flag; the task goes to the back while the connection runs, and the
     * reply is handled in onAccountsLoaded.
     */
    void runUnlock(KeyMaterial keyMaterial) {
        Pair notificationText = NotificationHelper.generateNotificationText('6', computerName, accountName);

        CommandHandler.connectAndGetId(getApplicationContext(), this, '6',
                selectedComputer.isWolEnabled(), keyMaterial, selectedComputer, notificationText);

        moveTaskToBack(true);
    }

    /**
     * Every path that goes ahead, in onAccountsLoaded and in the certificate dialog, ends in this
     * call.
     */
    public void startOperation(KeyMaterial keyMaterial, HashMap commArgs) {
        CommandHandler.startSendTask(getApplicationContext(), this, keyMaterial, commArgs);
    }

    /**
     * Shows the SHA-1 fingerprint of a certificate received from a computer with none stored; only
     * Continue stores it and proceeds, and any other way of closing cancels and cleans up.
     */
    protected void checkCertificateAndConfirm(String originalCertificate, KeyMaterial keyMaterial, HashMap commArgs) {
        String certificateSHA = CertificateHelper.computeSha1Fingerprint(getApplicationContext(), originalCertificate);

        // A null fingerprint means the certificate could not be hashed, so the attempt is dropped
        // before any dialog appears.
        if (certificateSHA == null) {
            Toast.makeText(getApplicationContext(), "Issue getting SHA of received certificate!", Toast.LENGTH_LONG).show();
            cleanupAndFinish(keyMaterial);
            return;
        }

        // The dismiss handler needs compIndex to save the certificate; without it this shows a
        // toast and then throws AssertionError.
        if (!commArgs.containsKey("compIndex")) {
            Toast.makeText(getApplicationContext(), "No computer index was included!", Toast.LENGTH_LONG).show();
            throw new AssertionError("compIndex field from commArgs is missing or null!");
        }

        SpannableStringBuilder dialogMessage = new SpannableStringBuilder(getResources().getString(R.string.cert_mitm_info) + " " + certificateSHA);
        // Characters 171 to 210 of the combined text are absolute offsets, so editing the
        // cert_mitm_info string changes which characters end up bold.
        dialogMessage.setSpan(new StyleSpan(Typeface.BOLD), 171, 210, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A one-element array lets the anonymous listeners share the choice, and only the Continue
        // button sets it.
        final boolean[] userPressedContinue = new boolean[1];
        final int compIndex = (int) commArgs.get("compIndex");
        final UnlockWidgetActivity activity = this;

        createThemedDialogBuilder().setTitle("Check certificate match").setMessage(dialogMessage).setPositiveButton("Continue",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userPressedContinue[0] = true;
                    }
                }).setNegativeButton("Cancel", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dismiss listener runs however the dialog closes, whether by
                        // Continue, Cancel, back or an outside touch, so this flag alone decides
                        // the outcome.
                        if (userPressedContinue[0]) {
                            // After storing the certificate, the computer is reloaded into comp so
                            // the send task gets the record as saved rather than the copy from
                            // onCreate.
                            ComputerPrefs.setCertificateIfMissing(getApplicationContext(), compIndex, originalCertificate);
                            commArgs.put("comp", ComputerPrefs.loadComputer(getApplicationContext(), compIndex));
                            startOperation(keyMaterial, commArgs);
                        } else {
                            Toast.makeText(activity, "Operation cancelled.", Toast.LENGTH_LONG).show();
                            cleanupAndFinish(keyMaterial);
                        }
                    }
                }).show();
    }

    /**
     * Does nothing; this activity takes the key from the fingerprint dialog in onAuthComplete
     * instead.
     */
    @Override
    public void onAuthenticated(KeyMaterial keyMaterial) {

    }

    @Override
    public void onReset() {
        // On Android 12 and newer a Bluetooth computer needs the runtime permissions first; when
        // checkBluetoothPermission returns false this stops, and the 2988 result handler calls
        // onReset again once both are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && selectedComputer.getConnectionMethod().equals("Bluetooth")) {
            if (!checkBluetoothPermission(null)) {
                return;
            }
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Showing a fragment after state is saved or after the manager is destroyed throws
        // IllegalStateException, so in those cases no dialog appears.
        if (!fragmentManager.isStateSaved() && !fragmentManager.isDestroyed()) {
            Bundle args = new Bundle();
            args.putString("comp_name", computerName);
            args.putString("acc_name", accountName);
            UnlockFingerprintDialog newFragment = new UnlockFingerprintDialog();
            newFragment.setArguments(args);
            // The tag must match the lookup in onAuthComplete, or the authenticated key is never
            // found.
            newFragment.show(fragmentManager, "Unlock Fragment");
        }
    }

    @Override
    public void onEncryptionChanged(Boolean check) {
        finishAndRemoveTask();
    }

    @Override
    public void onAuthComplete(Exception e, FingerprintAuthenticator.AuthMode authMode) {
        // If the dialog is gone, holds no key, or checkRequirement rejects the connection method,
        // no unlock starts from here; the Bluetooth-enable result can still start one later with
        // pendingKey.
        BaseFingerprintFragment unlockDialog = (UnlockFingerprintDialog) getSupportFragmentManager().findFragmentByTag("Unlock Fragment");

        if (unlockDialog != null) {
            unlockDialog.onAuthResult(e, authMode);
            KeyMaterial keyMaterial = unlockDialog.authData;

            if (keyMaterial != null) {
                if (checkRequirement(selectedComputer.getConnectionMethod(), keyMaterial)) {
                    runUnlock(keyMaterial);
                }
            }
        }
    }

    @Override
    public void onCancelled() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the Bluetooth enable request
        if (requestCode == 2987) {
            // Once Bluetooth is on, the unlock continues with pendingKey; on cancel that key is
            // cleared before the activity ends.
            if (resultCode == RESULT_OK) {
                runUnlock(pendingKey);
            }
            else if (resultCode == RESULT_CANCELED) {
                clearPendingKey();
                Toast.makeText(this, "Please enable Bluetooth", Toast.LENGTH_LONG).show();
                finishAndRemoveTask();
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Below Android 15 the translucent status flag is cleared so that the transparent status
        // bar colour can take effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        widgetId = intent.getIntExtra("widgetId", -1);

        // With no widget the key becomes widget_unlock_-1_theme, so the default error applies.
        themeName = sharedPrefs.getString("widget_unlock_" + widgetId + "_theme", "error");

        // setTheme only takes effect when it runs before super.onCreate; dark and black both use
        // the dark activity theme.
        if (widgetId != -1) {
            if (themeName.equals("light")) {
                setTheme(R.style.Theme_UnlockWidget_Light);
            } else if (themeName.equals("dark")) {
                setTheme(R.style.Theme_UnlockWidget_Dark);
            } else if (themeName.equals("black")) {
                setTheme(R.style.Theme_UnlockWidget_Dark);
            } else {
                setTheme(R.style.Theme_UnlockWidget_Light);
            }
        }

        // Shortcut launches ignore any widget theme and use the app-wide preference as resolved by
        // ThemeUtils.
        if (UnlockShortcuts.unlockAction.equals(intent.getAction())) {
            themeName = sharedPrefs.getString("appThemePreference", "light");
            themeName = ThemeUtils.resolveTheme(getApplicationContext(), themeName);

            if (themeName.equals("light")) {
                setTheme(R.style.Theme_UnlockWidget_Light);
            } else if (themeName.equals("dark")) {
                setTheme(R.style.Theme_UnlockWidget_Dark);
            } else if (themeName.equals("black")) {
                setTheme(R.style.Theme_UnlockWidget_Dark);
            } else {
                setTheme(R.style.Theme_UnlockWidget_Light);
            }
        }

        super.onCreate(savedInstanceState);
        // The receiver is registered before every early finish because onDestroy always
        // unregisters it.
        NotificationHelper.registerStopReceiver(this, stopReceiver);

        // Only one unlock may run at a time, so a launch while CommandHandler is busy leaves at
        // once.
        if (CommandHandler.isBusy()) {
            Toast.makeText(this, "Unlock already in progress", Toast.LENGTH_SHORT).show();
            finishAndRemoveTask();
            return;
        }

        int compIndex;
        int accIndex;

        if (UnlockShortcuts.unlockAction.equals(intent.getAction())) {
            if (intent.hasExtra("unlock_shortcut_index")) {
                int shortcutIndex = intent.getIntExtra("unlock_shortcut_index", -1);
                Pair<Integer, Integer> computerPair = ComputerPrefs.getShortcut(this, shortcutIndex);

                // A -1 in the index or in either half of the stored pair means the shortcut names
                // an account that no longer exists.
                if (shortcutIndex != -1 && computerPair.first != -1 && computerPair.second != -1) {
                    compIndex = computerPair.first;
                    accIndex = computerPair.second;

                    // Shortcut helpers are only called on API 25 (N_MR1) and newer, the level that
                    // introduced app shortcuts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        UnlockShortcuts.removeShortcut(this, shortcutIndex);
                    }
                }
                else {
                    Toast.makeText(this, "Account does no longer exist in the app", Toast.LENGTH_LONG).show();
                    finishAndRemoveTask();
                    return;
                }
            }
            else {
                compIndex = sharedPrefs.getInt("default_comp", -1);
                accIndex = sharedPrefs.getInt("default_acc", -1);

                if (compIndex == -1 || accIndex == -1) {
                    Toast.makeText(this, "No default account set", Toast.LENGTH_LONG).show();
                    finishAndRemoveTask();
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    UnlockShortcuts.removeDefaultShortcut(this);
                }
            }
        }
        else {
            if (widgetId == -1) {
                Toast.makeText(this, "Unknown error!", Toast.LENGTH_LONG).show();
                finishAndRemoveTask();
                return;
            }

            // These keys match the ones WidgetConfigActivity.saveWidgetPrefs writes; a missing
            // computer or account index ends the activity without a message.
            compIndex = sharedPrefs.getInt("widget_unlock_" + widgetId + "_comp", -1);

            if (compIndex == -1) {
                finishAndRemoveTask();
                return;
            }

            accIndex = sharedPrefs.getInt("widget_unlock_" + widgetId + "_acc", -1);

            if (accIndex == -1) {
                finishAndRemoveTask();
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                UnlockShortcuts.removeAccountShortcuts(this, compIndex, accIndex);
            }
        }

        selectedComputer = ComputerPrefs.loadComputer(this, compIndex);
        computerIndex = compIndex;

        // For example, index 3 on a computer with two accounts gives the name error instead of an
        // out-of-bounds exception.
        if (accIndex >= 0 && accIndex < selectedComputer.getAccounts().length) {
            accountName = selectedComputer.getAccounts()[accIndex];
        } else {
            accountName = "error";
        }

        computerName = selectedComputer.getDisplayName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // When requestNotificationPermission returns true this waits, and the 3001 result
            // handler calls onReset whatever the user answers.
            if (requestNotificationPermission()) {
                return;
            }
        }

        onReset();
    }

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes the activity when the unlock notification's stop action is broadcast.
            if (intent.getAction().equals("com.example.sampledev.Action.UNLOCK_NOTIFICATION_STOP")) {
                finishAndRemoveTask();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("UnlockWidgetActivity", "onDestroy");
        FirebaseCrashlytics.getInstance().log("UnlockWidgetActivity onDestroy");
        unregisterReceiver(stopReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Bluetooth permissions on Android 12+
        if (requestCode == 2988) {
            // The answers must come in the order connect then scan, with both granted; any other
            // result, including an empty one, ends the activity with a prompt.
            if (permissions.length >= 2 && permissions[0].equals(Manifest.permission.BLUETOOTH_CONNECT)
                    && permissions[1].equals(Manifest.permission.BLUETOOTH_SCAN)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Log.v("onRequestPermissionsResult", "S BT Permissions granted!");
                onReset();
            }
            else {
                Toast.makeText(this, "Please allow Nearby devices permission!", Toast.LENGTH_LONG).show();
                finishAndRemoveTask();
            }
        }

        // Notification permission on Android 13+
        if (requestCode == 3001) {
            // A denial only warns and is counted through incrementNotificationDenials, and the
            // unlock goes on through onReset in every case, even with an empty result.
            if (permissions.length >= 1) {
                if (permissions[0].equals(Manifest.permission.POST_NOTIFICATIONS) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("onRequestPermissionsResult", "T Notification Permission granted!");
                }
                else {
                    Log.v("onRequestPermissionsResult", "T Notification Permission denied!");
                    Toast.makeText(this, "Please allow the notifications for unlock progress in the background!", Toast.LENGTH_LONG).show();
                    incrementNotificationDenials();
                }
            }
            onReset();
        }
    }

    @Override
    public void onError() {
        finishAndRemoveTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("UnlockWidgetActivity", "onResume");
        FirebaseCrashlytics.getInstance().log("UnlockWidgetActivity onResume");
        // Returning while an unlock runs sends the task back again instead of showing a second
        // fingerprint dialog.
        if (CommandHandler.isBusy()) {
            Toast.makeText(this, "Unlock already in progress", Toast.LENGTH_SHORT).show();
            moveTaskToBack(true);
        }
    }

    @Override
    public void onAccountsLoaded(HashMap result, KeyMaterial keyMaterial) {
        // The code starts at -1, so a result without errorCode counts as a failure; only codes
        // that ErrorCodes.isAllowedCode accepts are shown to the user.
        int code = -1;
        HashMap<String, Object> commArgs = new HashMap<>();
        boolean bNewVersion;

        if (result.containsKey("errorCode")) {
            code = (int) result.get("errorCode");
        }

        if (code != 0) {
            if (ErrorCodes.isAllowedCode(code)) {
                Toast.makeText(getApplicationContext(), "Connection failed with error code: "
                        + String.valueOf(code), Toast.LENGTH_LONG).show();
            }
            finishAndRemoveTask();
            return;
        }

        // A result without bNewVersion is treated as coming from a new-version computer.
        if (result.containsKey("bNewVersion")) {
            bNewVersion = (Boolean) result.get("bNewVersion");
        }
        else {
            bNewVersion = true;
        }

        commArgs.put("bNewVersion", bNewVersion);
        commArgs.put("command", '6');
        commArgs.put("account", accountName);
        commArgs.put("compIndex", computerIndex);
        commArgs.put("comp", selectedComputer);

        // Older computers skip the certificate check but need a non-negative sessionID; a missing
        // or negative ID cleans up and ends the attempt.
        if (!bNewVersion) {
            if (result.containsKey("sessionID")) {
                if ((Integer) result.get("sessionID") >= 0) {
                    Toast.makeText(this, "This computer runs an older version of the module! A new update is available!",
                            Toast.LENGTH_LONG).show();
                    startOperation(keyMaterial, commArgs);
                    return;
                } else {
                    Toast.makeText(this, "Invalid session ID received!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "No session ID received!", Toast.LENGTH_LONG).show();
            }
            cleanupAndFinish(keyMaterial);
            return;
        }

        // Only Wi-Fi Scan and Direct IP go through certificate checking, and every other
        // connection method starts the operation directly.
        if (!selectedComputer.getConnectionMethod().equals("Wi-Fi Scan") && !selectedComputer.getConnectionMethod().equals("Direct IP")) {
            startOperation(keyMaterial, commArgs);
            return;
        }

        // A computer with no_certificate stored needs the received certificate confirmed, and that
        // prompt is only offered below Android 10 (Q); on newer versions the user is told to start
        // from the app and the attempt is cleaned up.
        if ("no_certificate".equals(selectedComputer.getCertificate())) {
            if (result.containsKey("certificate")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    relaunchActivity();
                    checkCertificateAndConfirm((String) result.get("certificate"), keyMaterial, commArgs);
                    return;
                } else {
                    Toast.makeText(this, "Confirmation required! Please open RFU app and initiate the unlock again", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "Error: No computer certificate received!", Toast.LENGTH_LONG).show();
            }
            cleanupAndFinish(keyMaterial);
            return;
        } else {
            startOperation(keyMaterial, commArgs);
        }
    }
}
