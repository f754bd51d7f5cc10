/*
 * Base for named byte values. It passes the sensitive flag to ValueBase and keeps the given name
 * as it is.
 */
package app.bytes;

import values.ValueBase;

public abstract class NamedByteValue extends ValueBase {
    private final String name;

    protected NamedByteValue(final boolean sensitive, String name) {
        super(sensitive);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
