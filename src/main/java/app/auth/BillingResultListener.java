package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

public final class BillingResultListener implements E0.b_2 {

    public final BillingManager billingManager;

    public BillingResultListener(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    /**
     * Forwards acknowledgement results to BillingManager.onAcknowledged for the held manager.
     */
    @Override
    public final void a(com.android.billingclient.api.d_2 result) {
        BillingManager.onAcknowledged(this.billingManager, result);
    }
}
