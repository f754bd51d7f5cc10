/*
 * Runnable that, when run, calls BillingManager.notifyAcknowledgeError on the BillingManager given
 * to its constructor, turning that static call into a Runnable.
 */
package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

public final class AcknowledgedRunnable implements Runnable {
    public final BillingManager billingManager;

    public AcknowledgedRunnable(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void run() {
        BillingManager.notifyAcknowledgeError(this.billingManager);
    }
}
