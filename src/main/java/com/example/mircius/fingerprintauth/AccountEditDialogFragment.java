/*
 * Builds the add-or-edit account dialog. The presence of the "oldAcc_name" argument selects edit
 * mode, which changes the title, the instruction text, the field hints and the validation rules.
 * When the dialog shows, it starts fingerprint listening if biometric prompts are off. It also
 * replaces the Save button's handler, so a failed validation leaves the dialog open. A valid Save
 * copies the command, account names, computer index and password into the hosting
 * AccountsActivity. It then either asks for biometric confirmation with a description of the
 * operation, or hands the already captured authData straight to the activity and closes.
 */
package com.example.mircius.fingerprintauth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * Uses rootView, authData, setThemeImage and restartAuthIfIdle from the base fragment.
 * getArguments() must be non-null and carry "comp_index", plus "acc_index" in edit mode.
 */
public class AccountEditDialogFragment extends BaseFingerprintFragment{


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container. rootView is
        // kept so the show and click handlers below can look up the same views.
        rootView = inflater.inflate(R.layout.dialog_account_edit,null);
        builder.setView(rootView);

        ImageView authImage = rootView.findViewById(R.id.account_auth_image);
        TextView authText = rootView.findViewById(R.id.account_auth_text);

        String themeName = ((BaseFingerprintActivity)getActivity()).getThemeName();
        setThemeImage(authImage, themeName);

        // With biometric prompts, authentication happens after Save, so the text says so.
        // Otherwise the user must scan a fingerprint while the dialog is open.
        if(ComputerPrefs.isUseBiometric(getContext())){
            if(getArguments().containsKey("oldAcc_name"))
                authText.setText("Edit the desired account information below. You'll be asked to authenticate once you tap Save.");
            else
                authText.setText("Type the account information below. You'll be asked to authenticate once you tap Save.");
        }
        else{
            if(getArguments().containsKey("oldAcc_name"))
                authText.setText("Scan your fingerprint in order to edit the account");
            else
                authText.setText("Scan your fingerprint in order to add the account");
        }


        if(getArguments().containsKey("oldAcc_name"))
            builder.setTitle("Edit account");
        else
            builder.setTitle("Add account");

        builder
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // In fingerprint mode the scan must be done before Save is tapped, so listening
                // starts as soon as the dialog appears. It is called with null here, unlike the
                // Save path, which passes an operation description.
                if(!ComputerPrefs.isUseBiometric(getContext())) {
                    //Start fingerprint authentication explicitly
                    restartAuthIfIdle(null);
                }

                final TextView oldAccountName = rootView.findViewById(R.id.old_account_name);

                //Check to see if we're adding a new account or editing an old one
                if(getArguments().containsKey("oldAcc_name")){
                    //Editing, so set the account name
                    oldAccountName.setText(getArguments().getString("oldAcc_name"));
                }
                else{
                    //Adding, so hide the textview because there's no old account name
                    oldAccountName.setVisibility(View.GONE);
                    //Also, set hints for fields
                    EditText accName = rootView.findViewById(R.id.edit_acc_name);
                    EditText accPassword = rootView.findViewById(R.id.edit_acc_password);

                    accName.setHint("Account name");
                    accPassword.setHint("Password");
                }

                // getButton returns the button only once the dialog is shown, which is why the
                // handler is attached inside onShow.
                Button OKButton = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                OKButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //Check to see if we might even start authentication
                        boolean bError = false;
                        // Only fingerprint mode needs authData up front. The flag is set, but
                        // validation continues so that all field errors appear in the same pass.
                        if(!ComputerPrefs.isUseBiometric(getContext()) && authData == null){
                            TextView authText = rootView.findViewById(R.id.account_auth_text);
                            authText.setText("You need to scan your fingerprint before performing an operation.");
                            authText.setTextColor(Color.RED);
                            bError = true;
                        }

                        // Bundle.getInt returns 0 if "comp_index" is absent.
                        int compIndex = getArguments().getInt("comp_index");

                        TextView oldAccName = rootView.findViewById(R.id.old_account_name);
                        EditText accNameTxt = rootView.findViewById(R.id.edit_acc_name);
                        EditText accPasswordTxt = rootView.findViewById(R.id.edit_acc_password);

                        char[] password;


                        //Confirm that entries match our requirements and start authenticating
                        if(getArguments().containsKey("oldAcc_name")){
                            // In edit mode either field may stay empty, so only lengths,
                            // duplicates and the both-empty case are rejected. For example, a
                            // 128-character name fails and a 127-character name passes.
                            if(accNameTxt.getText().length() > 127) {
                                accNameTxt.setError("Windows does not allow user names with more than 127 characters.");
                                bError = true;
                            }

                            // The duplicate check is keyed on the computer index and the typed
                            // name.
                            if(ComputerPrefs.hasAccount(getContext(), getArguments().getInt("comp_index"), accNameTxt.getText().toString())){
                                accNameTxt.setError("Account already exists!");
                                bError = true;
                            }
                            if(accPasswordTxt.getText().length() > 127) {
                                accPasswordTxt.setError("Windows does not allow passwords longer than 127 characters.");
                                bError = true;
                            }

                            //At least one field should be changed
                            if(TextUtils.isEmpty(accNameTxt.getText().toString()) && TextUtils.isEmpty(accPasswordTxt.getText().toString())){
                                accNameTxt.setError("Both fields cannot be empty.");
                                accPasswordTxt.setError("Both fields cannot be empty");
                                bError = true;
                            }

                            // Returning here skips dismiss(), so the dialog stays open with every
                            // error shown.
                            if(bError)
                                return;

                            // An empty password is sent as a zero-length array rather than null.
                            // Otherwise the Editable's characters are copied into a fresh array
                            // sized to its length.
                            if(!TextUtils.isEmpty(accPasswordTxt.getText().toString())){
                                password = new char[accPasswordTxt.getText().length()];
                                accPasswordTxt.getText().getChars(0, password.length, password, 0);
                            }
                            else{
                                password = new char[0];
                            }

                            // The activity holds the pending operation. Command '4', with the old
                            // name, account index and new name, is set before either auth path, so
                            // the values are in place when onAuthenticated runs.
                            final AccountsActivity activity = (AccountsActivity)getActivity();
                            activity.setCommand('4');
                            activity.setAccountName(oldAccName.getText().toString());
                            activity.setCompIndex(compIndex);
                            activity.setPassword(password);
                            activity.setAccIndex(getArguments().getInt("acc_index"));
                            activity.setNewAccount(accNameTxt.getText().toString());

                            //Confirm auth?
                            if(ComputerPrefs.isUseBiometric(getContext())) {
                                // describeOperation gets the same command character set above, the
                                // computer's display name and the old account name.
                                String operationDesc = activity.describeOperation('4',
                                        ComputerPrefs.loadComputer(getContext(), compIndex).getDisplayName(),
                                        oldAccName.getText().toString());

                                // Returning skips dismiss(), so the dialog stays open while the
                                // biometric prompt runs.
                                restartAuthIfIdle(operationDesc);
                                return;
                            }
                            else{
                                // In fingerprint mode the data captured earlier is handed over
                                // directly, then onCancelled is called on the activity right
                                // after, before this dialog dismisses.
                                activity.onAuthenticated(authData);
                                activity.onCancelled();
                            }

                        }
                        else{
                            // Add mode requires both fields, unlike edit mode, and applies the
                            // same 127-character limits.
                            if(TextUtils.isEmpty(accNameTxt.getText().toString())){
                                accNameTxt.setError("Account name cannot be empty.");
                                bError = true;
                            }

                            if(ComputerPrefs.hasAccount(getContext(), getArguments().getInt("comp_index"), accNameTxt.getText().toString())){
                                accNameTxt.setError("Account already exists!");
                                bError = true;
                            }
                            if(accNameTxt.getText().length() > 127) {
                                accNameTxt.setError("Windows does not allow user names with more than 127 characters.");
                                bError = true;
                            }

                            if(TextUtils.isEmpty(accPasswordTxt.getText().toString())){
                                accPasswordTxt.setError("Password cannot be empty.");
                                bError = true;
                            }
                            if(accPasswordTxt.getText().length() > 127) {
                                accPasswordTxt.setError("Windows does not allow passwords longer than 127 characters.");
                                bError = true;
                            }

                            if(bError)
                                return;

                            // The password is non-empty here, so the array holds at least one
                            // character.
                            password = new char[accPasswordTxt.getText().length()];
                            accPasswordTxt.getText().getChars(0, password.length, password, 0);

                            final AccountsActivity activity = (AccountsActivity)getActivity();
                            // Command '3' carries only the new name, computer index and password.
                            // No account index or old name is set for an add.
                            activity.setCommand('3');
                            activity.setNewAccount(accNameTxt.getText().toString());
                            activity.setCompIndex(compIndex);
                            activity.setPassword(password);

                            //Confirm auth?
                            if(ComputerPrefs.isUseBiometric(getContext())) {
                                // The description uses the new account name, since an add has no
                                // old one.
                                String operationDesc = activity.describeOperation('3',
                                        ComputerPrefs.loadComputer(getContext(), compIndex).getDisplayName(),
                                        accNameTxt.getText().toString());
                                restartAuthIfIdle(operationDesc);
                                return;
                            }
                            else{
                                activity.onAuthenticated(authData);
                                activity.onCancelled();
                            }

                        }

                        //Dismiss this fragment
                        dismiss();
                    }
                });

            }
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
