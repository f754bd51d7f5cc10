/*
 * Receives one ComputerInfo result through onResult.
 */
package app.auth;

public interface AuthResultListener {
    void onResult(final ComputerInfo result);
}
