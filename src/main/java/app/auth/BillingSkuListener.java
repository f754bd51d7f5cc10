package app.auth;

import java.util.List;

import billing.QueryResponseListener;

import com.android.billingclient.api.BillingResult;
import com.example.mircius.fingerprintauth.BillingManager;

public final class BillingSkuListener implements QueryResponseListener {

    public final BillingManager owner;

    /** Hands off to {@link BillingManager#onRestorePurchases(BillingManager, BillingResult, List)}. */
    public BillingSkuListener(BillingManager owner) {
        this.owner = owner;
    }

    /**
     * Every query response goes through unchanged, with owner, so the restore handling lives
     * entirely in BillingManager.
     */
    @Override
    public final void onResponse(BillingResult billingResult, List list) {
        BillingManager.onRestorePurchases(owner, billingResult, list);
    }
}
