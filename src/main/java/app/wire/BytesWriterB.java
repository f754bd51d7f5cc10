/*
 * Subclass of BytesWriterBBase that only forwards the bytes and flag.
 */
package app.wire;

public class BytesWriterB extends BytesWriterBBase {
    BytesWriterB(byte[] b, boolean z) {
        super(b, z);
    }
}
