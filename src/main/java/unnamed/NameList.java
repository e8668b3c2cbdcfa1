/*
 * Item list with tag 4 built from a reader, from a Vector, or from a name and value pair stored as
 * two TextValues; getName reads back the first item.
 */
package unnamed;

import java.util.Vector;

public final class NameList extends VectorItem {
    public NameList(ByteReader reader) throws BadMessageFormatException {
        super(reader, (byte) 4);
    }

    public NameList(Vector items) {
        super((byte) 4, items);
    }

    /**
     * Throws if the list is empty or its first item is not a TextValue.
     */
    public final String getName() {
        return ((TextValue) this.items.elementAt(0)).getText();
    }

    public NameList(String name, String value) {
        super((byte) 4);
        try {
            this.items.addElement(new TextValue(name));
            this.items.addElement(new TextValue(value));
        } catch (ProcessingException e) {
            e.printStackTrace();
        }
    }
}
