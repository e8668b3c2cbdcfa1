/*
 * Keeps strings in an array sized by initialize, which must run before add fills slots in order;
 * join expands every slot through the Resolver and concatenates them, while getItem expands one,
 * giving null for an empty slot.
 */
package bank;

public final class TextJoiner
{

    public final void add(String s)
    {
        items[count++] = s;
    }

    public final String join(Resolver resolver, boolean flag)
    {
        String result = "";
        for(int i = 0; i < items.length; i++)
        {
            result += resolver.expand(items[i], false);
        }

        return result;
    }

    public final String getItem(int i, Resolver resolver, boolean flag)
    {
        String item;
        if((item = items[i]) == null)
            return null;
        else
            item = resolver.expand(item, false);
        return item;
    }

    public final void initialize(int i)
    {
        count = 0;
        items = new String[i];
    }

    public String items[];
    private int count;
}
