/*
 * Named byte value marked sensitive. Bytes go through ByteUtils.copy both when stored and when
 * returned by getBytes.
 */
package app.bytes;

import arrays.ByteUtils;

public class SensitiveByteValue extends NamedByteValue {
    private final byte[] bytes;

    public SensitiveByteValue(final byte[] bytes, final String name) {
        super(true, name);

        this.bytes = ByteUtils.copy(bytes);
    }

    public byte[] getBytes() {
        return ByteUtils.copy(bytes);
    }
}
