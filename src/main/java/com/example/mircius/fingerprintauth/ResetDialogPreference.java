/*
 * Shows a confirm dialog with OK and Cancel and, only when OK closes it, calls
 * ComputerPrefs.resetAll with true and shows a toast.
 */
package com.example.mircius.fingerprintauth;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

public class ResetDialogPreference extends DialogPreference {

    public ResetDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel or a back dismissal arrives as false and changes nothing.
        if (positiveResult) {
            ComputerPrefs.resetAll(getContext(), true);
            Toast.makeText(getContext(), "The application has been reset!", Toast.LENGTH_LONG).show();
        }
    }
}
