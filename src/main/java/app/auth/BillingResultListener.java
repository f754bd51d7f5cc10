/*
 * Adapts the billing library's acknowledge-purchase callback to the static
 * BillingManager.onAcknowledgeResponse handler. It passes along the manager captured at
 * construction together with the BillingResult the library delivers.
 */
package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

public final class BillingResultListener implements com.android.billingclient.api.AcknowledgePurchaseResponseListener {

    public final BillingManager billingManager;

    public BillingResultListener(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult result) {
        BillingManager.onAcknowledgeResponse(this.billingManager, result);
    }
}
