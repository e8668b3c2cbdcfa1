/*
 * Holds a shared key-to-string table. loadStrings fills it from a stream of length pairs followed
 * by two strings, one of all keys and one of all values. lookup loads the bundled resource
 * lang.res the first time the table is empty and returns an error-marked key when a string cannot
 * be found. lookupWithDefault turns those markers into a caller-given default.
 */
package bank;

import java.io.InputStream;
import java.util.Hashtable;

import unnamed.ByteReader;

/**
 * Extremely simple localizer.
 */
 
public final class Localizer {
    
    private static Hashtable strings = new Hashtable();
    
    public static void loadStrings(ByteReader reader) {
        synchronized (strings) {
            try {
                reader.readLength(); // leading length, not used
                int keyLen, valLen;
                int countvalues = reader.readLength();
                // The key and value lengths come first, one pair per entry, in entry order.
                int[] keys = new int[countvalues];
                int[] values = new int[countvalues];
                for (int i = 0; i < countvalues; i++) {
                    keyLen = reader.readLength();
                    valLen = reader.readLength();
                    keys[i] = keyLen;
                    values[i] = valLen;
                }
                // The keys are sliced out by running offsets; for example, key lengths 2 and 1
                // with k "abc" give keys "ab" and "c".
                String k = reader.readString();
                String v = reader.readString();
                int nextKey = 0, nextVal = 0;
                for (int i = 0; i < countvalues; i++) {
                    String key = k.substring(nextKey, nextKey + keys[i]);
                    String value = v.substring(nextVal, nextVal + values[i]);
                    strings.put(key, value);
                    nextKey += keys[i];
                    nextVal += values[i];
                }
            } catch (Exception ex_) {
                // Entries put before a failure stay in the table.
                ex_.printStackTrace();
            }
        }
    }

    public synchronized static String lookup(String key) {
		// An empty table triggers a load of the bundled strings.
		if (strings.size() == 0) {
			try {
				if (MBank.instance != null) {
					strings = new Hashtable();
					InputStream is_ = MBank.instance.getClass().getResourceAsStream("/" + "lang.res");
					loadStrings(new ByteReader(is_));
					is_.close();
				}
			} catch (Exception ex_) {
				ex_.printStackTrace();
			}
		}    
        
        synchronized (strings) {
            if (strings.size() == 0) {
                // The markers are #Err0 for an empty table, #Err1 for a missing key and #Err2 for
                // a null value.
                return "#Err0" + key;
            }
            if (!strings.containsKey(key)) {
                return "#Err1" + key;
            }
            String str = (String)strings.get(key);
            return (str != null) ? str : "#Err2" + key;
        }
    }        
    
    /** Back to the bundled strings alone; a script read next lays its own over them. */
    public static void reset() {
        strings.clear();
        lookup("");
    }

    public synchronized static String lookupWithDefault(String key, String deflt) {
       String result = lookup(key);
       // Any #Err marker from lookup is replaced by deflt.
       return (result.startsWith("#Err")) ? deflt : result;
    }
}
