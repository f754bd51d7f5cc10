/*
 * Removes the given dynamic shortcuts; pinned copies stay with the launcher.
 */
package app.auth;

import android.content.pm.ShortcutManager;

import java.util.List;

public abstract class ShortcutRemover {
    public static void removeDynamic(ShortcutManager shortcutManager, List<String> shortcutIds) {
        shortcutManager.removeDynamicShortcuts(shortcutIds);
    }
}
