/*
 * Raw-byte primitive for the wire stream: it encodes itself through WireOutputStream, passing 3
 * together with the flag. Static helpers write byte ranges and compute sizes without needing an
 * instance.
 */
package app.wire;

import java.io.IOException;

public class BytesWriter extends BytesWriterBase {
    BytesWriter(byte[] b, boolean z) {
        super(b, z);
    }

    @Override
    WirePrimitive toWirePrimitive() {
        // A primitive is its own primitive form, so no conversion is needed.
        return this;
    }

    @Override
    void encode(WireOutputStream cd, boolean z) throws IOException {
        cd.writeEncoding(z, 3, this.contents);
    }

    @Override
    int encodedLength(boolean z) {
        // The length depends only on the flag and on the byte count, not on the contents.
        return WireOutputStream.getEncodingLength(z, this.contents.length);
    }

    @Override
    boolean isConstructed() {
        return false;
    }

    /**
     * Same as writeBytesField, but passes the extra byte b to writeEncodingWithPad.
     */
    static void writeBytesWithTag(WireOutputStream cd, boolean z, byte b, byte[] array, int offset, int length) throws IOException {
        cd.writeEncodingWithPad(z, 3, b, array, offset, length);
    }

    static void writeBytesField(WireOutputStream cd, boolean z, byte[] array, int offset, int length) throws IOException {
        cd.writeEncodingRange(z, 3, array, offset, length);
    }

    /**
     * Size from the flag and the length n alone, matching encodedLength.
     */
    static int computeSizeWithTag(boolean b, int n) {
        return WireOutputStream.getEncodingLength(b, n);
    }
}
