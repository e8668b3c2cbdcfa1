/*
 * Represents one stored card record with a label, a detail, an optional suffix and a weight, and
 * converts it to and from the byte form kept in a record store. The byte constructor and serialize
 * mirror each other: fields are written and read in the same order, and every byte is XORed with
 * 90 on the way out and back. getLabel and toString build the text shown in a list, using a
 * per-store delimiter setting.
 */
package bank;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import unnamed.ByteReader;
import unnamed.OutputBuffer;
import unnamed.ProcessingException;

public final class StoredRecord {
    public String label;
    public String detail;
    public String suffix;
    public int weight;
    private CardStore owner;

    public StoredRecord(String label, String detail, int weight, CardStore owner) {
        this.label = label;
        this.detail = detail;
        this.weight = weight;
        this.owner = owner;
    }

    public StoredRecord(String label, String detail, String suffix, int weight, CardStore owner) {
        this.label = label;
        this.detail = detail;
        this.suffix = suffix;
        this.weight = weight;
        this.owner = owner;
    }

    public StoredRecord(byte[] data, CardStore owner) throws ProcessingException {
        byte[] dataClone = new byte[data.length];
        System.arraycopy(data, 0, dataClone, 0, data.length);
        for (int i = 0; i < dataClone.length; i++) {
            dataClone[i] = (byte) (dataClone[i] ^ 90);
        }

        ByteArrayInputStream in = new ByteArrayInputStream(dataClone);   //data is read from the byte array
        ByteReader br = new ByteReader(in);

        this.label = br.readString();
        this.detail = br.readString();
        this.weight = br.readLength();
        // The suffix is read only when at least two bytes remain after the weight; a shorter
        // remainder means there is none.
        if (br.position + 2 > dataClone.length) {
            this.suffix = null;
        } else {
            this.suffix = br.readString();
        }
        this.owner = owner;
    }

    public final String toString() {
        // Passes -1, so a multi-record store falls back to its own name for the delimiter lookup.
        return formatLabel(this.owner, -1);
    }

    private String formatLabel(CardStore store, int cardIndex) {
        String delim = " - ";
        if (store != null) {
            if (store.multiRecord) {
                String ownerId;
                int index = cardIndex;
                CardStore owner = store;
                if (index < 0 || index >= owner.items.length) {
                    ownerId = owner.name;
                } else if (!owner.multiRecord) {
                    ownerId = owner.name;
                } else {
                    int indexInCard = index;
                    ownerId = owner.name;
                    // The first entry of counts above the card index picks the sub-store name, and
                    // CardStore.find swaps in that store when it exists.
                    for (int i = 0; i < owner.counts.length; i++) {
                        if (indexInCard < owner.counts[i]) {
                            ownerId = (String) owner.names.elementAt(i);
                            break;
                        }
                    }
                }
                CardStore found;
                if (ownerId != null && (found = CardStore.find(ownerId)) != null) {
                    store = found;
                }
            }
            // The "<name>_delimeter" setting overrides the store's lastName; a null result falls
            // back to " - ".
            delim = MBank.settings.getValueOrDefault(store.name + "_delimeter", store.lastName);
        }
        if (delim == null) {
            delim = " - ";
        }
        // A delimiter longer than four characters is treated as a template and expanded against
        // this record by ParamResolver instead of joining the fields.
        if (delim.length() > 4) {
            return new ParamResolver(this).expand(delim, false);
        }
        String text = this.label + delim + this.detail;
        if (this.suffix != null) {
            text = text + delim + this.suffix;
        }
        // Two empty fields with an empty delimiter give "", which becomes a single space so the
        // entry is never empty.
        if (text.equals("")) {
            text = " ";
        }
        return text;
    }

    public final String getLabel(int cardIndex) {
        return formatLabel(this.owner, cardIndex);
    }

    public final byte[] serialize() {
        ByteArrayOutputStream byteslist = new ByteArrayOutputStream();
        OutputBuffer out = new OutputBuffer(byteslist);
        // A missing label or detail is replaced with a placeholder on the record itself before
        // writing.
        if (this.label == null) {
            this.label = "Err1";
        }
        if (this.detail == null) {
            this.detail = "Err2";
        }
        out.writeText(this.label);
        out.writeText(this.detail);
        out.writeVarInt(this.weight);
        if (this.suffix != null) {
            out.writeText(this.suffix);
        }
        byte[] result = byteslist.toByteArray();
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (result[i] ^ 90);
        }
        return result;
    }
}
