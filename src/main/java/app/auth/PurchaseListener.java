package app.auth;

import com.example.mircius.fingerprintauth.ProActivity;

import java.util.List;

/**
 * Adapts purchase query callbacks to ProActivity.handlePurchaseQuery, passing the billing client
 * along.
 */
public final class PurchaseListener implements E0.k_2 {
    public final ProActivity activity;
    public final com.android.billingclient.api.a_2 billingClient;

    public PurchaseListener(ProActivity proActivity, com.android.billingclient.api.a_2 billingClient) {
        this.activity = proActivity;
        this.billingClient = billingClient;
    }

    @Override
    public final void a(com.android.billingclient.api.d_2 result, List list) {
        ProActivity.handlePurchaseQuery(this.activity, this.billingClient, result, list);
    }
}
