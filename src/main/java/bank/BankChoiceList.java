/*
 * Builds and queries a selectable list of the records kept in a CardStore, followed by any
 * redirect entries from extraItems and an optional final entry labelled extraLabel. buildChoices
 * reads every record through the store's enumeration, caches the records in store.items in list
 * order and restores the store's saved selection. The query methods then map the list's selected
 * position back onto store.items, and getSelectedRecord and getSelectedLabel also write that
 * position into the store's index through syncSelection. storeVersion keeps the store version seen
 * at build time, so isStoreChanged can tell when the list is out of date.
 */
package bank;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.ProcessingException;

public final class BankChoiceList extends ContentNode {
    CardStore store;
    String title;
    String storeKey;
    String storeId;
    String extraLabel;
    String subtitle;
    /**
     * RedirectInfo entries whose kind is appended after the records; their count is subtracted
     * when working out where the records end.
     */
    Vector extraItems = new Vector();
    int choiceType = Choice.EXCLUSIVE;
    ChoiceGroup choices;
    /**
     * Store version read at the start of the last buildChoices that did not reuse a cached list.
     */
    private int storeVersion;
    /**
     * When set, buildChoices reuses the ChoiceGroup of CardListScreen.activeScreen and
     * restoreSelection leaves its selection alone.
     */
    public boolean fromCache = false;
    public final String getTitle() {
    	// Goes through getSelectedRecord, so it also copies the list selection into the store
    	// index; gives the record's detail, or null when the selection maps to no record.
    	if(getSelectedRecord() != null) {
    		return getSelectedRecord().detail;
    	} else {
    		return null;
    	}
    }

    final void ensureStore() {
        if (this.store == null) {
            try {
                this.store = CardStore.open(this.storeId);
            } catch (Exception e) {
            }
        }
    }

    final boolean isEmpty() {
        if (this.choices != null) {
            // Empty when the list holds no more entries than the trailing ones: with two extra
            // items and a non-empty extraLabel, a list of size 3 or less has no record.
            if (this.choices.size() <= this.extraItems.size() + (this.extraLabel == null || this.extraLabel.equals("") ? 0 : 1)) {
                return true;
            }
            return false;
        }
        // Without a built list, the store's enumeration is asked directly; a store that is not
        // open counts as empty.
        try {
            RecordEnumeration enmr = this.store.enumerate();
            return enmr.numRecords() == 0;
        } catch (RecordStoreNotOpenException e) {
            return true;
        }
    }

    final boolean hasExtraSelected() {
        if (this.extraLabel == null || this.extraLabel.equals("")) {
            return false;
        }
        if (this.choices == null) {
            return false;
        }
        // The extraLabel entry is always appended last, so only the final position selects it.
        if (getSelectedRecordIndex(this.choices) == this.choices.size() - 1) {
            return true;
        }
        return false;
    }

    final boolean isAtEnd() {
        if (this.choices == null) {
            return true;
        }

        int ind = getSelectedRecordIndex(this.choices);
        // Records occupy positions 0 up to size minus the extras minus the label entry; with size
        // 5, one extra and a label, positions 3 and 4 and no selection (-1) all count as the end.
        if (ind >= (this.choices.size() - (this.extraLabel == null || this.extraLabel.equals("") ? 0 : 1)) - this.extraItems.size() || ind < 0) {
            return true;
        }
        return false;
    }

    final StoredRecord getSelectedRecord() {
        if (this.choices == null) {
            return null;
        }
        int ind = getSelectedRecordIndex(this.choices);
        // Saves the list position, possibly -1, as the store index before the bounds check.
        syncSelection();
        // store.items is in list order, so the position indexes it directly; extra and label
        // entries fall past its end and give null.
        if (ind < 0 || ind >= this.store.items.length) {
            return null;
        }
        return this.store.items[ind];
    }

    final String getSelectedLabel() {
        if (this.choices == null) {
            return this.store.name;
        }
        int ind = getSelectedRecordIndex(this.choices);
        syncSelection();
        if (ind < 0 || ind >= this.store.items.length) {
            return this.store.name;
        }
        if (!this.store.multiRecord) {
            return this.store.name;
        }
        // The first entry of counts above the position picks the name: with counts 3 and 5,
        // position 4 yields the second name in names.
        for (int i = 0; i < this.store.counts.length; i++) {
            if (ind < this.store.counts[i]) {
                return (String) this.store.names.elementAt(i);
            }
        }
        return this.store.name;
    }

    final boolean isStoreChanged() {
        if (this.storeVersion != this.store.getVersion()) {
            return true;
        }
        return false;
    }

    final ChoiceGroup buildChoices() {
        if (this.fromCache) {
            this.choices = CardListScreen.activeScreen.choices;
            this.item = this.choices;
            return this.choices;
        }
        // Read before building, so a store change during the build still shows as changed to
        // isStoreChanged.
        int version = this.store.getVersion();
        try {
            this.choices = new ChoiceGroup(this.label, this.choiceType, new String[0], null);
        } catch (Throwable e) {
            this.choices = new ChoiceGroup(this.label, Choice.EXCLUSIVE, new String[0], null);
        }
        this.item = this.choices;
        try { // add the stored records:
            RecordEnumeration records = this.store.enumerate();
            // Sized to the record count; records that fail to read or parse are skipped, which
            // leaves null slots at the end and keeps cnt equal to the next list position.
            this.store.items = new StoredRecord[records.numRecords()];
            int cnt = 0;
            if (records.numRecords() > 0) {
                while (records.hasNextElement()) {
                    try {
                        byte[] data = records.nextRecord();
                        StoredRecord record = new StoredRecord(data, this.store);
                        this.store.items[cnt++] = record;
                        // The label is computed with the record's own list position, which
                        // getLabel uses to pick the sub-store name in multi-record stores.
                        this.choices.append(record.getLabel(cnt - 1), null);
                    } catch (RecordStoreException e2) {
                    } catch (ProcessingException e3) {
                    }
                }
            }
            records.destroy();

            if (this.extraItems.size() > 0) {
                for (int i = 0;i < this.extraItems.size();i++) {
                    this.choices.append(((RedirectInfo) this.extraItems.elementAt(i)).kind, null);
                }
            }
            if (!(this.extraLabel == null || this.extraLabel.equals(""))) {
            	this.choices.append(this.extraLabel, null);
            }
        } catch (RecordStoreNotOpenException e4) {
        }

        try {
            restoreSelection();
        } catch (Exception e5) {
        }
        this.storeVersion = version;
        return this.choices;
    }

    final void restoreSelection() {
        if (this.fromCache) {
            return;
        }
        try {
            // Clamps the saved index down into store.items; if that fails, for example with no
            // items array, the index becomes 0, and a negative result is also raised to 0.
            while (this.store.getIndex() >= this.store.items.length) {
                this.store.setIndex(this.store.getIndex() - 1);
            }
        } catch (Exception e) {
            this.store.setIndex(0);
        }
        if (this.store.getIndex() < 0) {
            this.store.setIndex(0);
        }
        try {
            // Selecting position 0 of a list with no entries throws, which is caught and leaves no
            // selection.
            selectIndex(this.choices, this.store.getIndex(), true, true);
        } catch (IndexOutOfBoundsException e2) {
        }
    }

    public static void selectIndex(ChoiceGroup choices, int index, boolean withEvent, boolean includeDisabled) {
        // The selection is set unless deferSelection is on and includeDisabled is requested;
        // withEvent is not read.
        if (!MBank.deferSelection || !includeDisabled) {
            choices.setSelectedIndex(index, true);
        }
    }

    public static int getSelectedRecordIndex(ChoiceGroup choices) {
        if (choices == null) {
            return -1;
        }
        // For a multiple-choice group getSelectedIndex gives -1, so the flags are scanned and a
        // single flagged entry is used instead; with no flags or several flags the
        // getSelectedIndex result stands.
        int ind = choices.getSelectedIndex();
        boolean[] sel = new boolean[choices.size()];
        choices.getSelectedFlags(sel);
        int n = 0;
        int selInd = -1;
        for (int i = 0; i < sel.length; i++) {
            if (sel[i]) {
                n++;
                selInd = i;
            }
        }
        if (n == 1) {
            ind = selInd;
        }
        return ind;
    }

    final void syncSelection() {
        this.store.setIndex(getSelectedRecordIndex(this.choices));
    }

    /**
     * Passes the event to the store's parent, if any, with the same screen and view.
     */
    public final void handleEvent(BaseScreen screen, ScreenView view) {
        if (this.store.parent != null) {
            this.store.parent.onEnter(screen, view);
        }
    }
}
