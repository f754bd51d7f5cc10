/*
 * Declares contextualize for subclasses to implement. getContextual forwards a call to it after
 * two checks: a non-null last argument throws UnsupportedOperationException, and bit 0x2 of n
 * replaces the list with an empty one. For example, n = 2 passes EmptyLists.empty(), while n = 0
 * passes the list as given.
 */
package app.contextual;

import collections.EmptyLists;

import support.DeviceListAdapter;

import requests.ContextualRequest;

import results.ContextualResult;

import java.util.List;

public abstract class ContextualProvider {
    /**
     * The DeviceListAdapter argument is ignored; it only selects this public constructor.
     */
    public ContextualProvider(DeviceListAdapter marker) {
        this();
    }

    private ContextualProvider() {}

    public abstract ContextualResult contextualize(ContextualRequest request, List types);

    /* synthetic */ public static ContextualResult getContextual(
            final ContextualProvider provider, final ContextualRequest contextualRequest,
            List list, int n, final Object o) {
        if (o != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getContextual");
        }
        list = (List) (((n & 0x2) != 0x0) ? EmptyLists.empty() : list);
        return provider.contextualize(contextualRequest, list);
    }
}
