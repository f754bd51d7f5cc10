/*
 * Packages a single BillingManager call as a Runnable, so it can be handed to any API that accepts
 * one. The manager reference is final.
 */
package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

public final class ScanCancelRunnable implements Runnable {

    public final BillingManager billingManager;

    public ScanCancelRunnable(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void run() {
        // Forwards to BillingManager.notifyAcknowledgeError for the manager given at construction.
        BillingManager.notifyAcknowledgeError(this.billingManager);
    }
}
