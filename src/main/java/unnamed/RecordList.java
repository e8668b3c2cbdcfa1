package unnamed;

import java.util.Vector;

public final class RecordList extends Element {  
	private Vector entries;  
	private int version;  
	private String title;  

	public final void write(OutputBuffer b) throws BadMessageFormatException {  
		b.writeByte(tag);  
		b.writeByte(version);  
		b.writeText(title);  
		b.writeVarInt(entries.size());  
		for (int i = 0; i < entries.size(); i++) {  
			final Entry e = (Entry)entries.elementAt(i);  
			b.writeText(e.name);  
			e.first.write(b);  
			e.second.write(b);  
			b.writeVarInt(e.count);  
		}  
	}  

	/**
	 * Tag 13 is set here, not read, so the stream must already be past the tag. Each entry is read
	 * as name, first, second, count.
	 */
	public RecordList(ByteReader b) throws BadMessageFormatException {  
		super((byte)13);  
		entries = new Vector();  
		version = 0;  
		title = "";  
		version = b.readLength();  
		title = b.readString();  
		for (int i = b.readLength(); i > 0; i--)  
			entries.addElement(new Entry(b.readString(),Value.read(b),Value.read(b),b.readLength()));  
	}  

	static final class Entry {
		final String name;
		final Value first;
		final Value second;
		final int count;

		Entry(String name, Value first, Value second, int count) {
			this.name = name;
			this.first = first;
			this.second = second;
			this.count = count;
		}
	}
}
