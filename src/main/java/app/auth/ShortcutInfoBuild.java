/*
 * Static wrapper that builds the finished ShortcutInfo from its Builder.
 */
package app.auth;

import android.content.pm.ShortcutInfo;

public abstract class ShortcutInfoBuild {
    public static ShortcutInfo build(ShortcutInfo.Builder b) {
        return b.build();
    }
}
