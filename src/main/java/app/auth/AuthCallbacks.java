/*
 * Callbacks that report how an authentication ended: key material on success, cancellation, or
 * error.
 */
package app.auth;

public interface AuthCallbacks {
    void onAuthenticated(KeyMaterial keyMaterial);
    void onCancelled();
    void onError();
}
