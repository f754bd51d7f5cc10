package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

/**
 * Adapts product details callbacks to BillingManager.onProductDetails, passing the result and
 * details unchanged.
 */
public final class ProductDetailsListener implements E0.i_2 {

    public final BillingManager billingManager;

    public ProductDetailsListener(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void a(com.android.billingclient.api.d_2 result, com.android.billingclient.api.h_2 details) {
        BillingManager.onProductDetails(this.billingManager, result, details);
    }
}
