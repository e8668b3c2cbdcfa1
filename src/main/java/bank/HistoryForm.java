package bank;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ByteReader;
import unnamed.ChoiceList;
import unnamed.Codec;
import unnamed.FormScreen;
import unnamed.ItemParser;
import unnamed.NameList;
import unnamed.OutputBuffer;
import unnamed.ProcessingException;
import unnamed.TextValue;

/**
 * History and favorites list; the entries are kept in the record store "allHistory".
 */
public final class HistoryForm extends ListScreen {
	private String emptyText;
 
	private int lastVersion = 0;
	
	private static String storeName = "allHistory";

    private static Vector history;
    
	public static int version = 0;

	/**
	 * Shown instead of the list when there are no entries.
	 */
	private FormScreen historyForm;

	private Hashtable recentKeys;
    
    /**
     * Constructor.
     * @param view_ navigator
     */
    HistoryForm(ScreenView view_) {
        super(view_);
    }

    /**
     * Release references.
     */
    public final void release() {
        super.release();
        recentKeys = null;
        historyForm = null;
    }

    /**
     * 
     * @param reader_ data reader
     */
    final void readFields(ByteReader reader_) {
        super.readFields(reader_);
        emptyText = reader_.readString();
        
        int count = reader_.readLength();
        recentKeys = new Hashtable();
        for (int i = 0; i < count; i++) {
            recentKeys.put(reader_.readString(), new Integer(1));
        }
    }

	/**
	 * Builds list.
	 * @see ListScreen#buildList
	 */
	public final void buildList() {
		if (list != null) {
            return;
        }
        list = new ChoiceList(mainListName, List.IMPLICIT);
		fillList();
		addCommands(list);
		fillList();
	}

	/**
	 * If there is no items in list - return message screen.
	 * @see ListScreen#buildDisplayable
	 */
	public final Displayable buildDisplayable() {
		buildList();
		if ((list == null) || (list.size() == 0)) {
			if (historyForm == null) {
				historyForm = new FormScreen(mainListName);
				historyForm.append(emptyText);
			}
			historyForm.addCommand(MBank.backCommand);
			historyForm.setCommandListener(this);
			return historyForm;
		} else {
			return list;
		}
	}
	
	/**
	 * Updates commands.
	 * @see BaseScreen#updateCommands
	 */
	public final void updateCommands() {
		if (list == null) {
			buildList();
		}
		super.updateCommands();
		fillList();
	}
	
	/**
	 * Refills the list from the history records when they have changed.
	 */
	private void fillList() {
		if (version == 0) {
			loadRecords();
		}
		if (lastVersion == version) {
			return;
		}
		if (list == null) {
			return;
		}

		list.deleteAll();

		int hLimit;
		try {
			hLimit = MBank.parseInt(MBank.settings.getValueOrDefault(formId + "_count", "" + 1000), 1000);
		} catch (NumberFormatException ex_) {
			hLimit = 1000;
		}

		// remaining number of entries allowed per key
		Hashtable uniques = new Hashtable();

		String key;
		Enumeration enu = recentKeys.keys();
		
		while (enu.hasMoreElements()) {
			key = (String) enu.nextElement();
			uniques.put(key, new Integer(readLimit(key)));
		}
        
		if (history.size() > 0) {
			int n = 0;
			boolean hasConstantForm = recentKeys.containsKey("#");
			for (int i = 0; (i < history.size()) && (n < hLimit); i++) {
				NameList entry = (NameList) history.elementAt(i);
				key = entry.getName();
				if (recentKeys.containsKey(key)) {
					// favorite entry: item 1 holds the form id
					if (hasConstantForm && key.equals("#")) {
						String formId_ = ((TextValue) entry.items.elementAt(1)).getText();
						if (isKnown(formId_)) {
							appendItem(entry, formId_);
							n++;
						} else {
							int bracket = formId_.indexOf("["); 
							if ((bracket >=0) && isKnown((formId_ = formId_.substring(0, bracket)))) {
								appendItem(entry, formId_);
								n++;
							}
						}
					} else if (uniques.containsKey(key) && (((Integer) uniques.get(key)).intValue() > 0)) {
						Image icon = null;
						try {
							icon = loadImage(
								((BaseScreen) registry.get(key)).imageKey);
						} catch (Exception exc_) {
							// shown without an icon
						}
						list.append(
							((TextValue) entry.items.elementAt(1)).getText(), icon);
						++n;
						int v = ((Integer) uniques.get(key)).intValue();
						--v;
                        uniques.put(key, new Integer(v));
					}
				}
			}
		}
		lastVersion = version;
	}
	
	/**
	 * Adds menu item
	 * @param entry history entry
	 * @param key form id whose image is used
	 */
	private void appendItem(NameList entry, String key) {
		Image icon = null;
		try {
			icon = loadImage(
				((BaseScreen) registry.get(key)).imageKey);
		} catch (IOException exc_) {
			// shown without an icon
		}
		list.append(
			((TextValue) entry.items.elementAt(2)).getText(), icon);
	}
	
	/**
	 * @return Records limit of key.
	 */
	private static int readLimit(String key) {
		int limit = 10;
		try {
			if ("#".equals(key)) {
				limit = 1000;
			}
			limit = MBank.parseInt(MBank.settings.getValueOrDefault(
							key + "_count",
							"" + limit),
						limit);
		} catch (Exception exc_) {
			exc_.printStackTrace();
		}
		return limit;
	}
	
	/**
	 * @return does exists form with such formId or not.
	 */
	private static boolean isKnown(String formId_) {
		return (BaseScreen.registry != null) && BaseScreen.registry.containsKey(formId_);
	}
	
	/**
	 * Shows details for element with index.
	 */
	public final void showDetails(ButtonItem button, int index) {
		AlertBuilder alert = new AlertBuilder(button.command.getLabel(), formName, null, AlertType.INFO);
		alert.timeout = Alert.FOREVER;
		MBank.showAlert(alert.getAlert(), getDisplayable());
	}

	/**
	 * Opens the form of the selected history entry, filled with the saved values.
	 * @param index list index
	 */
	protected final void selectItem(int index) {
		if (index == -1) {
			parent.goBack();
		}
		int elementIndex = findIndex(index);
		if (elementIndex != -1) {
			NameList entry = (NameList) history.elementAt(elementIndex);
			String formId = ((TextValue) entry.items.elementAt(0)).getText();
			int favorite = 0;
			if (formId.equals("#")) {
				formId = ((TextValue) entry.items.elementAt(1)).getText();
				favorite = 1;
			}
			DataForm dataForm = (DataForm) BaseScreen.findById(formId);
			if (dataForm == null) {
				if (formId.indexOf("[") >= 0) {
					formId = formId.substring(0, formId.indexOf("["));
					dataForm = (DataForm) BaseScreen.findById(formId);
				}
				
				if (dataForm == null) {
					if (favorite == 1) {
						return;
					}
					dataForm = (DataForm) (BaseScreen.findById("T"));
				}
			}
			if (dataForm != null) {
				// drop the widgets left from the previous use
				if (dataForm.items != null) {
					for (int i = 0; i < dataForm.items.length; i++) {
						ContentNode field = dataForm.items[i];
						if (field != null) {
							field.item = null; 
						}
					}
					dataForm.built = false;
				}
				dataForm.buildForm();
				dataForm.setItems(entry.items);
				dataForm.attach(this);
				if (dataForm.refreshFields()) {
					MBank.show(dataForm.getDisplayable());
				}
			}
		}
	}
	
	/**
	 * Handles the delete command by asking for confirmation;
	 * other commands are handled by the list screen.
	 * @param button pressed button
	 * @param index selected list element
	 */
	public final void handleAction(ButtonItem button, int index) {
		switch (button.type) {
		case 6 :
			if (index == -1) {
				parent.goBack();
			}
			int elementIndex = findIndex(index);
			if (elementIndex != -1) {
				NameList entry = (NameList) history.elementAt(elementIndex);
				int n = entry.getName().equals("#") ? 2 : 1;
				String elName = ((TextValue) entry.items.elementAt(n)).getText();
				new ConfirmScreen(this, 
						(entry.getName().equals("#") ?
								Localizer.lookup("$TFavDel") :
                                Localizer.lookup("$TResDel")) +
							"\"" + elName + "\"?", 
						MBank.display.getCurrent(), 
						new Integer(elementIndex), 
						5);
			}
			return;
        default:
            break;
		}
		super.handleAction (button, index);
	}
	
	/**
	 * Finds history element for list index; because use different modes.
	 * @param j - list index.
	 * @return history element index.
	 */
	private int findIndex(int j) {
		int n = -1;
        boolean hasConstantForm = recentKeys.containsKey("#");
		for (int i = 0; i < history.size(); i++) {
			NameList entry = (NameList) history.elementAt(i);
			if (hasConstantForm && entry.getName().equals("#")) { // special form
				String formId_ = ((TextValue) entry.items.elementAt(1)).getText();
				if (isKnown(formId_)) {
					if (++n == j) {
						return i;
					}
				} else {
					int bracket = formId_.indexOf("["); 
					formId_ = (bracket >=0) ? formId_.substring(0, bracket) : formId_; 
					if (isKnown(formId_) && (++n == j)) {
						return i;
					}
				}
			} else if (recentKeys.containsKey(entry.getName())) {
				if (++n == j) {
					return i;
				}
			}
		}
		return -1;
	}
    
    /**
     * Saves the history: 16 random bytes followed by the serialized
     * entries XOR-ed with them.
     */
    public static void saveRecords() {
    	RecordStore record = null;
    	try {
			record = RecordStore.openRecordStore(storeName, true);
			OutputBuffer os = new OutputBuffer();
        if (history != null) {
            int hsize = history.size();
            os.writeVarInt(hsize);
            for (int i = 0; i < hsize; i++) {
                ((NameList)history.elementAt(i)).write(os);
            }   
        } else {
            os.writeVarInt(0);
        }
        byte[] kvData = os.toByteArray();
        byte[] rndBuff = Codec.randomBytes(16);
        byte[] result = new byte[kvData.length + 16];
        System.arraycopy(rndBuff, 0, result, 0, 16);
        for (int i = 0; i < kvData.length; i++) {
            kvData[i] = (byte) (kvData[i] ^ rndBuff[i & 0xF]);
        }
        System.arraycopy(kvData, 0, result, 16, kvData.length);
        MBank.writeRecord(record, result);
        MBank.updateFreeSpace(record.getSizeAvailable());
		} catch (RecordStoreException ex_) {
			// history is not saved
		} catch (ProcessingException ex_) {
			// history is not saved
		} finally {
			try { if (record != null) record.closeRecordStore(); } catch (RecordStoreException ex_) { }
		}
	}

    /**
     * Loads the history written by {@link #saveRecords}; on failure the history is empty.
     */
    public static void loadRecords() {
		version++;
		history = new Vector();
		RecordStore record = null;
	try {
			record = RecordStore.openRecordStore(storeName, true);
			byte[] data = record.getRecord(1);
			int codedLength = data.length - 16;
			byte[] recordData = new byte[codedLength];
			byte[] rndBuff = new byte[16];
			System.arraycopy(data, 0, rndBuff, 0, 16);
			System.arraycopy(data, 16, recordData, 0, recordData.length);
			for (int i = 0; i < recordData.length; i++) {
			recordData[i] = (byte) (recordData[i] ^ rndBuff[i & 0xF]);
			}
			ByteReader reader = new ByteReader(recordData);
			int count = reader.readLength();
			for (int i = 0; i < count; i++) {
            history.addElement(ItemParser.parse(reader));
			}
    	MBank.updateFreeSpace(record.getSizeAvailable());
		return;
        } catch (RecordStoreException ex_) {
		// falls through to an empty history
        } catch (ProcessingException ex_) {
		// falls through to an empty history
        } finally {
			try { if (record != null) record.closeRecordStore(); } catch (RecordStoreException ex_) { }
        }
        history = new Vector();
    }
	 
	/**
	 * Builds history element.
	 * @param nameL_ - element
	 * @param isParsing - when true, REQ and REQP entries are not recorded
	 */
	public static void addRecord(NameList nameL_, boolean isParsing) {
		String key = ((TextValue) nameL_.items.elementAt(0)).getText();
		if (isParsing && 
				(key.equals("REQ") || 
				key.equals("REQP"))) {
			return;
		}
		version++;

		if (history != null) {
			history.insertElementAt(nameL_, 0);
		} else {
			// not read yet: read the stored entries first, so saving keeps them
			loadRecords();
			history.insertElementAt(nameL_, 0);
		}
        
		int limit;
		int vCounter = 0;
		limit =readLimit(key);
		for (int i = 0; i < history.size(); ) {
            NameList el = (NameList) history.elementAt(i);
			if (key.equals(((TextValue)el.items.elementAt(0)).getText())) {
				if (++vCounter > limit) {
					history.removeElement(el);
				} else {
					i++;				
				}
			} else {
				i++;
			}
		}
	}

	/**
	 * Removes the history entry at the index and saves the history.
	 * @param index history element index
	 */
	public final void deleteItem(int index) {
		try {
			history.removeElementAt(index);
			version++;
			if (list.size() <= 1) {
				parent.goBack();
			}
			saveRecords();
		} catch (Exception e_) {
			e_.printStackTrace();
		}
		fillList();
	}

}
