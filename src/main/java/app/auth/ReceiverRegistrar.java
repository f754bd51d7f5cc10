/*
 * Registers a broadcast receiver on an AccountsActivity with an export flag and returns the first
 * matching sticky intent, or null if there is none.
 */
package app.auth;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.example.mircius.fingerprintauth.AccountsActivity;

public abstract class ReceiverRegistrar {

    public static Intent registerReceiverOn(AccountsActivity activity, BroadcastReceiver receiver, IntentFilter filter, int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

}
