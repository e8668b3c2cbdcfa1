/*
 * Element with tag 14 whose whole encoding is the single byte 14.
 */
package unnamed;

public final class NullValue extends Element {
    public NullValue(byte dummy) {
        super((byte) 14);
    }

    public NullValue() {
        super((byte) 14);
    }

    public final void write(OutputBuffer buf) {
        buf.writeByte(14);
    }
}
