/*
 * Runs a short foreground service that shows a notification while a scan operation is under way,
 * and lets a stop broadcast cancel that scan. Callers start it through startWithNotification,
 * which passes the notification title and text as extras, and end it through stopOperation; the
 * system can also end it through onTimeout. A static flag, set in onStartCommand and cleared in
 * onDestroy, lets other code ask whether the service is up. The stop receiver is handed to
 * NotificationHelper.registerStopReceiver in onCreate and unregistered in onDestroy, so it is tied
 * to the life of one service instance.
 */
package com.example.mircius.fingerprintauth;

import app.auth.CommandHandler;
import app.auth.ForegroundStartChecker;
import app.auth.NotificationHelper;

import androidx.core.content.ContextCompat;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.app.ServiceCompat;

public class OperationExecutionService extends Service {
    /**
     * Static, so it reflects the last started or destroyed instance in this process; it is not
     * persisted, so a fresh process reads false.
     */
    private static boolean serviceRunning = false;

    private final BroadcastReceiver unlockReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the stop action leads to cancelScan; any other action delivered here is
            // ignored.
            if (intent.getAction().equals("com.example.sampledev.Action.UNLOCK_NOTIFICATION_STOP")) {
                Log.v("OpExecService", "com.example.sampledev.Action.UNLOCK_NOTIFICATION_STOP fired!");
                CommandHandler.cancelScan();
            }
        }
    };

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    public static void startWithNotification (Context context, String notifTitle, String notifText) {
        Intent serviceIntent = new Intent(context, OperationExecutionService.class);
        serviceIntent.putExtra("com.example.mircius.EXTRA_NOTIF_TITLE", notifTitle);
        serviceIntent.putExtra("com.example.mircius.EXTRA_NOTIF_TEXT", notifText);

        // startForegroundService obliges the service to call startForeground soon after it starts,
        // which onStartCommand does.
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    public static void stopOperation (Context context) {
        Intent serviceIntent = new Intent(context, OperationExecutionService.class);
        context.stopService(serviceIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only as a started service.
        return null;
    }

    @Override
    public void onCreate () {
        Log.v("OpExecService", "onCreate called!");
        FirebaseCrashlytics.getInstance().log("OpExecService onCreate");

        NotificationHelper.registerStopReceiver(this, unlockReceiver);
    }

    @Override
    public void onDestroy () {
        Log.i("OpExecService", "onDestroy");
        FirebaseCrashlytics.getInstance().log("OpExecService onDestroy");

        serviceRunning = false;
        
        // Pairs with the receiver handed over in onCreate, since onDestroy runs once for each
        // created instance.
        unregisterReceiver(unlockReceiver);

        NotificationHelper.cancelNotification(this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Log.v("OpExecService", "onStartCommand");
        FirebaseCrashlytics.getInstance().log("OpExecService onStartCommand");

        // Set before the foreground call. When startForeground throws below, the service stops
        // itself and onDestroy clears the flag again.
        serviceRunning = true;

        String notifTitle = intent.getStringExtra("com.example.mircius.EXTRA_NOTIF_TITLE");
        String notifText = intent.getStringExtra("com.example.mircius.EXTRA_NOTIF_TEXT");

        Notification notification;

        try {
            notification = NotificationHelper.buildNotification(this, notifTitle, notifText);
            // Notification id 0xFF is the same on every start, so a repeated start replaces the
            // same notification. The short-service type makes the system limit the foreground time
            // and then call onTimeout.
            ServiceCompat.startForeground(this, 0xFF, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } catch (Exception fsnae) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ForegroundStartChecker.isForegroundStartNotAllowed(fsnae);
            }
            Log.e("OpExecService", "startForeground call failure??", fsnae);

            FirebaseCrashlytics.getInstance().recordException(fsnae);
            // When entering the foreground fails, the service stops itself instead of running on
            // without a notification.
            stopSelf();
        }

        // After the process is killed, the system does not recreate the service until the next
        // explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);

        Log.v("OpExecService", "onTimeout");
        FirebaseCrashlytics.getInstance().log("OpExecService onTimeout");

        // Stopping once the system reports the time limit ends the service; onDestroy then clears
        // the flag and cancels the notification.
        stopSelf();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);

        Log.w("OpExecService", "onTimeout");
        FirebaseCrashlytics.getInstance().log("OpExecService onTimeout");

        // Handles the variant that also passes the foreground service type, with the same stop.
        stopSelf();
    }
}
