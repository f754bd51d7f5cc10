package app.auth;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.example.mircius.fingerprintauth.AccountsActivity;

public abstract class ReceiverRegistrar {

    public static Intent registerReceiverOn(AccountsActivity a, BroadcastReceiver caServerRespReceiver, IntentFilter filter, int exported) {
        // exported takes the Context receiver flags; this three-argument overload needs API 26+.
        return a.registerReceiver(caServerRespReceiver, filter, exported);
    }

}
