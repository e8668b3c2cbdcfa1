package bank;

import javax.microedition.rms.RecordComparator;

import unnamed.ProcessingException;

final class RecordDateComparator implements RecordComparator {

    RecordDateComparator(CardStore store) {
    }

    /**
     * Sorts records by ascending weight (the priority). If either record fails to parse, the two
     * compare as equal.
     */
    @Override
    public int compare(byte[] recordData1, byte[] recordData2) {
        try {
            StoredRecord r1 = new StoredRecord(recordData1, null);
            StoredRecord r2 = new StoredRecord(recordData2, null);
            return r1.weight > r2.weight ? 1 : (r1.weight < r2.weight ? -1 : 0);
        } catch (ProcessingException e) {
            return 0;
        }
    }
}
