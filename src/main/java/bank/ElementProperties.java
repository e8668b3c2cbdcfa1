package bank;

/**
 * Answers a few '_' keys from the screen's fields. All other keys go to MBank.params, including
 * its defaulting and write-back.
 */
public final class ElementProperties extends Resolver
{
    private final ListScreen element;

    public ElementProperties(ListScreen element)
    {
        this.element = element;
    }

    public final String getValue(String key, boolean flag, String defaultValue)
    {
        if(key.equals("_name"))
            return ((BaseScreen) element).caption;
        if(key.equals("_templateid"))
            return ((BaseScreen) element).formId;
        if(key.equals("_type"))
            return (new StringBuffer()).append("").append(((BaseScreen) element).type).toString();
        if(key.equals("_caption"))
            return ((BaseScreen) element).mainListName;
        if(key.equals("_help"))
            return ((BaseScreen) element).formName;
        return MBank.params.getValueOrDefault(key, defaultValue);
    }
}
