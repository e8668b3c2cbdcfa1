/*
 * Tag-15 element with a base-128 index and two length-prefixed arrays, secret then state; write
 * emits the tag, then the fields in the order the constructor reads them.
 */
package unnamed;

public final class KeyPairItem extends Element {

    public int index;

    public byte[] secret;

    public byte[] state;

    public KeyPairItem(ByteReader reader) {
        super((byte) 15);
        this.index = reader.readLength();
        this.secret = reader.readBytes(reader.readLength());
        this.state = reader.readBytes(reader.readLength());
    }

    public final void write(OutputBuffer out) {
        out.writeByte(15);
        out.writeVarInt(this.index);
        out.writeVarInt(this.secret.length);
        out.writeRaw(this.secret);
        out.writeVarInt(this.state.length);
        out.writeRaw(this.state);
    }
}
