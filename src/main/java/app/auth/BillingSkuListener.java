/*
 * Adapts the Play Billing query-purchases response to BillingManager's restore handler. That
 * response is the answer to an owned-purchases query, not a purchase-flow update.
 */
package app.auth;

import java.util.List;

import com.android.billingclient.api.PurchasesResponseListener;

import com.android.billingclient.api.BillingResult;
import com.example.mircius.fingerprintauth.BillingManager;

public final class BillingSkuListener implements PurchasesResponseListener {

    /**
     * Set once at construction and sent as the first argument on every response, so it must be the
     * manager whose state the response should update.
     */
    public final BillingManager owner;

    /** Hands off to {@link BillingManager#onRestorePurchasesResponse(BillingManager, BillingResult, List)}. */
    public BillingSkuListener(BillingManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List list) {
        BillingManager.onRestorePurchasesResponse(owner, billingResult, list);
    }
}
