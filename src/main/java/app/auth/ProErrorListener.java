package app.auth;

import com.example.mircius.fingerprintauth.ProActivity;

/**
 * Adapts consume callbacks, a result plus a string, to ProActivity.handleConsume.
 */
public final class ProErrorListener implements E0.f_2 {
    public final ProActivity activity;

    public ProErrorListener(ProActivity proActivity) {
        this.activity = proActivity;
    }

    @Override
    public final void a(com.android.billingclient.api.d_2 result, String str) {
        ProActivity.handleConsume(this.activity, result, str);
    }
}
