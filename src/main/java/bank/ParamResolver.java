package bank;

/**
 * Resolver over one StoredRecord, for a store's long delimiter template: {name}, {id}, {id2} and
 * {priority} give the record's fields.
 */
final class ParamResolver extends Resolver {
    private final StoredRecord record;

    ParamResolver(StoredRecord record) {
        this.record = record;
    }

    public final String getValue(String name, boolean rawValue, String defaultValue) {
        if (name.equals("name")) return this.record.label;
        if (name.equals("id")) return this.record.detail;
        if (name.equals("id2")) return this.record.suffix;
        if (name.equals("priority")) return "" + this.record.weight;
        return defaultValue;
    }
}
