/*
 * Routes a purchases query result to ProActivity.handlePurchaseQuery. Along with it go the
 * activity and the BillingClient held since construction, so the handler can act on the returned
 * purchases using that client.
 */
package app.auth;

import com.example.mircius.fingerprintauth.ProActivity;

import java.util.List;

public final class PurchaseListener implements com.android.billingclient.api.PurchasesResponseListener {
    public final ProActivity activity;
    public final com.android.billingclient.api.BillingClient billingClient;

    public PurchaseListener(ProActivity proActivity, com.android.billingclient.api.BillingClient billingClient) {
        this.activity = proActivity;
        this.billingClient = billingClient;
    }

    @Override
    public final void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result, List list) {
        ProActivity.handlePurchaseQuery(this.activity, this.billingClient, result, list);
    }
}
