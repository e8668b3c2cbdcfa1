/*
 * Item list with tag 1 that takes the given Vector as its items.
 */
package unnamed;

import java.util.Vector;

public final class KeyList extends VectorItem {
    public KeyList(Vector items) {
        super((byte) 1);
        this.items = items;
    }
}
