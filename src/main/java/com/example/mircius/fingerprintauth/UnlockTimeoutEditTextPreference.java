/*
 * Edit-text preference for the unlock timeout in seconds that only saves and closes when the input
 * passes validation. showDialog replaces the positive button's click handler, so a tap runs
 * validateAndSave. Bad input gets an error on the field and the dialog stays open; good input
 * triggers the positive click and a dismiss, and the base class then stores the text.
 */
package com.example.mircius.fingerprintauth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class UnlockTimeoutEditTextPreference extends EditTextPreference {
    public UnlockTimeoutEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void validateAndSave(View paramView) {
        int maxUnlockTimeoutValue = 180; // maximum timeout, in seconds

        String inputValue = getEditText().getText().toString();

        if (inputValue.isEmpty()) {
            getEditText().setError("Missing timeout value");
            return;
        }

        int newValue = 0;

        try {
            newValue = Integer.parseInt(inputValue);
        } catch (NumberFormatException nfe) {
            getEditText().setError("Invalid value");
            return;
        }

        // Rejects text that parses but is not in plain form: "007" parses to 7, whose text "7" is
        // two characters shorter, and "+5" becomes "5".
        if (Integer.toString(newValue).length() != inputValue.length()) {
            getEditText().setError("Invalid value");
            return;
        }

        // 180 itself is accepted; 181 shows the limit message.
        if (newValue > maxUnlockTimeoutValue) {
            getEditText().setError("Timeout can be maximum " + String.valueOf(maxUnlockTimeoutValue) + " seconds!");
            return;
        } else {
            getEditText().setError(null);
            // onClick records the positive button, so the dismiss that follows closes the dialog
            // with a positive result and the entered text is saved.
            this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            this.getDialog().dismiss();
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // Must follow super.showDialog, since the dialog and its buttons exist only once it is
        // shown.
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);

        getEditText().setError(null);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSave(v);
            }
        });
    }
}
