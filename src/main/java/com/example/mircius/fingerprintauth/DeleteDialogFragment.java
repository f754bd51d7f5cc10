/*
 * Builds the confirmation dialog that deletes either an account (the arguments contain acc_index)
 * or a computer (comp_index, with comp_acc_nr as its saved-account count). The text, title and
 * buttons depend on that target and on whether biometric mode is on. The Delete button's listener
 * is attached in onShow, so a click can refuse while authData is null, or start biometric
 * authentication with a description and leave the dialog open. Otherwise it hands command '5' or
 * '7' with indices to AccountsActivity. A computer with saved accounts also gets Force Delete,
 * which after a second confirmation runs command '7' directly through ComputerPrefs.handleCommand.
 */
package com.example.mircius.fingerprintauth;

import app.auth.ComputerInfo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialog asking the user to confirm the deletion of an account or a computer.
 */

public class DeleteDialogFragment extends BaseFingerprintFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity is cast to BaseFingerprintActivity and later to AccountsActivity, so
        // the dialog works only when shown from AccountsActivity.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        rootView = inflater.inflate(R.layout.dialog_auth, null);
        ImageView fingerprintImage = rootView.findViewById(R.id.AA_fp_image);
        final TextView mainText = rootView.findViewById(R.id.AA_fp_text);
        // The fingerprint image follows the host activity's current theme name.
        setThemeImage(fingerprintImage, ((BaseFingerprintActivity)getActivity()).getThemeName());
        // With biometrics, authentication starts only when Delete is tapped; otherwise the
        // fingerprint scan starts as soon as the dialog shows, so the text asks for a scan right
        // away.
        if (ComputerPrefs.isUseBiometric(getContext())) {
            if (getArguments().containsKey("acc_index")) {
                mainText.setText("You are about to delete the selected account. You'll be asked to authenticate once you tap Delete.");
            } else {
                mainText.setText("You are about to delete the selected computer. You'll be asked to authenticate once you tap Delete.");
            }
        } else {
            mainText.setText("Scan your fingerprint in order to complete the delete operation.");
        }
        builder.setView(rootView);
        // Title and buttons follow the target: Force Delete is added only for a computer with at
        // least one saved account, so a comp_acc_nr of 0 gives no neutral button.
        if (getArguments().containsKey("acc_index")) {
            builder.setTitle("Delete account");
        } else {
            builder.setTitle("Delete computer");
            // Offer a forced deletion when the computer still has saved accounts
            if (!getArguments().containsKey("acc_index") && getArguments().getInt("comp_acc_nr") > 0) {
                // The listener is null here and wired in onShow, so the button's click is handled
                // there instead of by the builder.
                builder.setNeutralButton("Force Delete", null);
            }
        }
        // Delete gets a null listener here and its real one in onShow, so a refused click can
        // leave the dialog open.
        builder.setPositiveButton("Delete", null)
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Authentication is cancelled before dismissing so no scan keeps running after
                    // the dialog closes.
                    DeleteDialogFragment.this.cancelAuth();
                    DeleteDialogFragment.this.dismiss();
                }
            });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // Without biometrics the scan starts immediately, with no description, for an
                // account or a computer with accounts; a computer with 0 accounts needs no
                // authentication and shows an accent-colored note instead.
                if (getArguments().containsKey("acc_index")) {
                    if (!ComputerPrefs.isUseBiometric(getContext())) DeleteDialogFragment.this.restartAuthIfIdle(null);
                } else {
                    if (getArguments().getInt("comp_acc_nr") > 0) {
                        if (!ComputerPrefs.isUseBiometric(getContext())) DeleteDialogFragment.this.restartAuthIfIdle(null);
                    } else {
                        TextView textView = rootView.findViewById(R.id.AA_fp_text);
                        textView.setText("No account saved. Authentication not required!");
                        textView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.mdtp_accent_color));
                    }
                }
                // Dialog buttons exist only once the dialog is shown, which is why the listeners
                // are attached here.
                AlertDialog d = (AlertDialog) dialogInterface;
                Button posButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                posButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without biometrics, Delete before a successful scan only turns the
                        // prompt red and returns, keeping the dialog open; a computer with 0
                        // accounts is exempt.
                        if (!ComputerPrefs.isUseBiometric(getContext()) && DeleteDialogFragment.this.authData == null) {
                            if (getArguments().containsKey("acc_index")) {
                                TextView textView = rootView.findViewById(R.id.AA_fp_text);
                                textView.setTextColor(Color.RED);
                                return;
                            } else {
                                if (getArguments().getInt("comp_acc_nr") > 0) {
                                    TextView textView = rootView.findViewById(R.id.AA_fp_text);
                                    textView.setTextColor(Color.RED);
                                    return;
                                }
                            }
                        }
                        AccountsActivity a = (AccountsActivity) getActivity();
                        // The computer record is loaded to get the account name and the display
                        // name used in the biometric description.
                        ComputerInfo ci = ComputerPrefs.loadComputer(getContext(), getArguments().getInt("comp_index"));
                        if (getArguments().containsKey("acc_index")) {
                            // Command '5' deletes an account; acc_index must be inside the
                            // computer's accounts array or the lookup below throws.
                            a.setCommand('5');
                            a.onAuthenticated(DeleteDialogFragment.this.authData);
                            a.setCompIndex(getArguments().getInt("comp_index"));
                            a.setAccIndex(getArguments().getInt("acc_index"));
                            a.setAccountName(ci.getAccounts()[getArguments().getInt("acc_index")]);
                            // With biometrics, the dialog stays open and authentication starts
                            // with a description of the operation. The return skips dismiss().
                            if (ComputerPrefs.isUseBiometric(getContext())) {
                                // In biometric mode the description names the computer and
                                // account, and the return skips dismiss() so the dialog stays open
                                // while authentication runs.
                                String operationDesc = a.describeOperation('5', ci.getDisplayName(), ci.getAccounts()[getArguments().getInt("acc_index")]);
                                DeleteDialogFragment.this.restartAuthIfIdle(operationDesc);
                                return;
                            }
                            else {
                                // In fingerprint mode authData already holds the scan result, so
                                // the activity is handed it and then onCancelled before the dialog
                                // closes.
                                a.onAuthenticated(DeleteDialogFragment.this.authData);
                                a.onCancelled();
                            }
                        } else {
                            // Command '7' deletes a computer; its index is set before either
                            // authentication path runs.
                            a.setCommand('7');
                            a.setCompIndex(getArguments().getInt("comp_index"));
                            if (getArguments().getInt("comp_acc_nr") > 0) {
                                if (ComputerPrefs.isUseBiometric(getContext())) {
                                    // For a computer, the description has no account name, so null
                                    // is passed.
                                    String operationDesc = a.describeOperation('7', ci.getDisplayName(), null);
                                    DeleteDialogFragment.this.restartAuthIfIdle(operationDesc);
                                    return;
                                }
                                else {
                                    a.onAuthenticated(DeleteDialogFragment.this.authData);
                                    a.onCancelled();
                                }
                            } else {
                                // No saved accounts: remove the computer without authentication
                                HashMap commandDetails = new HashMap();
                                // The map carries the command character and the computer index; no
                                // authentication data is included because there are no accounts to
                                // remove remotely.
                                commandDetails.put("command",'7');
                                commandDetails.put("compIndex",getArguments().getInt("comp_index"));
                                ComputerPrefs.handleCommand(a.getApplicationContext(), commandDetails);
                                ((AuthCallback)getActivity()).onEncryptionChanged(true);
                            }
                        }
                        // Reached only on the fingerprint paths and on the zero-account path; the
                        // biometric paths returned earlier.
                        dismiss();
                    }
                });
                // Only computer deletion wires the neutral Force Delete button; account deletion
                // leaves it alone.
                if (!getArguments().containsKey("acc_index")) {
                    Button negButton = d.getButton(DialogInterface.BUTTON_NEUTRAL);
                    negButton.setMaxLines(1);
                    final AccountsActivity a = (AccountsActivity)getActivity();
                    negButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A second dialog asks for confirmation first; Cancel closes only that
                            // dialog and leaves the delete dialog open.
                            AlertDialog.Builder confirmDlg = a.createAlertBuilder();
                            confirmDlg.setTitle("Confirm force deletion")
                                .setMessage("This operation is recommended only if you have uninstalled the Windows module, reinstalled your OS, etc, without removing the computer from the app in advance. Doing this in any other situation will cause synchronization issues if you then add the computer again because the computer will still have the old accounts. In this case, you need to reset the app from the Settings menu.")
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface confirmDialog, int which) {
                                        HashMap commandDetails = new HashMap();
                                        commandDetails.put("command",'7');
                                        commandDetails.put("compIndex",getArguments().getInt("comp_index"));
                                        // Force deletion runs command '7' straight through
                                        // ComputerPrefs without any authentication, even though
                                        // the computer has saved accounts.
                                        ComputerPrefs.handleCommand(a.getApplicationContext(), commandDetails);
                                        a.onEncryptionChanged(true);
                                        confirmDialog.dismiss();
                                        // Closes the outer delete dialog too, since the deletion
                                        // has already happened.
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .show();

                        }
                    });
                }
            }
        });
        // The returned dialog still has no button listeners; they are attached only when it is
        // shown.
        return dialog;
    }
}
