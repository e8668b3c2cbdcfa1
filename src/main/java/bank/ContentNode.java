package bank;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import unnamed.ByteReader;

/**
 * Base class for the content items of a screen layout.
 */
public class ContentNode {

	/** Node type identifier. */
	public short type;
	/** Display label. */
	public String label;

	/** Lazily created UI item for this node. */
	public Item item = null;

	/**
	 * Reads a node from the given byte source.
	 *
	 * @param reader source reader.
	 * @return the node read, or null for an unknown node type.
	 */
	static ContentNode read(ByteReader reader) {
		// The type comes first and decides which fields follow. Each branch must read its fields
		// in exactly the stream order.
		short type = (short) reader.readLength();
		ContentNode result;
		ChoiceItem l;
		ItemRecord mi;

		switch (type) {
		case 5:
			result = l = new ChoiceItem();
			l.label = reader.readString();
			// The option count comes before the option records. Each ItemData is read with this
			// node's type.
			for (int numItems = reader.readLength(); numItems > 0; numItems--) {
				l.options.addElement(new ItemData(reader, type));
			}
			break;

		case 6:
			result = l = new ChoiceItem();
			l.label = reader.readString();
			l.label2 = reader.readString();
			l.key = reader.readString();
			// The default index is read before the choice type.
			l.defaultIndex = reader.readLength();
			l.choiceType = reader.readLength();
			for (int numItems = reader.readLength(); numItems > 0; numItems--) {
				l.options.addElement(new ItemData(reader, type));
			}
			break;

		case 1:
		case 2:
		case 3:
			result = new ContentNode();
			result.label = reader.readString();
			break;

		case 7:
			BankChoiceList cl;
			result = cl = new BankChoiceList();
			cl.label = reader.readString();
			cl.title = reader.readString();
			cl.storeKey = reader.readString();
			cl.storeId = reader.readString();
			// A leading "#" marks the list as hidden and is stripped, so "#cards" gives storeId
			// "cards".
			if (cl.storeId.startsWith("#")) {
				cl.fromCache = true;
				cl.storeId = cl.storeId.substring(1);
			}
			cl.extraLabel = reader.readString();
			// This string is read and discarded so the fields after it stay aligned.
			reader.readString(); // skipped
			cl.subtitle = reader.readString();
			cl.choiceType = reader.readLength();
			for (int numItems = reader.readLength(); numItems > 0; numItems--) {
				cl.extraItems.addElement(new RedirectInfo(reader));
			}
			// Runs only after all entries are loaded.
			cl.ensureStore();
			break;

		case 4:
			result = mi = new ItemRecord();
			mi.label = reader.readString();
			mi.name = reader.readString();
			mi.constraints = reader.readLength();
			// A value of 32 is stored as a DECIMAL field with the required flag set.
			if (mi.constraints == 32) {
				mi.constraints = TextField.DECIMAL;
				mi.required = true;
			}
			mi.maxSize = reader.readLength();
			mi.minSize = reader.readLength();
			mi.value = reader.readString();
			mi.help = reader.readString();
			mi.caption = reader.readString();
			mi.inputMode = reader.readString();
			mi.format = reader.readString();
			break;

		// For an unknown type, nothing after the type is consumed.
		default:
			return null;
		}

		// Set once here for every known branch.
		result.type = type;
		return result;
	}
}
