/*
 * Shows the fingerprint prompt used to unlock a saved account from a widget or shortcut.
 * onCreateDialog builds one of two layouts. With biometrics enabled in ComputerPrefs, a biometric
 * dialog style is used and the icon and status text are hidden. Otherwise a themed dialog shows
 * the icon, a message naming the account and computer, and a Cancel button. In both cases
 * authentication is requested from the dialog's show listener, and cancelling finishes the host
 * task.
 */
package app.auth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.mircius.fingerprintauth.BaseFingerprintFragment;
import com.example.mircius.fingerprintauth.ComputerPrefs;
import com.example.mircius.fingerprintauth.R;
import com.example.mircius.fingerprintauth.UnlockWidgetActivity;

public class UnlockFingerprintDialog extends BaseFingerprintFragment {

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // finishAndRemoveTask also drops the task from recents. The isFinishing check avoids
        // finishing an activity that is already closing.
        if (getActivity() != null && !getActivity().isFinishing())
            getActivity().finishAndRemoveTask();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder;
        // The biometric path sets no title or buttons and hides the icon and status views.
        if (ComputerPrefs.isUseBiometric(getContext())) {
            dialogBuilder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert_Biometric);
            rootView = getActivity().getLayoutInflater().inflate(R.layout.fingerprint_dialog_container, null);
            ImageView image = rootView.findViewById(R.id.fingerprint_icon);
            TextView textView = rootView.findViewById(R.id.fingerprint_status);
            image.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        } else {
            // Requires an UnlockWidgetActivity host. Unknown theme names fall back to the light
            // alert style, the same as the "light" case.
            String currentTheme = ((UnlockWidgetActivity) getActivity()).getThemeName();
            if (currentTheme.equals("light"))
                dialogBuilder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            else if (currentTheme.equals("dark"))
                dialogBuilder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
            else if (currentTheme.equals("black"))
                dialogBuilder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert_Custom);
            else
                dialogBuilder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);

            rootView = getActivity().getLayoutInflater().inflate(R.layout.fingerprint_dialog_container, null);
            setThemeImage(rootView.findViewById(R.id.fingerprint_icon), currentTheme);

            TextView textView = rootView.findViewById(R.id.fingerprint_status);
            // The named message needs both keys present and both values non-null; otherwise the
            // generic text is used.
            if (getArguments().containsKey("comp_name") && getArguments().containsKey("acc_name")) {
                String comp_name = getArguments().getString("comp_name");
                String acc_name = getArguments().getString("acc_name");
                if (comp_name != null && acc_name != null)
                    textView.setText("Scan your fingerprint to unlock " + acc_name + " from " + comp_name);
                else
                    textView.setText("Scan your fingerprint in order to initiate the unlock.");
            } else {
                textView.setText("Scan your fingerprint in order to initiate the unlock.");
            }
            dialogBuilder.setTitle("Unlock");
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Authentication is cancelled before the dialog. dialog.cancel then reaches
                    // onCancel, which finishes the task.
                    cancelAuth();
                    dialog.cancel();
                }
            });
        }
        dialogBuilder.setView(rootView);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // prompt stays null unless the context is a BaseAuthActivity, which builds it from
                // the same comp_name and acc_name arguments.
                String prompt = null;
                if (UnlockFingerprintDialog.this.getContext() instanceof BaseAuthActivity) {
                    String unlockComp = UnlockFingerprintDialog.this.getArguments().getString("comp_name");
                    String unlockAcc = UnlockFingerprintDialog.this.getArguments().getString("acc_name");
                    prompt = ((BaseAuthActivity) UnlockFingerprintDialog.this.getContext()).describeOperation('6', unlockComp, unlockAcc);
                }
                // Authentication is requested from onShow, so it begins only once the dialog is
                // visible, and the request repeats on each later show.
                UnlockFingerprintDialog.this.restartAuthIfIdle(prompt);
            }
        });
        return dialog;

    }
}
