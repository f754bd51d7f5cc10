/*
 * Runnable that, when run, calls BillingManager.notifyProRestored on the BillingManager it was
 * built with, so that static call can be passed as a Runnable.
 */
package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

public final class ProductDetailsFailedRunnable implements Runnable {
    public final BillingManager billingManager;

    public ProductDetailsFailedRunnable(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void run() {
        BillingManager.notifyProRestored(this.billingManager);
    }
}
