/*
 * Holds a string as a Value with tag 0; it is written as encodeText's bytes behind a length header
 * and read back through ByteReader.decodeString.
 */
package unnamed;

public final class TextValue extends Value {
    private String text;

    public final String getText() {
        return text;
    }

    public TextValue(String text) {
        super((byte) 0);
        this.text = text;
    }

    public TextValue(ByteReader reader, int length) {
        super((byte) 0);
        byte[] encoded;
        // A zero length gives an empty string without calling the decoder.
        if ((encoded = reader.readBytes(length)).length == 0) {
            this.text = "";
            return;
        }
        this.text = ByteReader.decodeString(encoded);
    }

    public final void write(OutputBuffer buf) throws BadMessageFormatException {
        byte[] encoded = OutputBuffer.encodeText(this.text);
        writeTag(buf, encoded.length);
        buf.writeRaw(encoded);
    }
}
