/*
 * An element with tag 7 holding a raw length-prefixed byte block. The constructor reads a length
 * and then that many bytes; write emits the tag, a var-int length and the bytes.
 */
package unnamed;

public final class MenuContainer extends Element {
    public byte[] payload;

    public MenuContainer(final ByteReader byteReader) {
        super((byte)7);
        this.payload = byteReader.readBytes(byteReader.readLength());
    }

    public final void write(final OutputBuffer outputBuffer) {
        outputBuffer.writeByte(7);
        outputBuffer.writeVarInt(this.payload.length);
        outputBuffer.writeRaw(this.payload);
    }
}
