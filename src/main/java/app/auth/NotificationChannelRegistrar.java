package app.auth;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class NotificationChannelRegistrar {

    /**
     * Static forwarder to createNotificationChannel on $this with the given channel.
     */
    public static void createChannel(NotificationManager $this, NotificationChannel channel) {
        $this.createNotificationChannel(channel);
    }
}
