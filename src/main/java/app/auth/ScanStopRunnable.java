/*
 * Turns one BillingManager notification into a Runnable task. The manager it acts on is final and
 * supplied to the constructor.
 */
package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

public final class ScanStopRunnable implements Runnable {

    public final BillingManager billingManager;

    public ScanStopRunnable(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void run() {
        // Forwards to BillingManager.notifyProUnavailable for the manager given at construction.
        BillingManager.notifyProUnavailable(this.billingManager);
    }
}
