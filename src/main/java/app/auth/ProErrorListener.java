/*
 * Adapts the billing library's consume callback to ProActivity.handleConsume. It passes along the
 * activity captured at construction, the BillingResult and the purchase token string.
 */
package app.auth;

import com.example.mircius.fingerprintauth.ProActivity;

public final class ProErrorListener implements com.android.billingclient.api.ConsumeResponseListener {
    public final ProActivity activity;

    public ProErrorListener(ProActivity proActivity) {
        this.activity = proActivity;
    }

    @Override
    public final void onConsumeResponse(com.android.billingclient.api.BillingResult result, String str) {
        ProActivity.handleConsume(this.activity, result, str);
    }
}
