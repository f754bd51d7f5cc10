/*
 * Shows a dialog that asks for an IP address or hostname, passes a non-empty entry to the hosting
 * ScanActivity's connectByIp, then closes. The Detect button's handler is attached only after the
 * dialog is shown, so an empty entry marks the field with an error and leaves the dialog open. The
 * hosting activity must be a ScanActivity, or the cast fails.
 */
package app.auth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.example.mircius.fingerprintauth.R;
import com.example.mircius.fingerprintauth.ScanActivity;

public class AddComputerDialog extends DialogFragment {

    /**
     * Kept in a field so the Detect click handler, which runs later, can find the text field in
     * the inflated layout.
     */
    View addComputerView = null;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        addComputerView = inflater.inflate(R.layout.add_computer, null);
        builder.setView(addComputerView);

        builder.setTitle("Add a computer by IP/Hostname");
        // Null listeners still create both buttons: Cancel keeps the default dismiss, and Detect
        // gets its real handler in onShow.
        builder.setPositiveButton("Detect", null).setNegativeButton("Cancel", null);

        AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the button's listener skips the dialog's automatic dismiss, so the
                // dialog closes only through the dismiss call after a valid entry.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText hostdest = addComputerView.findViewById(R.id.add_computer_ip_or_hostname);
                        // Whitespace-only text passes this check, because TextUtils.isEmpty tests
                        // only for null or zero length.
                        if (TextUtils.isEmpty(hostdest.getText().toString())) {
                            hostdest.setError("IP/Hostname cannot be empty");
                            return;
                        }
                        // call ScanActivity
                        ((ScanActivity)getActivity()).connectByIp(hostdest.getText().toString());
                        dismiss();
                    }
                });
            }
        });
        return d;
    }

}
