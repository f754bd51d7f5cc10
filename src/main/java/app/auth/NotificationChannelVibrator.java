package app.auth;

import android.app.NotificationChannel;

public abstract class NotificationChannelVibrator {

    /**
     * Static forwarder to enableVibration on $this with the given flag.
     */
    public static void setChannelVibration(NotificationChannel $this, boolean enabled) {
        $this.enableVibration(enabled);
    }
}
