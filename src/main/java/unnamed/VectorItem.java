/*
 * Element made of a tag and a count-prefixed list of Values. The reading constructor takes the
 * count via readLength and calls Value.read that many times; write emits the tag, the count via
 * writeVarInt and each value in order.
 */
package unnamed;

import java.util.Vector;

public class VectorItem extends Element {

    public Vector items = new Vector();

    public VectorItem(byte tag) {
        super(tag);
    }

    public VectorItem(ByteReader reader, byte tag) throws BadMessageFormatException {
        super(tag);
        for (int count = reader.readLength(); count > 0; count--) {
            this.items.addElement(Value.read(reader));
        }
    }

    public VectorItem(byte tag, Vector items) {
        super(tag);
        this.items = items;
    }

    public void write(OutputBuffer out) throws BadMessageFormatException {
        out.writeByte(this.tag);
        out.writeVarInt(this.items.size());
        for (int i = 0; i < this.items.size(); i++) {
            ((Value) this.items.elementAt(i)).write(out);
        }
    }
}
