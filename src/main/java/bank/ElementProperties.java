/*
 * Resolves keys for one list screen: five underscore keys read fields of the wrapped screen, the
 * type as text, and any other key goes to the shared parameter store with the caller's default.
 */
package bank;

public final class ElementProperties extends Resolver
{
    private final ListScreen element;

    public ElementProperties(ListScreen element)
    {
        this.element = element;
    }

    public final String getValue(String key, boolean rawValue, String defaultValue)
    {
        if(key.equals("_name"))
            return element.caption;
        if(key.equals("_templateid"))
            return element.formId;
        if(key.equals("_type"))
            return "" + element.type;
        if(key.equals("_caption"))
            return element.mainListName;
        if(key.equals("_help"))
            return element.formName;
        return MBank.params.getValueOrDefault(key, defaultValue);
    }
}
