/*
 * Builds and manages the ongoing status notification whose content reads "Waiting for" a computer.
 * Its Cancel action broadcasts a package-scoped stop action that registerStopReceiver listens for,
 * so that action string must stay identical in both places. Likewise, the channel id used by
 * buildNotification must match the one createNotificationChannel registers.
 * generateNotificationText maps an operation character to a title and content pair for the
 * notification.
 */
package app.auth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Pair;

import com.example.mircius.fingerprintauth.MainActivity;
import com.example.mircius.fingerprintauth.R;

public abstract class NotificationHelper {

    /**
     * Both pending intents use FLAG_ONE_SHOT, so each can fire only once. FLAG_IMMUTABLE stops the
     * receiving side from altering the wrapped intent. setOngoing keeps the user from swiping the
     * notification away, so it stays until it is cancelled in code.
     */
    public static Notification buildNotification(Context context, String title, String content) {
        Intent stopIntent = new Intent();
        stopIntent.setAction("com.example.sampledev.Action.UNLOCK_NOTIFICATION_STOP");
        // setPackage restricts the broadcast to this app's receivers.
        stopIntent.setPackage(context.getPackageName());
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0, stopIntent, PendingIntent.FLAG_ONE_SHOT |
                PendingIntent.FLAG_IMMUTABLE);

        Intent openAppIntent = new Intent(context, MainActivity.class);
        // REORDER_TO_FRONT brings an already running MainActivity forward instead of starting
        // another copy.
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_ONE_SHOT |
                PendingIntent.FLAG_IMMUTABLE);
        // notification with a "Cancel" action that opens the app when tapped
        return new androidx.core.app.NotificationCompat.Builder(context, "notifications_channel")
                .setSmallIcon(R.drawable.ic_lock_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT)
                .addAction(R.drawable.ic_cancel_icon,"Cancel", stopPendingIntent)
                .setContentIntent(openAppPendingIntent)
                .setOngoing(true)
                .build();
    }

    public static void createNotificationChannel(Context context) {
        // Channels exist only from API 26; on older versions the compat builder ignores the
        // channel id, so nothing needs to be done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // This id must equal the one passed to the builder above; otherwise, on API 26 and later,
        // the notification has no valid channel.
        NotificationChannel channel = NotificationChannelFactory.createChannel("notifications_channel",
                "Fingerprint Channel",
                NotificationManager.IMPORTANCE_DEFAULT);

        NotificationChannelDescriber.setChannelDescription(channel, "Channel for Fingerprint Authenticator notifications");
        // Vibration is turned off for this channel. Once a channel exists, Android keeps the
        // user's settings and ignores later changes to these values made from code.
        NotificationChannelVibrator.setChannelVibration(channel, false);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        NotificationChannelRegistrar.createChannel(notificationManager, channel);

    }

    public static void cancelNotification(Context context) {
        // Removes the notification posted under id 255, so that id must be the one used wherever
        // buildNotification's result is posted.
        androidx.core.app.NotificationManagerCompat.from(context).cancel(255);
    }

    /**
     * Operation codes are the characters '3' to '7'; an unknown code gets a generic title and is
     * logged to Crashlytics. The content always names the computer. For example, '6' with computer
     * "Desk" and client "Phone" gives ("Unlocking Phone", "Waiting for Desk"). The Pair is raw, so
     * callers must cast first and second to String.
     */
    public static Pair generateNotificationText(char operation, String computerName, String clientName) {
        String contentText =  "Waiting for "+computerName;
        String titleText;

        switch (operation) {
            case '5':
                 titleText = "Removing "+ clientName;
                 break;
            case '3':
                 titleText = "Adding "+ clientName;
                 break;
            case '4':
                 titleText = "Editing " + clientName;
                 break;
            case '6':
                 titleText = "Unlocking " + clientName;
                 break;
            case '7':
                 titleText = "Removing " + computerName;
                 break;
            default:
                 titleText = "Executing computer operation...";
                 com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("generateNotificationText called with unknown operation type!");
        }

        return new Pair(titleText, contentText);
    }

    public static void registerStopReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        IntentFilter stopIntentFilter = new IntentFilter();
        stopIntentFilter.addAction("com.example.sampledev.Action.UNLOCK_NOTIFICATION_STOP");
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // this action to it. Earlier versions use the plain registration call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            androidx.core.content.ContextCompat.registerReceiver(context, broadcastReceiver, stopIntentFilter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(broadcastReceiver, stopIntentFilter);
    }
}
