/*
 * Routes the billing library's product-details query result, with its BillingResult status, to the
 * static BillingManager.onProductDetailsResponse handler, together with the manager instance held
 * since construction.
 */
package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

public final class ProductDetailsListener implements com.android.billingclient.api.ProductDetailsResponseListener {

    public final BillingManager billingManager;

    public ProductDetailsListener(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void onProductDetailsResponse(com.android.billingclient.api.BillingResult result, com.android.billingclient.api.QueryProductDetailsResult details) {
        BillingManager.onProductDetailsResponse(this.billingManager, result, details);
    }
}
