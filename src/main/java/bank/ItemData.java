/*
 * Reads one item from a byte reader: an id and a title, then a key and a note for type 5 or a
 * value for type 6, then one further string.
 */
package bank;

import unnamed.ByteReader;

public final class ItemData {

    String id, key, title, value, note;
    
    ItemData(ByteReader reader, int type) {  
        id = reader.readString();
        title = reader.readString();
        if (type == 5) {
            key = reader.readString();
            note = reader.readString();            
        } else if (type == 6) {
            value = reader.readString();
        }
        // trailing string is skipped
        reader.readString();
    }
}
