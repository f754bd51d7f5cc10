/*
 * Handles the Create button of the shortcut-name dialog. It reads the typed name and creates a
 * pinned or dynamic shortcut through UnlockShortcuts, using the indices kept by
 * ShortcutDialogShowListener. It then dismisses the dialog fragment.
 */
package app.auth;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.mircius.fingerprintauth.R;

class ShortcutConfirmClickListener implements View.OnClickListener {
    final ShortcutDialogShowListener listener;
    ShortcutConfirmClickListener(ShortcutDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        EditText et = listener.fragment.dialogView.findViewById(R.id.shortcutName);
        String shortcutName = null;

        // An empty field leaves shortcutName null, which makes UnlockShortcuts fall back to
        // labelPrefix plus the account name.
        if (!TextUtils.isEmpty(et.getText().toString()))
            shortcutName = et.getText().toString();
        if (listener.shortcutType.equals("pinned")) {
            UnlockShortcuts.createPinnedShortcut(listener.fragment.getContext(), listener.compIndex, listener.accIndex, listener.accountName, shortcutName);
        } else if (listener.shortcutType.equals("dynamic")) {
            // Dynamic shortcuts need API 25 (N_MR1). The success toast shows only when
            // createDynamicShortcut returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (UnlockShortcuts.createDynamicShortcut(listener.fragment.getContext(), listener.compIndex, listener.accIndex, listener.accountName, shortcutName))
                    Toast.makeText(listener.fragment.getContext(), "A shortcut for " + listener.accountName + " was successfully created!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(listener.fragment.getContext(), "Internal Error: Cannot create a dynamic shortcut on API version less than 25!", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(listener.fragment.getContext(), "Internal Error: Unknown shortcut type!", Toast.LENGTH_LONG).show();
        }
        // Dismissal happens here in every branch, because replacing the button's listener stops
        // the dialog from closing on its own.
        listener.fragment.dismiss();
    }
}
