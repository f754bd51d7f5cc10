/*
 * Subclass of BytesWriterABase that only forwards the bytes and flag.
 */
package app.wire;

public class BytesWriterA extends BytesWriterABase {
    BytesWriterA(byte[] b, boolean z) {
        super(b, z);
    }
}
