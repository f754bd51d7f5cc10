/*
 * Runnable that, when run, calls BillingManager.notifyProAcknowledged on the BillingManager it was
 * built with, so that static call can be passed wherever a Runnable is taken.
 */
package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

public final class AcknowledgeFailedRunnable implements Runnable {
    public final BillingManager billingManager;

    public AcknowledgeFailedRunnable(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void run() {
        BillingManager.notifyProAcknowledged(this.billingManager);
    }
}
