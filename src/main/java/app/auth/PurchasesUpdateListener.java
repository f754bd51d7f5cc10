/*
 * Routes a purchases query result, meaning the BillingResult status and the untyped purchase list,
 * to BillingManager.onRestorePurchasesResponse for the manager given at construction.
 */
package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

import java.util.List;

public final class PurchasesUpdateListener implements com.android.billingclient.api.PurchasesResponseListener {

    public final BillingManager billingManager;

    public PurchasesUpdateListener(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result, List list) {
        BillingManager.onRestorePurchasesResponse(this.billingManager, result, list);
    }
}
