/*
 * LCDUI List subclass passing its title and choice type straight through.
 */
package unnamed;

import javax.microedition.lcdui.List;

public final class ChoiceList extends List {

    public ChoiceList(String name, int type) {
        super(name, type);
    }
}
