/*
 * Presents several RecordEnumerations as one forward-only sequence, reading each to its end before
 * moving to the next. ind marks the enumeration being read; nextRecord and nextRecordId move it
 * past exhausted ones, while hasNextElement looks ahead without moving it. Backward movement,
 * updating, reset, rebuild and destroy do nothing here.
 */
package bank;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

final class CombinedRecordEnumeration implements RecordEnumeration {
    /**
     * The enumerations in reading order; the CardStore passed to the constructor is not kept.
     */
    private Vector Enums;
    private int ind = 0;

    CombinedRecordEnumeration(CardStore store, Vector enums) {
        this.Enums = enums;
    }

    public final int numRecords() {
        int cnt = 0;
        // Total of all parts, e.g. parts with 3, 0 and 2 records give 5.
        for (int i = 0; i < this.Enums.size(); i++) {
            cnt += ((RecordEnumeration) this.Enums.elementAt(i)).numRecords();
        }
        return cnt;
    }

    public final byte[] nextRecord() throws RecordStoreException {
        if (((RecordEnumeration) this.Enums.elementAt(this.ind)).hasNextElement()) {
            return ((RecordEnumeration) this.Enums.elementAt(this.ind)).nextRecord();
        }
        // The current part is exhausted, so the next one is tried; once ind passes the last part,
        // elementAt throws, so callers check hasNextElement first.
        this.ind++;
        return nextRecord();
    }

    public final byte[] previousRecord() {
        return new byte[0];
    }

    public final boolean hasNextElement() {
        return hasNext(this.ind);
    }

    private boolean hasNext(int startInd) {
        if (startInd >= this.Enums.size()) {
            return false;
        }
        if (((RecordEnumeration) this.Enums.elementAt(startInd)).hasNextElement()) {
            return true;
        }
        // Skips empty parts, so trailing empty parts do not report a further element.
        return hasNext(startInd + 1);
    }

    public final boolean hasPreviousElement() {
        return false;
    }

    public final void keepUpdated(boolean b) {
    }

    public final boolean isKeptUpdated() {
        return false;
    }

    public final void reset() {
    }

    public final void rebuild() {
    }

    public final void destroy() {
    }

    public final int nextRecordId() throws InvalidRecordIDException {
        if (((RecordEnumeration) this.Enums.elementAt(this.ind)).hasNextElement()) {
            return ((RecordEnumeration) this.Enums.elementAt(this.ind)).nextRecordId();
        }
        this.ind++;
        return nextRecordId();
    }

    public final int previousRecordId() {
        return 0;
    }
}
