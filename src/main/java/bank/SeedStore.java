package bank;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The shared SeededRandom, seeded from the clock and from the seed kept in the "SeedStore" record
 * store; save() replaces the kept seed with fresh output of the pool.
 */
public final class SeedStore extends SeededRandom {

    SeedStore() {
        setSeed(System.currentTimeMillis());
        try {
            RecordStore store = RecordStore.openRecordStore("SeedStore", true);
            if (store.getNumRecords() > 0) {
                addSeed(store.getRecord(1));
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public static void save() {
        byte[] seed = new byte[20];
        getInstance().fillBytes(seed);
        try {
            RecordStore store = RecordStore.openRecordStore("SeedStore", true);
            MBank.writeRecord(store, seed);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
}
