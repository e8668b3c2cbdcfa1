package unnamed;

public final class KeyPairItem extends Element {

    public int index;

    public byte[] publicKey;

    public byte[] privateKey;

    public KeyPairItem(ByteReader reader) {
        super((byte) 15);
        this.index = reader.readLength();
        this.publicKey = reader.readBytes(reader.readLength());
        this.privateKey = reader.readBytes(reader.readLength());
    }

    public final void write(OutputBuffer out) {
        out.writeByte(15);
        out.writeVarInt(this.index);
        out.writeVarInt(this.publicKey.length);
        out.writeRaw(this.publicKey);
        out.writeVarInt(this.privateKey.length);
        out.writeRaw(this.privateKey);
    }
}
