/*
 * Item list with tag 3 built from a given Vector of items.
 */
package unnamed;

import java.util.Vector;

public final class ValueList extends VectorItem {
    public ValueList(Vector items) {
        super((byte) 3, items);
    }
}
