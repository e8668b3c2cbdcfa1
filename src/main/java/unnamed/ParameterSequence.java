/*
 * Tag-2 vector element decoded into fields: two byte values, a text address wrapped in
 * AddressField and an optional text iteration count. write throws away the read items and rebuilds
 * exactly four from the fields, so a missing count is written as "0".
 */
package unnamed;

import java.util.Vector;

public final class ParameterSequence extends VectorItem {

    public byte[] keyBytes;

    public byte[] ivBytes;

    public AddressField midletId;

    public int iterations = 0;

    public ParameterSequence(ByteReader reader) throws BadMessageFormatException {
        super(reader, (byte) 2);
        if (this.items.size() < 3) {
            throw new BadMessageFormatException();
        }
        this.keyBytes = ((BytesValue) this.items.elementAt(0)).getBytes();
        this.ivBytes = ((BytesValue) this.items.elementAt(1)).getBytes();
        this.midletId = new AddressField(0, ((TextValue) this.items.elementAt(2)).getText());
        this.iterations = 0;
        if (this.items.size() > 3) {
            // Integer.parseInt throws NumberFormatException if the fourth text is not a decimal
            // integer.
            this.iterations = Integer.parseInt(((TextValue) this.items.elementAt(3)).getText());
        }
    }

    public final void write(OutputBuffer out) throws BadMessageFormatException {
        this.items = new Vector();
        this.items.addElement(new BytesValue(this.keyBytes));
        this.items.addElement(new BytesValue(this.ivBytes));
        this.items.addElement(new TextValue(this.midletId.getAddressString()));
        this.items.addElement(new TextValue("" + this.iterations));
        super.write(out);
    }
}
