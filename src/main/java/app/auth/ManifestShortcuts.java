/*
 * Returns the shortcuts declared in the app manifest, as a raw List from ShortcutManager.
 */
package app.auth;

import android.content.pm.ShortcutManager;

import java.util.List;

public abstract class ManifestShortcuts {
    public static List getManifestShortcuts(ShortcutManager shortcutManager) {
        return shortcutManager.getManifestShortcuts();
    }
}
