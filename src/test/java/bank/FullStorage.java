package bank;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Stands in for a phone whose storage is full: a record store that takes no more bytes. */
final class FullStorage extends MemoryRecordStoreManager {
	public int getSizeAvailable(RecordStoreImpl store) {
		return 0;
	}

	/** Makes the named record store full, or gives it back the emulator's storage. */
	static void set(String name, boolean full) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		Field manager = RecordStoreImpl.class.getDeclaredField("recordStoreManager");
		manager.setAccessible(true);
		manager.set(store, full ? new FullStorage() : MIDletBridge.getRecordStoreManager());
		store.closeRecordStore();
	}
}
