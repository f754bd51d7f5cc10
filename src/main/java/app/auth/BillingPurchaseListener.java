/*
 * Adapts the Play Billing purchases-updated callback to a static handler on BillingManager. It
 * passes the stored owner, the billing result and the purchase list on unchanged.
 */
package app.auth;

import java.util.List;

import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.billingclient.api.BillingResult;
import com.example.mircius.fingerprintauth.BillingManager;

public final class BillingPurchaseListener implements PurchasesUpdatedListener {

    public final BillingManager owner;

    public BillingPurchaseListener(BillingManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List list) {
        BillingManager.onPurchasesResponse(owner, billingResult, list);
    }
}
