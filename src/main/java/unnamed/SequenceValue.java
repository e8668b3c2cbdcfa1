/*
 * Element with tag 16 carrying one integer, read with the reader's length decoder and written as
 * the tag byte followed by a varint.
 */
package unnamed;

public class SequenceValue extends Element {
    private int value;

    public SequenceValue(int n) {
        super((byte) 16);
        this.value = n;
    }

    public SequenceValue(ByteReader reader) {
        super((byte) 16);
        this.value = reader.readLength();
    }

    public void write(OutputBuffer buf) {
        buf.writeByte(16);
        buf.writeVarInt(this.value);
    }
}
