package app.auth;

import android.app.NotificationChannel;

public abstract class NotificationChannelVibrator {

    /**
     * Static forwarder to enableVibration on channel with the given flag.
     */
    public static void setChannelVibration(NotificationChannel channel, boolean enabled) {
        channel.enableVibration(enabled);
    }
}
