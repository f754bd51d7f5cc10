package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

import java.util.List;

public final class PurchasesUpdateListener implements E0.k_2 {

    public final BillingManager billingManager;

    public PurchasesUpdateListener(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void a(com.android.billingclient.api.d_2 result, List list) {
        // Forwards restored purchases and the result to BillingManager.onPurchasesRestored.
        BillingManager.onPurchasesRestored(this.billingManager, result, list);
    }
}
