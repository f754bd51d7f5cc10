/*
 * Builds one DefaultContextualProvider from five empty sets and false when the class loads, and
 * getDefault returns that same instance on every call.
 */
package app.contextual;

import collections.EmptySets;

public abstract class ContextualProviderHolder {
    private static final ContextualProvider DEFAULT_PROVIDER = new DefaultContextualProvider(
            EmptySets.empty(), EmptySets.empty(),
            EmptySets.empty(), EmptySets.empty(),
            EmptySets.empty(), false
    );

    public static final ContextualProvider getDefault() {
        return DEFAULT_PROVIDER;
    }
}
