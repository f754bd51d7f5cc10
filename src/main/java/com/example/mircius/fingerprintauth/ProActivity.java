/*
 * Shows the PRO upgrade screen and connects it to a BillingManager that handles purchase, restore
 * and the billing connection. The manager is created in the constructor, initialized in onCreate
 * and its connection ended in onDestroy. It reports back through updateProState, which switches
 * between the buy button and the purchased text and shows a one-time thank-you dialog. The cancel
 * action queries owned in-app purchases with a PurchaseListener; handlePurchaseQuery processes
 * such a query result by consuming the PRO purchase, and handleConsume logs how the consume ended.
 */
package com.example.mircius.fingerprintauth;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import app.auth.ProErrorListener;
import app.auth.PurchaseListener;
import app.auth.ThemedActivity;

import androidx.core.content.ContextCompat;

import android.preference.PreferenceManager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class ProActivity extends ThemedActivity implements BillingManager.BillingListener {

    private boolean pending = false;
    private String logTag = "NEW_BILLING";

    /**
     * Compared against the first product of the first queried purchase.
     */
    private String proProductId = "pro_upgrade";
    BillingManager billingHelper;

    public ProActivity() {
        super();

        // The activity is passed as both context and listener before onCreate runs; the manager is
        // only initialized in onCreate.
        billingHelper = new BillingManager(this,this);
    }

    @Override
    public void updateProState(boolean errorOccurred, boolean isProEnabled) {
        if (!errorOccurred) {
            if (isProEnabled) {
                AlertDialog.Builder builder = getThemedDialogBuilder();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // The shownProDialog key makes the thank-you dialog appear once while the default
                // preferences keep it; later PRO confirmations only update the buttons.
                if (!prefs.contains("shownProDialog")) {
                    builder.setTitle("PRO purchase")
                            .setMessage("\nThank you for upgrading to PRO and supporting the app!\n\n" +
                                    "All ads are now disabled and the specified features have been activated. I hope that you will find them useful.\n\nEnjoy!")
                            .setPositiveButton("OK", null).show();

                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("shownProDialog", true);
                    prefsEditor.apply();
                }

                updateProButtons(true);
            } else {
                updateProButtons(false);
            }
        } else {
            // On error the buttons stay as they are and only the manager's last error message and
            // code are shown.
            View container = findViewById(R.id.container_pro);
            Snackbar.make(container, "Billing failure: " + billingHelper.getLastErrorMessage() +
                    " Code: " + billingHelper.getLastErrorCode(), Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Static and given the activity so a listener can reach its log tag and product id. Only the
     * first purchase and its first product are checked; when that product is pro_upgrade, its
     * purchase token is consumed, which in Play Billing ends ownership so the item can be bought
     * again.
     */
    public static void handlePurchaseQuery(ProActivity activity, BillingClient billingClient, BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(activity.logTag, "Problem getting purchases: " + billingResult.getDebugMessage());
        } else if (purchases != null && !purchases.isEmpty()) {
            Purchase thePurchase = (Purchase) purchases.get(0);
            List productList = thePurchase.getProducts();

            if (!productList.isEmpty()) {
                String productId = (String) productList.get(0);

                if (productId.equals(activity.proProductId)) {
                    ConsumeParams consumeRequest = ConsumeParams.newBuilder()
                            .setPurchaseToken(thePurchase.getPurchaseToken())
                            .build();

                    // ProErrorListener receives the asynchronous consume result.
                    ProErrorListener consumeResponseListener = new ProErrorListener(activity);
                    billingClient.consumeAsync(consumeRequest, consumeResponseListener);
                } else {
                    Log.e(activity.logTag, "Purchase product list does not contain PRO purchase product!");
                }
            } else {
                Log.e(activity.logTag, "Empty purchase products list");
            }
        } else {
            Log.e(activity.logTag, "Empty purchases list on query");
        }
    }

    /**
     * Only logs the outcome; the on-screen PRO state is not changed here.
     */
    public static void handleConsume(ProActivity activity, BillingResult billingResult, String outToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(activity.logTag, "Consumption successful. Delivering entitlement.");
        } else {
            Log.e(activity.logTag, "Error while consuming: " + billingResult.getDebugMessage());
        }
        Log.d(activity.logTag, "End consumption flow.");
    }

    private void updateProButtons(boolean isPro) {
        Button proButton = findViewById(R.id.button_pro);
        TextView purchaseTextView = findViewById(R.id.text_pro_purchased);
        if (isPro) {
            purchaseTextView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps each view's space in the layout, so the screen does
            // not shift when the state flips.
            proButton.setVisibility(View.INVISIBLE);
        } else {
            purchaseTextView.setVisibility(View.INVISIBLE);
            proButton.setVisibility(View.VISIBLE);
        }
    }

    public void onCancelProClick(View view) {
        BillingClient billingClient = billingHelper.getBillingClient();

        // The query needs a client from the manager; without one nothing is sent.
        if (billingClient == null) {
            Log.e(logTag, "Cancel Pro call: Billing client from helper was not initialized!");
            return;
        }

        // inapp limits the query to one-time products, the type the PRO upgrade is looked up
        // under.
        QueryPurchasesParams purchasesQuery = QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build();

        PurchaseListener purchaseListener = new PurchaseListener(this, billingClient);

        billingClient.queryPurchasesAsync(purchasesQuery, purchaseListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views inflated afterwards use it.
        loadAppTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pro);

        Toolbar toolbar = findViewById(R.id.app_toolbar);

        // The black theme gets the dark primary color for the toolbar; every other theme gets the
        // primary color.
        if (!getAppTheme().equals("black")) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        setSupportActionBar(toolbar);

        ActionBar myActionBar = getSupportActionBar();
        myActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        myActionBar.setDisplayShowHomeEnabled(true);
        myActionBar.setDisplayHomeAsUpEnabled(true);
        myActionBar.setTitle("Go PRO!");

        // Initialization comes after setContentView, so results delivered to updateProState can
        // find the views it looks up by id.
        billingHelper.initialize(false);
    }

    @Override
    public void onDestroy() {
        // Ends the billing connection before the activity is torn down.
        billingHelper.endConnection();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pro_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.restore_purchases:
                // The restore menu item is handled here; every other item falls through to the
                // base class.
                restorePurchases();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPurchaseProClick(View view) {
        billingHelper.launchUpgradeDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void restorePurchases() {
        View container = findViewById(R.id.container_pro);

        // Restore goes through the manager only once it reports being initialized; otherwise a
        // snackbar tells the user.
        if (billingHelper.isInitialized()) {
            billingHelper.restorePurchases();
        } else {
            Snackbar.make(container, "Restore purchases: Billing is not (yet) initialized!", Snackbar.LENGTH_LONG)
                    .show();
        }
    }
}
