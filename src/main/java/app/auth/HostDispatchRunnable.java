/*
 * Packages BillingManager's purchase-error notification as a Runnable, with the owner fixed at
 * construction, so anything that runs Runnables can trigger it later.
 */
package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

/**
 * Each run() calls BillingManager.notifyPurchaseError with owner.
 */
public final class HostDispatchRunnable implements Runnable {

    public final BillingManager owner;

    public HostDispatchRunnable(BillingManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        BillingManager.notifyPurchaseError(owner);
    }
}
