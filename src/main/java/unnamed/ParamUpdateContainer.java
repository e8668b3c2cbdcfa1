/*
 * An element with tag 5 holding parallel lists of parameter names and values. The constructor
 * reads a count, then that many name/value pairs through Value.read. write emits the tag, a
 * var-int count and the pairs in the same interleaved order, so params and values must stay the
 * same length.
 */
package unnamed;

import java.util.Vector;

public final class ParamUpdateContainer extends Element {
    public Vector params;
    public Vector values;

    public ParamUpdateContainer(final ByteReader byteReader) throws BadMessageFormatException {
        super((byte)5);
        this.params = new Vector();
        this.values = new Vector();
        // A count of zero leaves both lists empty.
        for (int n = byteReader.readLength(); n > 0; --n) {
            this.params.addElement(Value.read(byteReader));
            this.values.addElement(Value.read(byteReader));
        }
    }

    public final void write(final OutputBuffer outputBuffer) throws BadMessageFormatException {
        outputBuffer.writeByte(this.tag);
        outputBuffer.writeVarInt(this.params.size());
        for (int i = 0; i < this.params.size(); ++i) {
            ((Value)this.params.elementAt(i)).write(outputBuffer);
            ((Value)this.values.elementAt(i)).write(outputBuffer);
        }
    }
}
