/*
 * Keeps card records in a device record store, one CardStore per name, shared through a static
 * registry that open() checks before creating. A name joining parts with "+" makes a combined
 * store that owns no record store: it opens each part and enumerates them together, and adding to
 * it does nothing. A single store that does not exist yet is created and seeded from a bundled
 * resource. A version counter, bumped when a store is opened, a record is added, the index is
 * saved or markDirty() is called, lets list screens detect changes.
 */
package bank;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.ByteReader;
import unnamed.ProcessingException;

/**
 * Handles persistent storage for individual card entities.
 */
public final class CardStore {

	public String name="";
	private String storeName="MOBILE_BANK_R_card_storage";
	
	DataForm parent;


	StoredRecord[] items;
	String lastName = "";
	private int version = 0;
	public Vector names;
	public int[] counts;
	private int index = 0;
	private RecordStore store;
	public boolean multiRecord = false;
	
	static Vector stores;

	/**
	 * A combined store adds its parts' versions to its own, so a change in any part changes the
	 * total: own 1 with parts at 3 and 2 gives 6.
	 */
	public final int getVersion() {
		if (!multiRecord) return version;
		
		int ver=version;
		for (int i = 0; i < names.size(); i++) {
			CardStore s = find((String) names.elementAt(i));
				if (s != null)
					ver += s.getVersion();
		}
		return ver;

	}

	/**
	 * If the store is missing, it is created empty and the original error is rethrown, so the
	 * constructor goes on to seed the new store from the bundled resource.
	 */
	private void openStore() throws RecordStoreException {
		this.loadIndex();
		try {
			store = RecordStore.openRecordStore(storeName, false);
		} catch (RecordStoreException err) {
			store = RecordStore.openRecordStore(storeName, true);
			throw err;
		}
	}
	
	private void loadIndex(){
		// The index is read from settings under the store name, with "0" when unset.
		this.index=MBank.parseInt(MBank.settings.getValueOrDefault(this.storeName+".itemIndex","0"),0);
		this.version++;
	}
	
	/**
	 * Opens a card store for the given name.
	 *
	 * @param s record store name.
	 * @return store.
	 */
	public static CardStore open(String s) throws RecordStoreException {
		CardStore cardStore;
		if ((cardStore=CardStore.find(s))!=null) return cardStore; 
		cardStore=new CardStore(s);

		if (stores==null) stores=new Vector();

		stores.addElement(cardStore); 
		return cardStore;
	}

	/**
	 * Finds a card store by name.
	 *
	 * @param s store name.
	 * @return card store matching the name.
	 * @see #open(String)
	 */
	public static CardStore find(String s) {
		CardStore cardStore = null;

		if (stores == null) stores = new Vector();
		for (int i = 0; i < stores.size(); i++) {
			if (((CardStore) stores.elementAt(i)).name.equals(s)) 
				cardStore = (CardStore) stores.elementAt(i);
		}

		return cardStore;
	}

	private CardStore(String name) throws RecordStoreException {
		this.name = name;
		this.storeName="MBH2_"+name;
		// A "+" at position 0 does not count. For "a+b" the loop yields "a" (subpos 0, pos 1),
		// then "b" (subpos 2, pos 3), and stops at subpos 4.
		if (this.name.indexOf("+") > 0) {
			this.multiRecord = true;
			String part;

			for (int pos = 0,subpos = 0; subpos < this.name.length(); subpos = pos + 1) {
				pos=this.name.indexOf("+", subpos);
				if (pos == -1)
					pos = this.name.length();
				
				part = this.name.substring(subpos, pos);
				open(part);

				if (this.names == null)
					this.names = new Vector();
				this.names.addElement(part);

			}
			this.counts = new int[this.names.size()];
			this.loadIndex();
			return;
		}

		try {
			openStore();
			return;
		} catch (RecordStoreException e){
		}
		
		ByteReader reader;
		
		try {
			reader=MBank.openResource("/"+this.storeName+".bin");
		
			// Each record is length-prefixed and its bytes are XORed with 0x5A before parsing.
			// Reading stops when fewer than 4 bytes remain, and quietly on ProcessingException or
			// NullPointerException, keeping records already added.
			while (reader.available()>=4) {
					byte[] buffer=reader.readBytes(reader.readLength());
					for (int i=0;i<buffer.length;i++) buffer[i]=(byte)(buffer[i]^0x5A);
					this.addRecord(new StoredRecord(buffer,this));
			}
			this.version++;
		} catch (ProcessingException e){
			return;
		} catch (NullPointerException e) {
			return;
		}
	}

	final void saveIndex() throws RecordStoreException {
		MBank.settings.setValue(this.storeName+".itemIndex",this.index+"");
		this.version++; // bump version
		// Only single stores report free space and close their record store.
		if (this.multiRecord) return;

		MBank.updateFreeSpace(this.store.getSizeAvailable());
		this.store.closeRecordStore();
	}

	public final RecordStore getRecordStore() {
		if (this.multiRecord)
			return null;
		return this.store;
	}

	public final int addRecord(StoredRecord record) throws RecordStoreException {
		if (this.multiRecord) return -1;
	
		byte[] data=record.serialize();
		int last= store.addRecord(data, 0, data.length);
		version++;
		return last;
	}
	
	public final void markDirty(){
      version++;
    }

	public final void reset() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
                try {
		  RecordStore.deleteRecordStore(this.storeName);                  
                } catch (RecordStoreException e) {}
		// The deleted store cannot be reopened, so openStore() recreates it empty. Its rethrown
		// error is ignored here, and no reseeding happens.
		try {
			openStore();
		} catch (RecordStoreException e) {
		}
	
	}

	final RecordEnumeration enumerate() throws RecordStoreNotOpenException {
		if (this.multiRecord) {
		
		  if (this.multiRecord && this.lastName.equals("")) {
			  CardStore first = find((String) this.names.elementAt(0));
				if (first != null)
					this.lastName = first.lastName;
		  }
			Vector v=new Vector();
			for (int i = 0; i < this.names.size(); i++) {
			  CardStore part;
				if ((part = find((String) this.names.elementAt(i))) != null) {
					RecordEnumeration re1 = part.store.enumerateRecords(null, new RecordDateComparator(this), false);
					v.addElement(re1);
					int num = re1.numRecords();
					
					// counts holds running totals, so parts with 3 and 2 records give {3, 5}. A
					// missing part repeats the previous total.
					if (i != 0)
						num += this.counts[i - 1];
					this.counts[i] = num;
				} else {
					System.out.println("Not Found storage:" + (String) this.names.elementAt(i));
					if (i != 0)
						this.counts[i] = this.counts[i - 1];

				}
			}
			
			return new CombinedRecordEnumeration(this,v);
		}

		return this.store.enumerateRecords(null, new RecordDateComparator(this), false);
	}

	final void setIndex(int index) {
		this.index = index;
	}

	final int getIndex() {
		return this.index;
	}
	

}
