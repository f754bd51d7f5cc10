/*
 * A Runnable that calls BillingManager.notifyProAcknowledged on the stored manager, so that call
 * can be passed around as a task.
 */
package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

public final class ScanResetRunnable implements Runnable {

    public final BillingManager billingManager;

    public ScanResetRunnable(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public final void run() {
        BillingManager.notifyProAcknowledged(this.billingManager);
    }
}
