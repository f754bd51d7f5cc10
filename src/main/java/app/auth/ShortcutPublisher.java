/*
 * Asks ShortcutManager to pin the shortcut and returns its boolean answer; a non-null IntentSender
 * is sent once the shortcut is pinned.
 */
package app.auth;

import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

public abstract class ShortcutPublisher {
    public static boolean publish(ShortcutManager obj, ShortcutInfo shortcut, IntentSender resultIntent) {
        return obj.requestPinShortcut(shortcut, resultIntent);
    }
}
