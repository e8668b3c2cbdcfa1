/*
 * Tag-10 element: a base-128 integer then length-prefixed bytes, written after the tag in the
 * order the constructor reads them.
 */
package unnamed;

public final class IntBytesItem extends Element {

    public int value;
    public byte[] data;

    public IntBytesItem(ByteReader reader) {
        super((byte) 10);
        this.value = reader.readLength();
        this.data = reader.readBytes(reader.readLength());
    }

    public final void write(OutputBuffer out) {
        out.writeByte(10);
        out.writeVarInt(this.value);
        out.writeVarInt(this.data.length);
        out.writeRaw(this.data);
    }
}
