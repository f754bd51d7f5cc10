package com.example.mircius.fingerprintauth;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test-only: no Play Store answers under Robolectric, so billing stays unavailable and the app
 * unpaid. paid() makes one screen's billing connected with the PRO purchase acknowledged, and
 * tells the screen so, as BillingManager does after an acknowledged purchase.
 */
public class Billing {
    public static void paid(BillingManager billing) {
        ReflectionHelpers.setField(billing.getBillingClient(), "zzF", true); // the client's "connected" flag
        ReflectionHelpers.setField(billing, "proUnlocked", true);
        BillingManager.notifyAcknowledgeError(billing); // reports (no problem, PRO unlocked)
        shadowOf(Looper.getMainLooper()).idle();
    }
}
