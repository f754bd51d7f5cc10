/*
 * Wraps the NotificationChannel constructor, which exists from API 26; NotificationHelper checks
 * the version before calling it.
 */
package app.auth;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
