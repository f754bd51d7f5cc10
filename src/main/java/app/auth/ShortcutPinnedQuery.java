/*
 * Static pass-through that returns the manager's list of pinned shortcuts.
 */
package app.auth;

import android.content.pm.ShortcutManager;

import java.util.List;

public abstract class ShortcutPinnedQuery {
    public static List getPinnedShortcuts(ShortcutManager obj) {
        return obj.getPinnedShortcuts();
    }
}
