/*
 * Adapts the Play Billing purchases-query callback to BillingManager: each
 * onQueryPurchasesResponse hands the BillingResult and the raw purchase list, together with the
 * owning manager, to the static BillingManager.onPurchasesQueried.
 */
package app.auth;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.example.mircius.fingerprintauth.BillingManager;

import java.util.List;

public final class PurchasesQueryListener implements PurchasesResponseListener {
    public final BillingManager owner;

    public PurchasesQueryListener(BillingManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List list) {
        BillingManager.onPurchasesQueried(owner, billingResult, list);
    }
}
