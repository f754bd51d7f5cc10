/*
 * Static wrapper that starts a ShortcutInfo.Builder for the given context and shortcut id.
 */
package app.auth;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutInfoFactory {
    public static ShortcutInfo.Builder createInfo(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
