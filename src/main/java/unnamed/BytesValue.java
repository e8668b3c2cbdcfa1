/*
 * Holds raw bytes as a Value with tag 1, built from an array or read by length, and written as a
 * length header followed by the bytes unchanged.
 */
package unnamed;

public final class BytesValue extends Value {
    private byte[] bytes;

    public final byte[] getBytes() {
        return this.bytes;
    }

    public BytesValue(byte[] bytes) {
        super((byte) 1);
        this.bytes = bytes;
    }

    public BytesValue(ByteReader reader, int length) {
        super((byte) 1);
        this.bytes = reader.readBytes(length);
    }

    public final void write(OutputBuffer buf) throws BadMessageFormatException {
        writeTag(buf, this.bytes.length);
        buf.writeRaw(bytes);
    }
}
