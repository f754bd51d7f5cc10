/*
 * Named byte value marked not sensitive. Bytes go through ByteUtils.copy both when stored and when
 * returned by getBytes.
 */
package app.bytes;

import arrays.ByteUtils;

public class PlainByteValue extends NamedByteValue {
    private final byte[] bytes;

    public PlainByteValue(final byte[] bytes, final String name) {
        super(false, name);

        this.bytes = ByteUtils.copy(bytes);
    }

    public byte[] getBytes() {
        return ByteUtils.copy(bytes);
    }
}
