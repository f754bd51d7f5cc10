/*
 * Builds the dialog for picking a paired computer to link over Bluetooth. onCreateDialog chooses
 * the buttons from the adapter state and the found computers. An on-show listener then fills the
 * list and message once the views exist, and replaces the positive button's click handling. A
 * click with nothing checked only recolors the message and keeps the dialog open. A click with a
 * selection hands the device to the hosting ScanActivity and dismisses.
 */
package app.auth;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.example.mircius.fingerprintauth.BTPairedDevicesListView;
import com.example.mircius.fingerprintauth.R;
import com.example.mircius.fingerprintauth.ScanActivity;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public class ComputerSelectionDialog extends DialogFragment {

    /**
     * Kept as a field because the on-show listener and the button handler look views up in it
     * after onCreateDialog has returned.
     */
    View dialogView = null;
    boolean connectPending = false;
    /**
     * Filled only when Bluetooth is on at creation; checked list positions index straight into it.
     */
    ArrayList pairedDevices;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.bt_paired_devices_dialog, null);


        builder.setView(dialogView);
        builder.setTitle("Add a computer by Bluetooth");

        // Connect and Cancel appear only when Bluetooth is on and at least one computer was found;
        // otherwise a single OK button just closes the dialog.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            pairedDevices = BluetoothPermissionHelper.findComputers(getActivity(), BluetoothAdapter.getDefaultAdapter());
            if(!pairedDevices.isEmpty()) {
                // Registered without a listener because onShow replaces the button's click
                // handler, which also removes the automatic dismiss, so the dialog closes only
                // through dismiss().
                builder.setPositiveButton("Connect", null);
                builder.setNegativeButton("Cancel", null);
            }
            else
                builder.setNegativeButton("OK", null);
        }
        else
            builder.setNegativeButton("OK", null);


        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BTPairedDevicesListView btPairedList = dialogView.findViewById(R.id.PairedBTListView);
                TextView messageView = dialogView.findViewById(R.id.textView3);
                // Bluetooth is checked again at show time, and the method returns before the list
                // and the button are touched when it is off.
                if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
                    messageView.setText("Please enable Bluetooth first!");
                    btPairedList.setVisibility(View.GONE);
                    return;
                }
                else {
                    btPairedList.setAdapter(new BluetoothDeviceAdapter(getContext(), pairedDevices));
                    if (pairedDevices.isEmpty())
                        messageView.setText("No paired computers to select from. Be sure to pair with the PC that you want to unlock first from the Bluetooth settings.");
                    else
                        messageView.setText("From the list below, select the computer that you want to link to:");
                }

                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The checked position is used as an index into pairedDevices, which
                        // matches because the adapter wraps that same list.
                        if (btPairedList.getCheckedItemCount() == 0) {
                            /* Display an error if the user hasn't selected a computer */
                            TextView messageView = dialogView.findViewById(R.id.textView3);
                            // Recoloring the prompt is the only feedback for an empty selection;
                            // the dialog stays up for another try.
                            messageView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrompt));
                        } else {
                            /*Connect to BT device*/
                            ((ScanActivity)getActivity()).connectBluetoothDevice((BluetoothDevice) pairedDevices.get(btPairedList.getCheckedItemPosition()));
                            // Dismissed only after the device is handed off; the hosting activity
                            // must be a ScanActivity, or the cast throws.
                            dismiss();
                        }
                    }
                });
            }

        });

        return dialog;
    }




}
