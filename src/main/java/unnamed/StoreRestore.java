/*
 * Reads a record snapshot from a message and adds its records to a named CardStore while parsing.
 * The message gives a mode, the store name and a record count, then for each record a name, two
 * Values and a type number.
 */
package unnamed;

import bank.CardStore;
import bank.StoredRecord;

import javax.microedition.rms.RecordStoreException;

public final class StoreRestore extends Element {
    private String recordName;

    public StoreRestore(ByteReader reader) throws BadMessageFormatException {
        super((byte) 13);
        int mode = reader.readLength();
        this.recordName = reader.readString();
        int count = reader.readLength();
        CardStore store = null;
        try {
            // If the store cannot be opened, store stays null; records are still read, so the
            // reader ends past this element.
            store = CardStore.open(this.recordName);
        } catch (RecordStoreException e) {
        }
        // Mode 0 resets the store and marks it dirty before records are added; other modes add to
        // what is already there.
        if (mode == 0 && store != null) {
            store.reset();
            store.markDirty();
        }
        while (count > 0) {
            String name = reader.readString();
            Value val1 = Value.read(reader);
            Value val2 = Value.read(reader);
            int type = reader.readLength();
            count--;
            if (store != null) {
                String strVal1;
                if (val1 instanceof TextValue) {
                    strVal1 = ((TextValue) val1).getText();
                } else {
                    // Non-text values become "$hex:" or "$card:" strings, which Value.fromString
                    // turns back into bytes or cards.
                    strVal1 = Value.asString(val1);
                }
                String strVal2;
                if (val2 instanceof TextValue) {
                    strVal2 = ((TextValue) val2).getText();
                } else {
                    strVal2 = Value.asString(val2);
                }
                StoredRecord record = new StoredRecord(name, strVal1, strVal2, type, store);
                try {
                    // A record that fails to add is dropped and the next one is read.
                    store.addRecord(record);
                } catch (RecordStoreException e2) {
                }
            }
        }
    }

    /**
     * Produces no bytes when written.
     */
    public final void write(OutputBuffer buf) {
    }
}
