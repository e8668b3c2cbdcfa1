/*
 * Wraps one nested Value under tag 2; reading parses the nested value straight after the header,
 * and writing emits a zero-length header then the nested value.
 */
package unnamed;

public final class CardValue extends Value {
    Value inner;

    public CardValue(ByteReader reader) throws BadMessageFormatException {
        super((byte) 2);
        this.inner = Value.read(reader);
    }

    public CardValue(Value inner) {
        super((byte) 2);
        this.inner = inner;
    }

    public final void write(OutputBuffer buf) throws BadMessageFormatException {
        writeTag(buf, 0);
        this.inner.write(buf);
    }
}
