/*
 * Base activity for authentication screens that checks Bluetooth and notification permissions and
 * builds fingerprint prompt text. When a check can pass only after the user acts, such as granting
 * Bluetooth permission or turning on the adapter, it stores a copy of the key in pendingKey,
 * starts the request and returns false. Subclasses use pendingKey when the result comes back, and
 * clearPendingKey wipes it. Notification permission requests stop after two recorded denials,
 * which are counted in default shared preferences.
 */
package app.auth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.example.mircius.fingerprintauth.AuthCallback;

public abstract class BaseAuthActivity extends AppCompatActivity implements AuthCallback {
    /**
     * Holds its own KeyMaterial copy, made by setPendingKey, so it stays valid after the caller's
     * key is gone; clearPendingKey wipes it.
     */
    protected KeyMaterial pendingKey = null;

    /**
     * @return true if the permission has been granted
     */
    protected boolean checkBluetoothPermission(KeyMaterial key) {
        if (!BluetoothPermissionHelper.hasBluetoothPermission(this)) {
            setPendingKey(key);
            BluetoothPermissionHelper.requestBluetoothPermissions(this);
            return false;
        }
        return true;
    }

    /**
     * Only the exact string "Bluetooth" is checked, so any other method, such as "Wifi", returns
     * true, and connectionMethod must not be null. With no adapter it returns false without saving
     * the key. With a disabled adapter it saves the key and asks the user to enable Bluetooth, and
     * the result arrives under request code 2987.
     */
    protected boolean checkRequirement(final String connectionMethod, KeyMaterial key) {
        if (connectionMethod.equals("Bluetooth")) {
            BluetoothAdapter b = BluetoothAdapter.getDefaultAdapter();
            if (b == null)
                return false;

            if (!b.isEnabled()) {
                setPendingKey(key);
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 2987);
                return false;
            }
        }
        return true;
    }

    protected boolean shouldRequestNotificationPermission() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // True when the count is 0 or 1 and the permission is missing; after the second
        // incrementNotificationDenials it stays false even if the permission is still missing.
        return (sp.getInt("notificationsPermissionDeniedTimes", 0) < 2) && (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED);
    }

    protected void incrementNotificationDenials() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        // Adds one to the stored count, starting from 0 when it is absent; apply saves it
        // asynchronously.
        editor.putInt("notificationsPermissionDeniedTimes", sharedPref.getInt("notificationsPermissionDeniedTimes", 0) + 1);
        editor.apply();
    }

    /**
     * Repeats the test in shouldRequestNotificationPermission and, when it passes, starts the
     * request with code 3001. A true result means a request was started, not that permission was
     * granted.
     */
    protected boolean requestNotificationPermission() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if ((sp.getInt("notificationsPermissionDeniedTimes", 0) < 2) && (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3001);
            return true;
        }
        return false;
    }

    protected void setPendingKey(KeyMaterial key) {
        if (key == null) {
            pendingKey = null;
            return;
        }
        // Builds a new KeyMaterial from a clone of the secret, so the pending copy does not share
        // the caller's secret.
        pendingKey = new KeyMaterial(key.getSecret().clone());
    }

    protected void clearPendingKey() {
        if (pendingKey != null) {
            pendingKey.wipe();
        }
        pendingKey = null;
    }

    /**
     * Maps an operation character to prompt text; add, edit and remove join the names as they are,
     * so a null name shows as "null".
     */
    public String describeOperation(char operation, String computerName, String accountName) {
        // Unlock without both computer and account uses the generic text; any other character
        // gives "Unknown operation!".
        switch (operation) {
            case '3': // add
                return "Scan your fingerprint to add "+accountName+" to "+computerName;
            case '4': // edit
                return "Scan your fingerprint to edit "+accountName+" from "+computerName;
            case '5': // remove
                return "Scan your fingerprint to remove "+accountName+" from "+computerName;
            case '6': // unlock
                if (computerName != null && accountName != null) {
                    return "Scan your fingerprint to unlock " + accountName + " from " + computerName;
                }
                return "Scan your fingerprint to initiate the unlock";
            case '7': // remove computer
                return "Scan your fingerprint to remove computer "+computerName;
            default:
                break;
        }
        return "Unknown operation!";
    }
}
