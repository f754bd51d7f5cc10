package com.example.mircius.fingerprintauth;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Listener for the connection state of the billing client.
 */
class BillingSetupListener implements BillingClientStateListener {
    final BillingManager owner;

    BillingSetupListener(BillingManager owner) {
        this.owner = owner;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On success the chain continues with the product details query. On failure the error is
        // stored and the UI is notified.
        boolean isSetupOk = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (isSetupOk) {
            Log.i(owner.TAG, owner.logPrefix + ": Ready!");
            // Query Googles billing server to get the "pro_upgrade" product content details:
            owner.queryProductDetails();
        } else {
            // Billing set up failed (or there is no access to Google Play server):
            Log.w(owner.TAG, owner.logPrefix + " :" + billingResult.getDebugMessage() + " Error code: " + billingResult.getResponseCode());
            // Pass the error data to the UI thread:
            owner.lastErrorMessage = billingResult.getDebugMessage();
            // Stored before posting so that DeferredTaskRunnable reads the current values.
            owner.lastErrorCode= billingResult.getResponseCode();
            // Notify on the UI thread:
            owner.activity.runOnUiThread(new DeferredTaskRunnable(this));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logged. No reconnect is attempted here.
        Log.i(owner.TAG, owner.logPrefix + ": Disconnected!");
    }
    /**
     * Reports billingAvailable=true, enabled=false.
     */
    public static void notifyUnlocked(BillingSetupListener bSL) {
        bSL.owner.callback.updateProState(true, false);
    }
}
