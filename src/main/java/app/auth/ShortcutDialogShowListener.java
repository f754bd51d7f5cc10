/*
 * Keeps the shortcut request details and, once the dialog is showing, puts a
 * ShortcutConfirmClickListener on its positive button.
 */
package app.auth;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class ShortcutDialogShowListener implements DialogInterface.OnShowListener {

    final CreateShortcutDialogFragment fragment;
    final String shortcutType;
    final int compIndex;
    final int accIndex;
    final String accountName;

    ShortcutDialogShowListener(CreateShortcutDialogFragment fragment, String shortcutType, int compIndex, int accIndex, String accountName) {
        this.fragment = fragment;
        this.shortcutType = shortcutType;
        this.compIndex = compIndex;
        this.accIndex = accIndex;
        this.accountName = accountName;
    }


    @Override
    public void onShow(DialogInterface dialog) {
        final AlertDialog d = (AlertDialog) dialog;

        // getButton returns the button only after the dialog is shown, which is why this runs from
        // onShow. The new listener replaces the default one that would dismiss the dialog.
        Button confirmButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
        confirmButton.setOnClickListener(new ShortcutConfirmClickListener(this));
    }
}
