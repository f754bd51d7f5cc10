package app.auth;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class NotificationChannelRegistrar {

    /**
     * Static forwarder to createNotificationChannel on manager with the given channel.
     */
    public static void createChannel(NotificationManager manager, NotificationChannel channel) {
        manager.createNotificationChannel(channel);
    }
}
