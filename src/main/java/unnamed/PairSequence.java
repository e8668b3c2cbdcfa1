/*
 * Extends the sequence element with two extra counts, read after its own value and written back as
 * varints in the same order.
 */
package unnamed;

public final class PairSequence extends SequenceValue {
    private int first;
    private int second;

    public PairSequence() {
        super(0);
    }

    public PairSequence(ByteReader reader) {
        super(reader);
        this.first = reader.readLength();
        this.second = reader.readLength();
    }

    public final void write(OutputBuffer buf) {
        super.write(buf);
        buf.writeVarInt(first);
        buf.writeVarInt(second);
    }
}
