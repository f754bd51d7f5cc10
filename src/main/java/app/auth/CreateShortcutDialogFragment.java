/*
 * Builds the dialog in which the user names a new unlock shortcut for one account. The fragment
 * arguments choose the shortcut type and the account. The positive button is wired only after the
 * dialog is shown, by ShortcutDialogShowListener. Its ShortcutConfirmClickListener then reads
 * dialogView and creates the shortcut.
 */
package app.auth;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.example.mircius.fingerprintauth.R;

public class CreateShortcutDialogFragment extends DialogFragment {

    /**
     * ShortcutConfirmClickListener reads this later to find the name field, so onCreateDialog must
     * set it before the dialog is shown.
     */
    View dialogView = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.shortcut_edittext, null);
        EditText nameInput = dialogView.findViewById(R.id.shortcutName);
        nameInput.setHint("Shortcut name");
        builder.setView(dialogView);
        builder.setTitle("Choose shortcut name");
        builder.setPositiveButton("Create", null).setNegativeButton("Cancel", null);

        // Missing arguments keep these defaults: indices of -1 and empty strings. An unknown or
        // empty type therefore adds no type-specific message.
        int compIndex = -1;
        int accIndex = -1;
        String accName = "";
        String shortcutType = "";

        if (getArguments().containsKey("compIndex"))
            compIndex = getArguments().getInt("compIndex");
        if (getArguments().containsKey("accIndex"))
            accIndex = getArguments().getInt("accIndex");
        if (getArguments().containsKey("accName"))
            accName = getArguments().getString("accName");
        if (getArguments().containsKey("shortcutType"))
            shortcutType = getArguments().getString("shortcutType");

        String message = "";
        if (shortcutType.equals("dynamic")) {
            message = "This shortcut will appear when long-tapping the RFU app icon on your launcher.";
        } else if (shortcutType.equals("pinned")) {
            message = "This shortcut will show on your Homescreen and will look like other applications on your device.";
        }

        // The text shows the fallback name, labelPrefix plus the account name; e.g. "Unlock " +
        // "Admin" gives "Unlock Admin".
        builder.setMessage(message + "\n\nLeaving the field empty will create a shortcut with the following name: " + UnlockShortcuts.labelPrefix + accName);

        Dialog dialog = builder.create();
        dialog.setOnShowListener(new ShortcutDialogShowListener(this, shortcutType, compIndex, accIndex, accName));

        return dialog;
    }
}
