package app.auth;

import android.app.NotificationChannel;

public abstract class NotificationChannelDescriber {

    /**
     * Static forwarder to setDescription on $this, with the text unchanged.
     */
    public static void setChannelDescription(NotificationChannel $this, String description) {
        $this.setDescription(description);
    }
}
