/*
 * Common interface for the screens that MessageForm shows and returns to.
 */
package bank;

import javax.microedition.lcdui.Displayable;

public interface ScreenView {
    void show();
    void goBack();
    Displayable getDisplayable();
}
