/*
 * Wraps one BillingManager notification in a Runnable so it can be passed wherever a task is
 * expected. The manager is fixed when the object is constructed.
 */
package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

public final class ScanStartRunnable implements Runnable {

    public final BillingManager billingManager;

    public ScanStartRunnable(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void run() {
        // Forwards to BillingManager.notifyPurchaseError for the manager given at construction.
        BillingManager.notifyPurchaseError(this.billingManager);
    }
}
