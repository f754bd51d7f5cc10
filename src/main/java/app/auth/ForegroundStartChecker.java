/*
 * Tells whether a caught object is Android's foreground-service-start-not-allowed exception; null
 * yields false.
 */
package app.auth;

import android.app.ForegroundServiceStartNotAllowedException;

public abstract class ForegroundStartChecker {

    public static boolean isForegroundStartNotAllowed(Object throwable) {
        return throwable instanceof ForegroundServiceStartNotAllowedException;
    }
}
