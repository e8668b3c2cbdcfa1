package bank;

import javax.microedition.rms.RecordFilter;

/**
 * Accepts the ParamStore records whose NameValue name is the given name.
 */
final class RecordMatcher implements RecordFilter {
    private final ParamStore store;
    private final String name;

    RecordMatcher(ParamStore store, String name) {
        this.store = store;
        this.name = name;
    }

    public final boolean matches(byte[] candidate) {
        return new NameValue(this.store, candidate).name.equals(this.name);
    }
}
