package bank;

public final class ItemRecord extends ContentNode
{
    String name;
    int type2;
    int row;
    int column;
    String value;
    String help;
    String caption;
    String templateId;
    String format;
    boolean required;

    /**
     * required starts false; other fields keep default null or 0.
     */
    public ItemRecord()
    {
        required = false;
    }
}
