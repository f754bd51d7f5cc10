package app.auth;

import android.app.NotificationChannel;

public abstract class NotificationChannelDescriber {

    /**
     * Static forwarder to setDescription on channel, with the text unchanged.
     */
    public static void setChannelDescription(NotificationChannel channel, String description) {
        channel.setDescription(description);
    }
}
