/*
 * Edit-text preference for the first three parts of a hotspot IP address, with help text chosen by
 * Android version. Once the dialog is shown, its OK button is rewired so that input is checked
 * before being accepted. Invalid input keeps the dialog open with an error on the field.
 */
package com.example.mircius.fingerprintauth;

import app.auth.NetworkUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class WiFiGatewayEditTextPreference extends EditTextPreference {
    public WiFiGatewayEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Greater than Q means Android 11 (R) and newer, which matches the version named in the
        // message.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            setDialogMessage("On Android 11 and newer, the subnet will be random - third part of the IP will change when " +
                    "activated. This means that the default of 192.168.43 no longer works." +
                    "\n\nTo unlock your computer, find what IP is assigned to that computer and input the first 3 parts of the IP below. For example: 192.168.93");
        }
        else {
            setDialogMessage("On versions of Android older than 11, when activating the Wi-Fi Hotspot feature, the phone will assign" +
                    " connected devices an IP in the form of 192.168.43.* or 192.168.1.*.\n\nIf the default value of 192.168.43 does not work for you, try using 192.168.1 in the field below.");
        }
    }

    private void validateGateway(View v) {
        // The three-part entry is completed with .255 to form a whole address for checking, so
        // 192.168.43 is tested as 192.168.43.255.
        String ip = getEditText().getText().toString() + ".255";

        if (NetworkUtils.isValidIpv4(ip)) {
            getEditText().setError(null);
            // The positive choice is passed into the preference's own click handling before
            // dismissing, so closing is treated as OK and the entered value is kept.
            onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            getDialog().dismiss();
        } else {
            getEditText().setError("Invalid gateway!");
        }
    }

    @Override
protected void showDialog(Bundle state) {
    super.showDialog(state);

    AlertDialog dialog = (AlertDialog) getDialog();
    // The button only exists after super.showDialog, and replacing its listener stops the default
    // handler from closing the dialog before validation.
    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

    // Clears any error left over from an earlier opening of the same dialog.
    getEditText().setError(null);

    positiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            validateGateway(view);
        }
    });
}}
