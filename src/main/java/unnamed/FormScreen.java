/*
 * A Form from the device UI library that only passes its title on.
 */
package unnamed;

import javax.microedition.lcdui.Form;

public final class FormScreen extends Form {
    public FormScreen(String title) {
        super(title);
    }
}
