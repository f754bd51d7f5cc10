/*
 * Forwards to ContextualProviderHolder, so every call returns the same shared provider.
 */
package app.contextual;

public abstract class ContextualProviders {
    public static final ContextualProvider defaultProvider() {
        return ContextualProviderHolder.getDefault();
    }
}
