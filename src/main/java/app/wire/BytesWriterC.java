/*
 * Subclass of BytesWriterCBase that only forwards the bytes and flag.
 */
package app.wire;

public class BytesWriterC extends BytesWriterCBase {
    BytesWriterC(byte[] b, boolean z) {
        super(b, z);
    }
}
