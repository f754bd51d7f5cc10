/*
 * Static helpers that check and request the Android 12+ Bluetooth runtime permissions and search
 * the adapter's bonded (paired) devices. Both search methods check permissions only on API level S
 * and above, where the connect and scan permissions exist. When permission is missing or there is
 * no adapter, they return an empty list or null instead of throwing. findComputers filters the
 * paired set by major device class, while findDeviceByAddress matches one exact address. Both
 * request overloads ask for the same two permissions under request code 2988, so a single result
 * handler can recognize either.
 */
package app.auth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;

public abstract class BluetoothPermissionHelper {

    /**
     * Returns true only when both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are granted. A null
     * activity is logged and treated as not granted.
     */
    public static boolean hasBluetoothPermission(Activity activity) {
        if (activity == null) {
            Log.e("BT Permission", "Null activity parameter! Cannot check permissions!");
            return false;
        }

        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            Log.i("BT Permission", "BT S Permissions not allowed!");
            return false;
        }

        return true;
    }

    /**
     * True only when an adapter exists and is switched off. A device with no Bluetooth hardware
     * yields false, so this cannot tell missing hardware apart from an enabled adapter.
     */
    public static boolean isBluetoothDisabled() {
        return BluetoothAdapter.getDefaultAdapter() != null &&
                !BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Uses the adapter passed in rather than the default one. Always returns a new list, which is
     * empty when permission is missing, the adapter is null or nothing is paired.
     */
    public static ArrayList<BluetoothDevice> findComputers(Activity activity, BluetoothAdapter bluetoothAdapter) {
        ArrayList<BluetoothDevice> computers = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !BluetoothPermissionHelper.hasBluetoothPermission(activity)) {
            return computers;
        }

        if (bluetoothAdapter == null) { // device does not support bluetooth
            return computers;
        }

        Set<BluetoothDevice> btDevices = bluetoothAdapter.getBondedDevices();
        Log.i("BT:", String.format("found %d bluetooth devices", (btDevices != null) ? btDevices.size() : 0));

        if (btDevices != null && btDevices.size() > 0) {
            for (BluetoothDevice btDevice : btDevices) {
                Log.i("BT:", String.format("bluetooth device [%s]  type: %s address: %s", btDevice.getName(),
                        btDevice.getType(), btDevice.getAddress()));

                // Paired devices that report no class are skipped, so they never appear as
                // computers.
                BluetoothClass btClass = btDevice.getBluetoothClass();
                if (btClass == null) {
                    continue;
                }

                if (btClass.getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER) {
                    computers.add(btDevice);
                }
            }
        }

        return computers;
    }

    /**
     * Looks up the default adapter itself. Returns null on missing permission, no adapter, or no
     * paired device with that address. The comparison is exact string equality, so the address
     * must match getAddress's text exactly, including letter case.
     */
    public static BluetoothDevice findDeviceByAddress(Activity activity, String deviceAddress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !BluetoothPermissionHelper.hasBluetoothPermission(activity)) {
            return null;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) { // device does not support bluetooth
            return null;
        }

        Set<BluetoothDevice> btDevices = bluetoothAdapter.getBondedDevices();
        Log.i("BT:", String.format("found %d bluetooth devices", (btDevices != null) ? btDevices.size() : 0));

        if (btDevices != null && btDevices.size() > 0) {
            for (BluetoothDevice btDevice : btDevices) {
                Log.i("BT:", String.format("bluetooth device [%s]  type: %s address: %s", btDevice.getName(),
                        btDevice.getType(), btDevice.getAddress()));

                if (btDevice.getAddress().equals(deviceAddress)) {
                    return btDevice;
                }
            }
        }

        return null;
    }

    /**
     * The grant is asynchronous: the outcome is delivered later to the activity's
     * onRequestPermissionsResult under code 2988.
     */
    public static void requestBluetoothPermissions(Activity activity) {
        String[] PERMISSIONS_BT_S = {
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN,
        };

        int REQUEST_BT_DISCOVERY = 2988;
        androidx.core.app.ActivityCompat.requestPermissions(activity, PERMISSIONS_BT_S, REQUEST_BT_DISCOVERY);
    }

    /**
     * Makes the same request through the fragment, so the outcome reaches the fragment's own
     * onRequestPermissionsResult rather than the activity's.
     */
    public static void requestBluetoothPermissions(androidx.fragment.app.DialogFragment fragment) {
        String[] PERMISSIONS_BT_S = {
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN,
        };

        int REQUEST_BT_DISCOVERY = 2988;
        fragment.requestPermissions(PERMISSIONS_BT_S, REQUEST_BT_DISCOVERY);
    }

}
