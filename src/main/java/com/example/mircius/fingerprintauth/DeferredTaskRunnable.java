package com.example.mircius.fingerprintauth;

/**
 * A {@link Runnable} that forwards to the billing setup listener's deferred callback.
 */
public final class DeferredTaskRunnable implements Runnable {
    public final BillingSetupListener task;

    public DeferredTaskRunnable(BillingSetupListener task) {
        this.task = task;
    }

    /**
     * Each run passes the stored listener to BillingSetupListener.notifyUnlocked.
     */
    @Override
    public final void run() {
        BillingSetupListener.notifyUnlocked(task);
    }
}
