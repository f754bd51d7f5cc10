/*
 * Wraps the Play Billing client to detect, buy and acknowledge one in-app product, whose id is
 * held in proProductId. initialize builds the client with one of two purchase listeners and starts
 * the connection. Once setup succeeds, product details are queried, and a matching result triggers
 * a purchases query whose purchases pass through processPurchases and handlePurchase. A purchased
 * item with a valid signature sets proUnlocked, either at once or when an acknowledgement
 * succeeds, and the UI is updated by posting runnables to the activity's UI thread. Failures store
 * a code and message in lastErrorCode and lastErrorMessage before posting.
 */
package com.example.mircius.fingerprintauth;

import app.auth.AcknowledgeFailedRunnable;
import app.auth.AcknowledgedRunnable;
import app.auth.BillingPurchaseListener;
import app.auth.BillingQueryListener;
import app.auth.BillingResultListener;
import app.auth.BillingSkuListener;
import app.auth.ProductDetailsFailedRunnable;
import app.auth.ProductDetailsListener;
import app.auth.PurchasesQueryListener;
import app.auth.ScanStartRunnable;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {
    /**
     * Log tag for this class; BillingSetupListener also reads it directly through its owner
     * reference.
     */
    String TAG = "NEW_BILLING";

    /**
     * Handler to handle results and state changes for Billing.
     */
    public interface BillingListener {
        /**
         * Callback to notify the user of state changes.
         */
        void updateProState(boolean billingAvailable, boolean enabled);
    }

    /**
     * Create a new instance.
     *
     * @param callback the callback to create notifications to
     * @param activity to start/end queries
     */
    public BillingManager(BillingListener callback, Activity activity) {
        // Both references are only stored here; initialize later refuses to build a client if
        // either is null.
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * Stays empty until initialize sets it to the activity's simple class name, so earlier log
     * lines carry no prefix.
     */
    String logPrefix = "";
    /**
     * Written on the setup, product details and acknowledge failure paths just before a runnable
     * is posted, and never cleared on later success.
     */
    String lastErrorMessage;
    /**
     * Holds 0 until a failure is recorded, then the failing BillingResult's response code.
     */
    int lastErrorCode = 0;

    /**
     * Checks the purchase data for consistency using the BASE 64 RSA LICENSE KEY.
     */
    private boolean verifyPurchaseSignature(Purchase purchase) {
        // Checks the purchase's original JSON against its signature; a false result makes
        // handlePurchase drop the purchase without unlocking.
        return PurchaseVerifier.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Listener for purchase updates, set in {@link #initialize(boolean)}.
     */
    private PurchasesUpdatedListener purchasesListener;

    /**
     * Our current billing client
     */
    private BillingClient billingClient;

    /**
     * Details of the pro upgrade product.
     */
    private ProductDetails proProduct;

    /**
     * The same id builds the product details query, is checked against the first returned product,
     * and filters purchases in processPurchases.
     */
    private String proProductId = "pro_upgrade";

    /**
     * Client callback - e.g. Activity.
     */
    BillingListener callback;

    /**
     * Supplies the context for the BillingClient builder, the log prefix, and runOnUiThread for
     * every UI notification.
     */
    Activity activity;

    /**
     * True once the pro product is known to be purchased, else false.
     *
     * Other states are signaled with {@link #lastErrorCode} and {@link #lastErrorMessage}.
     */
    private boolean proUnlocked = false;

    /**
     * Queries the Google Play server for the in-app products the user has purchased.
     */
    private void queryPurchases() {
        // Asks only for in-app (one-time) purchases; it is called only after the product details
        // matched proProductId.
        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();

        // The result is delivered later through PurchasesQueryListener rather than returned here.
        billingClient.queryPurchasesAsync(queryParams, new PurchasesQueryListener(this));
    }

    /**
     * To handle purchases to the provided purchase list.
     */
    private void handlePurchase(Purchase purchase) {
        // Purchases in any other state, such as pending, fall through and leave proUnlocked
        // unchanged.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The signature is checked before acknowledging, so a purchase that fails it is
            // neither acknowledged nor unlocked.
            if (!verifyPurchaseSignature(purchase)) {
                Log.e(TAG, logPrefix + "Invalid signature on purchase. Check to make sure your public key is correct.");
                return;
            }

            // An acknowledged purchase unlocks immediately, with no call back to the billing
            // server.
            if (purchase.isAcknowledged()) {
                // We have already acknowledged this purchase.
                Log.i(TAG, logPrefix + ": PRO Upgrade already acknowledged with success!");
                proUnlocked = true;
                activity.runOnUiThread(new ScanStartRunnable(this));
                return;
            }
            // We have a new valid purchase of the pro feature, acknowledge the purchase.
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            // proUnlocked is not set on this path; the outcome arrives through
            // BillingResultListener.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new BillingResultListener(this));
        }
    }

    /**
     * The notify methods call updateProState(billingAvailable, enabled) with (true, false) for
     * unlocked, acknowledged and restored, (false, true) for errors, and (false, false) for an
     * unavailable product.
     */
    public static void notifyProUnlocked(BillingManager manager) {
        manager.callback.updateProState(true, false);
    }

    public static void notifyPurchaseError(BillingManager manager) {
        manager.callback.updateProState(false, true);
    }

    public static void notifyProAcknowledged(BillingManager manager) {
        manager.callback.updateProState(true, false);
    }

    public static void notifyAcknowledgeError(BillingManager manager) {
        manager.callback.updateProState(false, true);
    }

    /**
     * Result of acknowledging a new purchase.
     */
    public static void onAcknowledgeResponse(BillingManager manager, BillingResult billingResult) {
        // On OK the product is unlocked; any other code is recorded as the last error.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.i(manager.TAG, manager.logPrefix + ": Purchase acknowledged with success!");
            manager.proUnlocked = true;
            manager.activity.runOnUiThread(new AcknowledgedRunnable(manager));
            return;
        }
        Log.e(manager.TAG, manager.logPrefix + ": PRO Acknowledge error: " + billingResult.getDebugMessage()
                + " Code: " + String.valueOf(billingResult.getResponseCode()));
        // Stored before posting so code running later on the UI thread can read them through
        // getLastErrorMessage and getLastErrorCode.
        manager.lastErrorMessage = billingResult.getDebugMessage();
        manager.lastErrorCode = billingResult.getResponseCode();
        manager.activity.runOnUiThread(new AcknowledgeFailedRunnable(manager));
    }

    public static void notifyProRestored(BillingManager manager) {
        manager.callback.updateProState(true, false);
    }

    /**
     * Result of the product details query for the pro upgrade.
     */
    public static void onProductDetailsResponse(BillingManager manager, BillingResult billingResult,
                                                QueryProductDetailsResult productDetailsResult) {
        Log.i(manager.TAG, manager.logPrefix + ": Got IAPP product details!");
        // Only the response code decides between success and the error path; the debug message is
        // kept only on failure.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
            // An empty or null list on an OK response is only logged: no error is recorded and
            // nothing is posted.
            if (productDetailsList != null && !productDetailsList.isEmpty()) {
                // Only the first entry is examined: a list starting with a product id of
                // "pro_upgrade" is stored and purchases are queried, while any other first id
                // returns silently.
                if (productDetailsList.get(0).getProductId().equals(manager.proProductId)) {
                    manager.proProduct = productDetailsList.get(0);
                    // This is the only place proProduct is assigned, so launchUpgradeDialog
                    // refuses to run until this line has executed.
                    manager.queryPurchases();
                }
                return;
            }
            Log.e(manager.TAG, manager.logPrefix + ": Get PRO SKU: Got null/empty product details");
            return;
        }
        manager.lastErrorMessage = billingResult.getDebugMessage();
        manager.lastErrorCode = billingResult.getResponseCode();
        // ProductDetailsFailedRunnable runs on the UI thread once the error fields hold this
        // response.
        manager.activity.runOnUiThread(new ProductDetailsFailedRunnable(manager));
    }

    public static void notifyProUnavailable(BillingManager manager) {
        manager.callback.updateProState(false, false);
    }

    /**
     * Result of restoring purchases.
     */
    public static void onRestorePurchasesResponse(BillingManager manager, BillingResult billingResult,
                                                  List<Purchase> purchases) {
        // Restoring only logs the response code and the size of the list; proUnlocked and the UI
        // are not changed here.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.i(manager.TAG, manager.logPrefix + ": Billing Restore Purchases success!");
        } else {
            Log.e(manager.TAG, manager.logPrefix + ": Billing Restore Purchases failed with error code: "
                    + billingResult.getResponseCode()
                    + " Msg: " + billingResult.getDebugMessage());
        }

        if (purchases != null && !purchases.isEmpty()) {
            Log.i(manager.TAG, manager.logPrefix + ": Billing Restore Purchases returned list containing "
                    + purchases.size() + " items!");
            return;
        }
        Log.i(manager.TAG, manager.logPrefix + ": Billing Restore Purchases returned empty list!");
    }

    /**
     * Purchase updates when billing is only used for querying.
     */
    public static void onEmptyPurchasesUpdated(BillingManager manager, BillingResult billingResult,
                                               List<Purchase> purchases) {
        // Used in query-only mode, where purchase updates are logged and nothing else.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.i(manager.TAG, manager.logPrefix + ": Empty onPurchasesUpdated success!");
            return;
        }
        Log.e(manager.TAG, manager.logPrefix + ": Empty onPurchasesUpdated error: "
                + billingResult.getDebugMessage()
                + " Code:" + billingResult.getResponseCode());
    }

    public static void onPurchasesQueried(BillingManager manager, BillingResult billingResult,
                                          List<Purchase> purchases) {
        // Queried purchases and updated purchases both pass through processPurchases, so they get
        // the same filtering and handling.
        manager.processPurchases(billingResult, purchases);
    }

    public static void onPurchasesResponse(BillingManager manager, BillingResult billingResult,
                                           List<Purchase> purchases) {
        manager.processPurchases(billingResult, purchases);
    }

    /**
     * Hands every returned purchase of the pro product to {@link #handlePurchase(Purchase)}.
     */
    private void processPurchases(BillingResult billingResult, List<Purchase> purchases) {
        // A null or non-OK result is logged and processing stops without touching the error
        // fields.
        if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, logPrefix + ": Purchases response error: "
                    + (billingResult != null ? billingResult.getDebugMessage() + " Code: " + billingResult.getResponseCode() : "null result"));
            return;
        }
        if (purchases == null || purchases.isEmpty()) {
            Log.i(TAG, logPrefix + ": Purchases response returned empty list!");
            return;
        }
        // Each purchase whose product list contains proProductId is handled on its own, so two
        // matching entries each go through handlePurchase; null entries are skipped.
        for (Purchase purchase : purchases) {
            if (purchase != null && purchase.getProducts().contains(proProductId)) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Gets details for the In-App products supported by this example.
     */
    final void queryProductDetails() {
        // Requests details for the single in-app product proProductId.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(proProductId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams queryParams =
                QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        // Results reach ProductDetailsListener asynchronously; this runs once billing setup
        // reports OK.
        billingClient.queryProductDetailsAsync(queryParams, new ProductDetailsListener(this) );
    }

    /**
     * Launch the billing dialog to allow the user to make the pro upgrade.
     *
     * Callback will be called by the SDK.
     *
     * @param activity needed to display any UI.
     */
    public void launchUpgradeDialog(Activity activity) {
        // Both guards return with only a log warning, so the user sees no feedback if the client
        // or product details are missing.
        if (billingClient == null) {
            Log.w(TAG, logPrefix + ": Billing Launch Upgrade Dialog called without an initialize call!");
            return;
        }
        if (proProduct == null) {
            Log.w(TAG, logPrefix + ": Billing Launch Upgrade Dialog called, but Pro upgrade product is not (yet) valid!");
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(proProduct)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        // This code only says whether the dialog launched; the purchase outcome arrives later
        // through the purchases listener set in initialize.
        int code = billingResult.getResponseCode();

        Log.i("NEW_BILLING", logPrefix + ": Got purchase dialog response code: " + String.valueOf(code));

        // Only a failure to launch reaches the user, as a long toast showing the numeric response
        // code.
        if (code != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(activity, "Failed to launch purchase dialog. Error: " + String.valueOf(code),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Queries in-app purchases like queryPurchases, but through BillingSkuListener and without
     * needing product details first.
     */
    public void restorePurchases() {
        if (billingClient == null) {
            Log.w(TAG, logPrefix + ": Billing Restore Purchases called without an initialize call!");
            return;
        }

        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();

        billingClient.queryPurchasesAsync(queryParams, new BillingSkuListener(this));
    }

    /**
     * The client reference is kept after ending the connection, so isInitialized then reports the
     * ended client's readiness.
     */
    public void endConnection() {
        if (billingClient == null) {
            Log.w(TAG, logPrefix + ": Billing Deinitialize called without an initialize call!");
            return;
        }
        billingClient.endConnection();
    }

    public BillingClient getBillingClient() {
        return this.billingClient;
    }

    public int getLastErrorCode() {
        return this.lastErrorCode;
    }

    public String getLastErrorMessage() {
        return this.lastErrorMessage;
    }

    /**
     * Set only by handlePurchase or a successful acknowledgement, and never reset to false by this
     * class.
     */
    public boolean isProUnlocked() {
        return proUnlocked;
    }

    /**
     * Call this before attempting to use launchUpgradeDialog.
     *
     * @param queryOnly selects the purchases listener used by the billing client
     */
    public void initialize(boolean queryOnly) {
        // The activity is checked first because the log prefix and the client builder both need
        // it.
        if (activity == null) {
            Log.e(TAG, "Cannot initialize Billing! Null activity provided!");
            return;
        }

        logPrefix = activity.getClass().getSimpleName();

        if (callback == null) {
            Log.e(TAG, logPrefix + ": Cannot initialize Billing! Null handler provided!");
            return;
        }

        // queryOnly true selects BillingQueryListener and false selects BillingPurchaseListener,
        // as the client's purchase update listener.
        if (!queryOnly) {
            purchasesListener = new BillingPurchaseListener(this);
        } else {
            purchasesListener = new BillingQueryListener(this);
        }

        // Enables pending one-time purchases; these arrive in a non-PURCHASED state, which
        // handlePurchase skips.
        PendingPurchasesParams pPP = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        // BillingClient setup:
        BillingClient.Builder bClb = BillingClient.newBuilder(activity);
        BillingClient.Builder bCloP = bClb.setListener(purchasesListener);
        BillingClient.Builder bcPP = bCloP.enablePendingPurchases(pPP);

        // Each call builds a new client and replaces the field; an earlier client is not ended
        // here.
        this.billingClient = bcPP.build();

        // Calls "onBillingSetupFinished"
        billingClient.startConnection(new BillingSetupListener(this));
    }

    /**
     * Returns false both when initialize never built a client and while the connection is not yet
     * ready.
     */
    public boolean isInitialized() {
        if (billingClient != null) {
            return billingClient.isReady();
        }
        Log.e(TAG, "Cannot check initialization! Null Billing client!");
        return false;
    }

}
