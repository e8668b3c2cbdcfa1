/*
 * Plain holder for an address header, a Vector of items, a count and a digest; the count is stored
 * as given, not taken from the Vector.
 */
package unnamed;

import java.util.Vector;

public class ExchangeBlock {
    public AddressField header;
    public Vector items;
    public int count;
    public byte[] digest;

    public ExchangeBlock() {
        this.items = new Vector();
    }

    public ExchangeBlock(AddressField header, Vector items, int count) {
        this.header = header;
        this.items = items;
        this.count = count;
    }
}
