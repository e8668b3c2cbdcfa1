/*
 * Package-visible fields describing one item; the constructor only sets required, to false.
 */
package bank;

public final class ItemRecord extends ContentNode
{
    String name;
    int constraints;
    int maxSize;
    int minSize;
    String value;
    String help;
    String caption;
    String inputMode;
    String format;
    boolean required;

    public ItemRecord()
    {
        required = false;
    }
}
