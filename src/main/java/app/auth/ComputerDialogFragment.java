/*
 * Shows a dialog that adds a new computer or edits an existing one, and saves its settings to the
 * default SharedPreferences under keys of the form computer_<index>_<field>. The fragment
 * arguments supply the current values, and the presence of comp_nr selects edit mode. Each choice
 * in the connection spinner goes through applyMethodSelection, which shows or hides the Bluetooth,
 * IP and Wake-on-LAN sections. The Bluetooth section may first request permissions or ask for
 * Bluetooth to be turned on, and the matching result callbacks run the selection again. The Save
 * button validates the fields and writes only when every check passes; otherwise the dialog stays
 * open.
 */
package app.auth;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.example.mircius.fingerprintauth.AccountsActivity;
import com.example.mircius.fingerprintauth.BTPairedDevicesListView;
import com.example.mircius.fingerprintauth.ComputerPrefs;
import com.example.mircius.fingerprintauth.ProActivity;
import com.example.mircius.fingerprintauth.R;
import com.example.mircius.fingerprintauth.ScanActivity;

import java.util.ArrayList;

public class ComputerDialogFragment extends DialogFragment {

    /**
     * Inflated in onCreateDialog and read later by the listeners, the save handler and both result
     * callbacks, so those must not run before the dialog is created.
     */
    View dialogView = null;
    /**
     * Raw list filled by BluetoothPermissionHelper.findComputers. Its indexes must match the rows
     * of the Bluetooth list view, because the save handler looks up the selected device by the
     * checked row position.
     */
    ArrayList devices;
    /**
     * Set in onCreateDialog from the default adapter. A null value means the device has no
     * Bluetooth, and the spinner is then given the LAN-only method list.
     */
    BluetoothAdapter adapter = null;
    /**
     * Its selected item is the current connection method read by the checkbox listeners, the
     * result callbacks and the save handler.
     */
    Spinner connectionSpinner = null;

    private boolean isEditMode() {
        // getArguments() must be non-null. The dialog is in edit mode exactly when a computer
        // index was passed as comp_nr; otherwise a new computer is being added.
        return getArguments().containsKey("comp_nr");
    }

    /**
     * Checks run in a fixed order: permission on Android 12+, then whether Bluetooth is enabled,
     * then the device list. Each early return leaves the list hidden until
     * onRequestPermissionsResult or onActivityResult calls applyMethodSelection again.
     */
    private void setBluetoothSectionVisible(View dialogView, boolean visible) {
        BTPairedDevicesListView listView = dialogView.findViewById(R.id.listView);

        TextView linked = dialogView.findViewById(R.id.lm_bt_linked_computer);

        TextView status = dialogView.findViewById(R.id.status);
        if(visible) {
            status.setVisibility(View.VISIBLE);

            // The comp_bt_mac argument is required here; the value no_bt_mac marks a computer that
            // has no Bluetooth link yet.
            if(!getArguments().getString("comp_bt_mac").equals("no_bt_mac"))
                linked.setText("Linked to: " + getArguments().getString("comp_bt_name"));
            else
                linked.setText("Not linked to a computer.");

            linked.setVisibility(View.VISIBLE);



            // On Android 12 and later the permission check runs unless a new computer arrives with
            // Bluetooth already chosen, since that case never lists paired devices. The condition
            // reduces to isEditMode() or a preset method other than Bluetooth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (isEditMode() || (!isEditMode() && !getArguments().getString("comp_connection_method").equals("Bluetooth")))) {
                boolean hasBtPermissions = BluetoothPermissionHelper.hasBluetoothPermission(getActivity());
                if (!hasBtPermissions) {
                    status.setText("To use Bluetooth, please allow the Nearby devices permission. This is only used for listing paired Bluetooth devices.");
                    listView.setVisibility(View.GONE);
                    // The grant is handled in onRequestPermissionsResult, which rebuilds this
                    // section only when request code 2988 returns both Bluetooth permissions
                    // granted.
                    BluetoothPermissionHelper.requestBluetoothPermissions(this);
                    return;
                }
            }

            // Uses the default adapter directly rather than the adapter field.
            if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
                status.setText("Please enable Bluetooth to assign a new computer!");
                // The answer comes back to onActivityResult with request code 2987, which
                // re-applies the selection only on RESULT_OK.
                startActivityForResult( new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2987);
                listView.setVisibility(View.GONE);
                return;
            }

            if(isEditMode()) {
                // The list adapter wraps the same devices list, so a checked row position indexes
                // straight into devices when saving.
                devices = BluetoothPermissionHelper.findComputers(getActivity(), adapter);
                listView.setAdapter(new BluetoothDeviceAdapter(getContext(), devices));
                if(devices.isEmpty()) {
                    status.setText("No paired computers to select from. Be sure to pair with the PC that you want to unlock first from the Bluetooth settings.");
                }else{
                    status.setText("From the list below, select the computer that you want to link to:");
                }
                listView.setVisibility(View.VISIBLE);

            }else{
                // A new computer whose method is already Bluetooth keeps its preset link. The list
                // is hidden, and the spinner is disabled and dimmed so the method cannot be
                // changed.
                if(getArguments().getString("comp_connection_method").equals("Bluetooth"))
                {
                    status.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);

                    Spinner spinner = dialogView.findViewById(R.id.bt_connection_method);
                    spinner.setEnabled(false);
                    spinner.setAlpha(.5f);
                }else{
                    devices = BluetoothPermissionHelper.findComputers(getActivity(), adapter);
                    listView.setAdapter(new BluetoothDeviceAdapter(getContext(), devices));
                    if(devices.isEmpty()) {
                        status.setText("No paired computers to select from. Be sure to pair with the PC that you want to unlock first from the Bluetooth settings.");
                    }else{
                        status.setText("From the list below, select the computer that you want to link to:");
                    }
                    listView.setVisibility(View.VISIBLE);
                }
            }

        }else{
            // The list is removed from the layout, while the linked and status labels only become
            // invisible and keep their space.
            listView.setVisibility(View.GONE);
            linked.setVisibility(View.INVISIBLE);
            status.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows or hides the IP field together with its label.
     */
    private void setIpSectionVisible(View dialogView, boolean visible)
    {
        EditText ip = dialogView.findViewById(R.id.ip);
        TextView ipLabel = dialogView.findViewById(R.id.textView2);

        if(visible)
        {
            ip.setVisibility(View.VISIBLE);
            ipLabel.setVisibility(View.VISIBLE);
        }else{
            ip.setVisibility(View.GONE);
            ipLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Decides whether the WoL checkbox and the pro button appear, and for non-pro users forces WoL
     * off and locks it. The initialWolCheckboxValue parameter is not read.
     */
    private void updateWolOptions(View dialogView, String method, boolean initialWolCheckboxValue, boolean accessToWolSettings)
    {
        CheckBox wolCheckBox = dialogView.findViewById(R.id.wol_perform);
        Button proButton = dialogView.findViewById(R.id.fl_pro_button);

        // The state is captured before any change so the check below can tell whether the change
        // listener will run.
        boolean currentCheckBoxValue = wolCheckBox.isChecked();

        if(accessToWolSettings)
        {
            wolCheckBox.setVisibility(View.VISIBLE);

            if(isEditMode())
            {
                // In edit mode the host activity must be an AccountsActivity, or this cast throws
                // ClassCastException.
                AccountsActivity act = (AccountsActivity) getActivity();
                if(act.isProUser())
                {
                    // Pro users in edit mode see the stored comp_wol flag restored each time the
                    // method changes.
                    wolCheckBox.setChecked(getArguments().getBoolean("comp_wol"));
                    proButton.setVisibility(View.GONE);
                }else{
                    wolCheckBox.setChecked(false);
                    wolCheckBox.setEnabled(false);
                    proButton.setVisibility(View.VISIBLE);
                }
            }else{
                // In add mode the host must be a ScanActivity. Pro users keep whatever checkbox
                // state they already have.
                ScanActivity act = (ScanActivity) getActivity();
                if(act.isProVersion())
                {
                    proButton.setVisibility(View.GONE);
                }else{
                    wolCheckBox.setChecked(false);
                    wolCheckBox.setEnabled(false);
                    proButton.setVisibility(View.VISIBLE);
                }
            }
            if(currentCheckBoxValue == wolCheckBox.isChecked()){
                // The change listener only fires when the checked state changed
                setWolFieldsVisible(dialogView, method, wolCheckBox.isChecked());
            }

        }else{
            // With Bluetooth the WoL fields, the checkbox and the pro button are all hidden.
            setWolFieldsVisible(dialogView, method, false);
            wolCheckBox.setVisibility(View.GONE);
            proButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the WoL info line, which is shown only for Direct IP with WoL on. With send-to-IP
     * checked, the target is the stored comp_ip, or a note if none is stored. With it unchecked,
     * the broadcast address is used when NetworkUtils returns one. Otherwise, on mobile data, the
     * stored IP or a no-IP note is shown, and on other networks a generic message.
     */
    private void updateWolInfo(boolean wolEnabled, String method)
    {
        CheckBox sendToIpCheckBox = dialogView.findViewById(R.id.wol_send_to_ip);
        TextView infoText = dialogView.findViewById(R.id.wol_info);
        if(wolEnabled && method.equals("Direct IP")){
            if(sendToIpCheckBox.isChecked()){
                // The value no_ip marks a computer without a stored address, so it counts the same
                // as a missing key.
                if(getArguments().containsKey("comp_ip") && !getArguments().getString("comp_ip").equals("no_ip"))
                    infoText.setText("Sending WoL to: " + getArguments().getString("comp_ip"));
                else
                    infoText.setText("Will send WoL to specified IP on both WiFi/Data");
            }else{
                String broadcast = NetworkUtils.getBroadcastAddress(getActivity());
                if(broadcast != null)
                {
                    infoText.setText("Sending WoL to: " + broadcast);
                }
                else{
                    if(NetworkUtils.isMobileDataConnected(getContext()))
                    {
                        if(getArguments().containsKey("comp_ip") && !getArguments().getString("comp_ip").equals("no_ip"))
                            infoText.setText("Sending WoL to: " + getArguments().getString("comp_ip"));
                        else
                            infoText.setText("Sending WoL to: No IP specified yet.");
                    }else{
                        infoText.setText("Will send WoL depending on active network.");
                    }
                }

            }
            infoText.setVisibility(View.VISIBLE);
        }else{
            infoText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the MAC and port inputs and their labels. The send-to-IP checkbox appears
     * only for Direct IP, and the info line is refreshed at the end.
     */
    private void setWolFieldsVisible(View dialogView, String method, boolean visible)
    {
        EditText mac = dialogView.findViewById(R.id.wol_mac_address);
        EditText port = dialogView.findViewById(R.id.wol_port);
        TextView macLabel = dialogView.findViewById(R.id.textViewST);
        TextView portLabel = dialogView.findViewById(R.id.fl_wol_port);
        CheckBox sendToIpCheckBox = dialogView.findViewById(R.id.wol_send_to_ip);



        if(visible)
        {
            macLabel.setVisibility(View.VISIBLE);
            portLabel.setVisibility(View.VISIBLE);
            mac.setVisibility(View.VISIBLE);
            port.setVisibility(View.VISIBLE);
            if(method.equals("Direct IP"))
            {
                sendToIpCheckBox.setVisibility(View.VISIBLE);
                // Each time the fields are shown, the checkbox is reset to the comp_wol_send_to_ip
                // argument, or to false when that key is absent. Any earlier toggle in this dialog
                // is discarded.
                if(getArguments().containsKey("comp_wol_send_to_ip"))
                    sendToIpCheckBox.setChecked(getArguments().getBoolean("comp_wol_send_to_ip"));
                else
                    sendToIpCheckBox.setChecked(false);
            }
            else
                sendToIpCheckBox.setVisibility(View.GONE);
        }else {
            macLabel.setVisibility(View.GONE);
            portLabel.setVisibility(View.GONE);
            mac.setVisibility(View.GONE);
            port.setVisibility(View.GONE);
            sendToIpCheckBox.setVisibility(View.GONE);
        }

        // This runs after every visibility change so the info line matches the fields shown.
        updateWolInfo(visible, method);
    }

    /**
     * Shown after a new computer is saved. The host must be a ScanActivity, whose themed builder
     * and openAccounts are used.
     */
    private void showHelpDialog() {
        final ScanActivity scanActivity = (ScanActivity) getActivity();

        SpannableStringBuilder text = new SpannableStringBuilder(
                "Now that you added a computer, go to the accounts menu to add an account that you want to unlock.");
        StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
        text.setSpan(bss, 31, 54, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // make "go to the accounts menu" bold

        scanActivity.getThemedDialogBuilder()
                .setTitle("Help dialog")
                .setMessage(text)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("ACCOUNTS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The ACCOUNTS button opens the accounts screen, then closes this
                                // help dialog.
                                scanActivity.openAccounts(null);
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Central handler for a method string from the spinner; any string other than the three
     * handled here changes nothing. Wi-Fi Scan and Direct IP allow WoL settings, and only Direct
     * IP shows the IP field. Bluetooth turns WoL off entirely.
     */
    private void applyMethodSelection(View dialogView, String itemSelected) {
        CheckBox wolCheckBox = dialogView.findViewById(R.id.wol_perform);

        if(itemSelected.equals("Wi-Fi Scan"))
        {
            setBluetoothSectionVisible(dialogView, false);
            setIpSectionVisible(dialogView, false);
            updateWolOptions(dialogView, itemSelected, wolCheckBox.isChecked(), true);

        }else if(itemSelected.equals("Direct IP"))
        {
            setBluetoothSectionVisible(dialogView, false);

            setIpSectionVisible(dialogView, true);

            updateWolOptions(dialogView, itemSelected, wolCheckBox.isChecked(), true);

        }else if(itemSelected.equals("Bluetooth"))
        {
            setBluetoothSectionVisible(dialogView, true);

            setIpSectionVisible(dialogView, false);

            updateWolOptions(dialogView, itemSelected, false, false);

        }
    }

    /**
     * Handles the reply to the enable-Bluetooth request made in setBluetoothSectionVisible.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 2987){
            Log.i("onActivityResult", "BT Enabled on ComputerFragment!");

            if(resultCode == Activity.RESULT_OK){
                Log.i("onActivityResult", "BT Enabled on ComputerFragment!");
                // Once Bluetooth is on, rebuilding the current selection fills the paired device
                // list.
                applyMethodSelection(dialogView, connectionSpinner.getSelectedItem().toString());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the dialog view, fills it from the arguments and wires the listeners. Save handling
     * is attached in onShow so the button can refuse to close the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        dialogView = inflater.inflate(R.layout.dialog_add_computer, null);

        EditText nameBox = dialogView.findViewById(R.id.name);

        // comp_name is always read, while comp_mac below must also be present because equals is
        // called on it.
        nameBox.setText(getArguments().getString("comp_name"));

        Button button = dialogView.findViewById(R.id.fl_pro_button);
                button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ProActivity.class);
                        startActivity(intent);
            }
        });

        EditText mac = dialogView.findViewById(R.id.wol_mac_address);
        EditText port = dialogView.findViewById(R.id.wol_port);
        // The value no_mac marks a computer without a WoL MAC and shows as an empty field.
        if(getArguments().getString("comp_mac").equals("no_mac")){
            mac.setText("");
        }else{
            mac.setText(getArguments().getString("comp_mac"));
        }

        connectionSpinner = dialogView.findViewById(R.id.bt_connection_method);

        CheckBox wolCheckBox = dialogView.findViewById(R.id.wol_perform);
        // Toggling WoL shows or hides the WoL fields for whichever method is selected at that
        // moment.
        wolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setWolFieldsVisible(dialogView, connectionSpinner.getSelectedItem().toString(), isChecked);
            }
        });


        CheckBox sendToIpCheckBox = dialogView.findViewById(R.id.wol_send_to_ip);
        // The send-to-IP checkbox is only visible while WoL is on, so the info line is refreshed
        // with WoL assumed enabled.
        sendToIpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateWolInfo(true, connectionSpinner.getSelectedItem().toString());
            }
        });

        EditText ip = dialogView.findViewById(R.id.ip);

        // comp_ip and comp_wol_port are optional; when they are absent the fields keep their
        // layout defaults.
        if(getArguments().containsKey("comp_ip")){
            if(getArguments().getString("comp_ip").equals("no_ip")){
                ip.setText("");
            }else{
                ip.setText(getArguments().getString("comp_ip"));
            }
        }

        if(getArguments().containsKey("comp_wol_port"))
        {
            if(getArguments().getString("comp_wol_port").equals("no_wol_port")){
                port.setText("");
            }else{
                port.setText(getArguments().getString("comp_wol_port"));
            }
        }


        adapter = BluetoothAdapter.getDefaultAdapter();
        ArrayAdapter<CharSequence> spinnerAdapter;
        // Without a Bluetooth adapter the spinner offers only the LAN methods, so Bluetooth cannot
        // be chosen.
        if(adapter != null){
            spinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.bt_connection_methods, android.R.layout.simple_spinner_item);
        }else{
            spinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.lan_connection_methods, android.R.layout.simple_spinner_item);
        }

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        connectionSpinner.setAdapter(spinnerAdapter);
        // The listener is attached before the initial selection, so the section setup for the
        // stored method also goes through applyMethodSelection.
        connectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                applyMethodSelection(dialogView, adapterView.getItemAtPosition(i).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        String value = getArguments().getString("comp_connection_method");
        // Preselects the stored method by its position in the current spinner array.
        connectionSpinner.setSelection(spinnerAdapter.getPosition(value));


        builder.setView(dialogView);
        if(isEditMode())
            builder.setTitle("Edit your computer");
        else
            builder.setTitle("Add a new computer");

        // Null listeners keep the default buttons; the positive button's click handler is replaced
        // in onShow below. A plain AlertDialog button closes the dialog on click, and the
        // replacement lets failed validation return while the dialog stays open.
        builder.setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null);

        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View view){


                        EditText nameBox = dialogView.findViewById(R.id.name);

                        SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = sharedPref.edit();

                        // New computers take the next free index from the savedComputers counter,
                        // starting at 0; edits reuse comp_nr. For example, with savedComputers at
                        // 3 a new computer is written under computer_3_ and the counter becomes 4.
                        int id;
                        if(isEditMode())
                            id = getArguments().getInt("comp_nr");
                        else
                            id = sharedPref.getInt("savedComputers", 0);

                        // The name is checked first, so other errors appear only after a name is
                        // entered.
                        if (TextUtils.isEmpty(nameBox.getText().toString())) {
                            nameBox.setError("The name cannot be empty.");
                            return;
                        }

                        // An index of -1 ends the save silently, and the dialog stays open.
                        if(id == -1) return;

                        String name = nameBox.getText().toString();
                        String connMethod = connectionSpinner.getSelectedItem().toString();
                        if(connMethod.equals("Wi-Fi Scan")){

                        } else if(connMethod.equals("Direct IP")){
                            // Direct IP requires an IP or hostname before anything else for this
                            // method is checked.
                            if(TextUtils.isEmpty(ip.getText().toString()))
                            {
                                ip.setError("IP/Hostname cannot be empty");
                                return;
                            }
                            editor.putString("computer_" + String.valueOf(id) + "_ip", ip.getText().toString());
                            // The send-to-IP choice is written only when WoL is on; otherwise any
                            // stored value is left as it was.
                            if(wolCheckBox.isChecked())
                                editor.putBoolean("computer_" + String.valueOf(id) + "_wol_send_to_ip", sendToIpCheckBox.isChecked());
                        }

                        if(connMethod.equals("Bluetooth"))
                        {
                            // The row lookup below assumes the list still wraps the devices list
                            // built in setBluetoothSectionVisible.
                            ListView devicesList = dialogView.findViewById(R.id.listView);
                            if(isEditMode()) {
                                // In edit mode with no row checked, an existing link is kept
                                // unchanged and nothing Bluetooth-related is written. Only a
                                // computer that has never been linked is blocked, by turning the
                                // status text red.
                                if(devicesList.getCheckedItemCount() == 0) {
                                    if(getArguments().getString("comp_bt_mac").equals("no_bt_mac")) {
                                        TextView statusText = dialogView.findViewById(R.id.status);
                                        statusText.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.red));
                                        return;
                                    }
                                }else{
                                    BluetoothDevice selectedDevice = (BluetoothDevice) devices.get(devicesList.getCheckedItemPosition());
                                    editor.putString("computer_" + id + "_bt_mac", selectedDevice.getAddress());
                                    editor.putString("computer_" + id + "_bt_name", selectedDevice.getName());
                                }
                            }else{
                                // A new computer that arrived with a Bluetooth link stores that
                                // link from the arguments; otherwise a row must be checked.
                                if(getArguments().getString("comp_bt_mac").equals("no_bt_mac")) {
                                    if (devicesList.getCheckedItemCount() == 0) {
                                        TextView statusText = dialogView.findViewById(R.id.status);
                                        statusText.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.red));
                                        return;
                                    } else {
                                        BluetoothDevice selectedDevice = (BluetoothDevice) devices.get(devicesList.getCheckedItemPosition());
                                        editor.putString("computer_" + id + "_bt_mac", selectedDevice.getAddress());
                                        editor.putString("computer_" + id + "_bt_name", selectedDevice.getName());
                                    }
                                }else{
                                    editor.putString("computer_" + id + "_bt_mac", getArguments().getString("comp_bt_mac"));
                                    editor.putString("computer_" + id + "_bt_name", getArguments().getString("comp_bt_name"));
                                }
                            }
                        }

                        // WoL input is checked in order: MAC present, MAC format, port present,
                        // port range. The first failure marks its field and keeps the dialog open.
                        if(connMethod.equals("Wi-Fi Scan") || connMethod.equals("Direct IP")){
                            if(wolCheckBox.isChecked()){
                                if(TextUtils.isEmpty(mac.getText().toString())){
                                    mac.setError("The MAC address cannot be empty.");
                                    return;
                                }
                                else if(!NetworkUtils.isValidMacAddress(mac.getText().toString())){
                                    mac.setError("Please enter a valid MAC address.");
                                    return;
                                }
                                else if(TextUtils.isEmpty(port.getText().toString())){
                                    port.setError("The port cannot be empty.");
                                    return;
                                }
                                else if(!NetworkUtils.isValidPort(Integer.parseInt(port.getText().toString()))){
                                    port.setError("Please enter a valid port.");
                                    return;
                                }
                            }
                            // The WoL flag is written for both LAN methods, whether WoL is on or
                            // off.
                            editor.putBoolean("computer_" + String.valueOf(id) + "_wol", wolCheckBox.isChecked());
                            if(wolCheckBox.isChecked()){
                                editor.putString("computer_" + String.valueOf(id) + "_mac", mac.getText().toString());
                                editor.putString("computer_" + String.valueOf(id) + "_wol_port", port.getText().toString());
                            }else{
                                // With WoL off, the comp_mac argument, which may be no_mac, is
                                // written back unchanged, and the port key is not touched.
                                editor.putString("computer_" + String.valueOf(id) + "_mac", getArguments().getString("comp_mac"));
                            }
                        }

                        // Written for every method, after all validation has passed.
                        editor.putString("computer_" + String.valueOf(id) + "_connection_method", connMethod);
                        editor.putString("computer_" + String.valueOf(id) + "_name", name);
                        if(!isEditMode())
                        {
                            // Only new computers advance the counter and start with zero accounts;
                            // edits keep both values.
                            editor.putInt("savedComputers", id + 1);
                            editor.putInt("computer_" + String.valueOf(id) + "_acc_count", 0);
                        }


                        if(!isEditMode())
                            editor.putString("computer_" + String.valueOf(id) + "_id", getArguments().getString("comp_id"));

                        // apply writes to disk in the background, but the in-memory preferences
                        // update at once, so the read below already sees the new name.
                        editor.apply();


                        if(!isEditMode()){
                            // The help dialog needs the ScanActivity host, which is the add-mode
                            // host.
                            showHelpDialog();

                            Toast.makeText(getContext(), "Computer " + name + " has been added", Toast.LENGTH_SHORT).show();
                        }else{
                            String computerName = sharedPref.getString("computer_"+ getArguments().getInt("comp_nr") +"_name", "error");
                            Toast.makeText(getContext(), "Computer " + computerName + " has been edited", Toast.LENGTH_SHORT).show();
                        }
                        if(isEditMode()){
                            AccountsActivity a = (AccountsActivity) getActivity();
                            // After an edit, the accounts screen is reloaded and widgets are
                            // refreshed for the edited index before the dialog closes.
                            a.reloadAccounts();
                            ComputerPrefs.refreshAllWidgets(getContext(), '4', getArguments().getInt("comp_nr"), -1);
                        }
                        dismiss();

                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Handles the reply to the Bluetooth permission request from setBluetoothSectionVisible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 2988) {
            // Expects BLUETOOTH_CONNECT then BLUETOOTH_SCAN in that order. The section is rebuilt
            // only when both are granted; a denial leaves the permission message shown.
            if(permissions.length >= 2){
                if(permissions[0].equals(BLUETOOTH_CONNECT) && permissions[1].equals(BLUETOOTH_SCAN)){
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Log.v("onRequestPermissionsResult", "S BT Permissions granted!");
                        applyMethodSelection(dialogView, connectionSpinner.getSelectedItem().toString());
                    }
                }
            }
        }
    }
}
