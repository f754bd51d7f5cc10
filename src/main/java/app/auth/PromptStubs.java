/*
 * Holds one static method that does nothing, for use where a callback must do nothing.
 */
package app.auth;

public abstract class PromptStubs {

    // Intentionally empty.
    public static void doNothing() {
    }
}
