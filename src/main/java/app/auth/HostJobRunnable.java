/*
 * Wraps BillingManager's pro-unlocked notification in a Runnable, with the manager fixed at
 * construction, so it runs on whichever thread executes it.
 */
package app.auth;

import com.example.mircius.fingerprintauth.BillingManager;

/**
 * Each run() calls BillingManager.notifyProUnlocked with owner.
 */
public final class HostJobRunnable implements Runnable {

    public final BillingManager owner;

    public HostJobRunnable(BillingManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        BillingManager.notifyProUnlocked(owner);
    }
}
