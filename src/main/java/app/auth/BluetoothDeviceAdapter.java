/*
 * Shows each Bluetooth device in a list view by its name, one row per device. The paired-device
 * row layout is inflated only when no recycled view is supplied.
 */
package app.auth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.mircius.fingerprintauth.R;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceAdapter extends ArrayAdapter {

    /**
     * The same list is handed to the superclass, so adapter positions index it directly. Every
     * element must be a BluetoothDevice, or the cast in getView throws.
     */
    private List devices;
    private Context context;

    public BluetoothDeviceAdapter(Context context, ArrayList objects)
    {
        super(context,0, objects);
        this.context = context;
        this.devices = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        if (listItem == null)
            listItem = LayoutInflater.from(context).
                    inflate(R.layout.bt_paired_devices_list, parent,false);
        BluetoothDevice currentDevice= (BluetoothDevice) devices.get(position);

        TextView name = listItem.findViewById(R.id.textView_bt_paired_device_name);
        name.setText(currentDevice.getName());
        return listItem;
    }
}
