/*
 * Tag-12 element holding one length-prefixed byte array; write emits the tag, the length via
 * writeVarInt, then the raw bytes.
 */
package unnamed;

public final class ByteArrayItem extends Element {

    public byte[] data;

    public ByteArrayItem(ByteReader reader) {
        super((byte) 12);
        this.data = reader.readBytes(reader.readLength());
    }

    public final void write(OutputBuffer out) {
        out.writeByte(12);
        out.writeVarInt(this.data.length);
        out.writeRaw(this.data);
    }
}
