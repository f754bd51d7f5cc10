package com.example.mircius.fingerprintauth;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

/*
 * This class redefines simple ListPreference for the app theme option in order to display entries only available from Android 8.
 */
public class AppThemeListPreference extends ListPreference {

    public AppThemeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // On Android 8 and later, the XML entries are replaced by the appCreme arrays. Older
        // versions keep the entries from XML.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setEntries(R.array.appCremeEntries);
            this.setEntryValues(R.array.appCremeValues);
        }
    }
}
