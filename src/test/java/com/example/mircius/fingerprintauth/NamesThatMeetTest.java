/*
 * Checks two links that hold only by a shared name. The notification's first action must cancel a
 * running operation, and each billing callback class must drive BillingManager to tell its
 * listener the right pair. The first test starts an unlock against an address where nothing
 * answers, so the command stays busy. It then fires the action and advances the fake clock until
 * the cancel toast shows. The second test runs each callback directly on one BillingManager and
 * checks the recorded pairs and the stored error code.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.auth.AcknowledgeFailedRunnable;
import app.auth.BillingResultListener;
import app.auth.HostDispatchRunnable;
import app.auth.HostJobRunnable;
import app.auth.ProductDetailsFailedRunnable;
import app.auth.PurchasesQueryListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Parts that meet only when both sides use one name: the stop action and the billing events. */
@RunWith(RobolectricTestRunner.class)
public class NamesThatMeetTest {
    @Test
    public void theNotificationsCancelStopsARunningOperation() throws Exception {
        Phone.connectWifi();
        Phone.saveComputer(0, "PC", "ID1", "Direct IP", ModuleHost.IP, "alice"); // no module answers
        ComputerPrefs.setDefaultUnlock(RuntimeEnvironment.getApplication(), 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the keystore key and installation in place beforehand, the single scan below can go
        // straight to the unlock operation.
        Phone.install(main);
        main.findViewById(R.id.fingerprint_icon).performClick();
        Phone.fingerprint();
        // Robolectric does not run services from started intents, so the test creates the service
        // itself.
        Robolectric.buildService(OperationExecutionService.class).create();
        assertTrue(app.auth.CommandHandler.isBusy());

        // Builds a notification like the running one and sends its first action's PendingIntent;
        // this reaches the canceling code only if both sides use the same action name.
        app.auth.NotificationHelper.buildNotification(main, "Unlocking alice", "Waiting for PC").actions[0].actionIntent.send();
        // At most 10 rounds of one fake second plus 50 ms of real time for the worker thread. That
        // is 10 fake seconds in all, so the toast cannot come from the timeout.
        for (int second = 0; second < 10 && !ShadowToast.showedToast("Computer operation canceled"); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // far below the 60 s unlock timeout
            Thread.sleep(50);
        }
        assertTrue(ShadowToast.showedToast("Computer operation canceled"));
        // This class has no @After, so the test ends the operation itself.
        Phone.stopOperations();
    }

    /** Records what each billing event tells the screen: (billing problem, PRO unlocked). */
    static class Screen implements BillingManager.BillingListener {
        final List<String> told = new ArrayList<>();

        @Override
        public void updateProState(boolean problem, boolean pro) {
            // Storing each call as "problem,pro" lets one list comparison check both the order and
            // the values.
            told.add(problem + "," + pro);
        }
    }

    /**
     * Builds a BillingResult with the given response code, which the listener callbacks read.
     */
    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
    }

    @Test
    public void eachBillingEventReachesTheScreenWithItsMeaning() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Screen screen = new Screen();
        BillingManager billing = new BillingManager(screen, activity);

        new HostJobRunnable(billing).run();                   // billing unavailable
        new ProductDetailsFailedRunnable(billing).run();      // no product details
        new AcknowledgeFailedRunnable(billing).run();         // acknowledging failed
        new HostDispatchRunnable(billing).run();              // a PRO purchase restored
        new BillingResultListener(billing).onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.OK));
        // Five events give five entries in order: the three failures report a problem without PRO,
        // and the restore and the OK acknowledgement report PRO.
        assertEquals(List.of("true,false", "true,false", "true,false", "false,true", "false,true"), screen.told);
        assertTrue(billing.isProUnlocked());

        // An ERROR query with a null purchase list, then a failed acknowledgement. The last report
        // must show a problem without PRO, and the manager must keep ERROR as its last error code.
        new PurchasesQueryListener(billing).onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.ERROR), null);
        new BillingResultListener(billing).onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.ERROR));
        assertEquals("true,false", screen.told.get(screen.told.size() - 1));
        assertEquals(BillingClient.BillingResponseCode.ERROR, billing.getLastErrorCode());
    }
}
