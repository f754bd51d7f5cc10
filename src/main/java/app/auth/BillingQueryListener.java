package app.auth;

import java.util.List;

import billing.ResponseListener;

import com.android.billingclient.api.BillingResult;
import com.example.mircius.fingerprintauth.BillingManager;

/**
 * Relays each response, with owner, to BillingManager.onProductsQueried; the result and list pass
 * through unchanged.
 */
public final class BillingQueryListener implements ResponseListener {

    public final BillingManager owner;

    public BillingQueryListener(BillingManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onResponse(BillingResult billingResult, List list) {
        BillingManager.onProductsQueried(owner, billingResult, list);
    }
}
