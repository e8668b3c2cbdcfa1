/*
 * Runs a message exchange through MessageController and handles its result screens. handlePayload
 * starts a fresh Session before the inherited handling; handleSaveResult dispatches each received
 * element, then shows an info alert or the menu status; run clears the screen references and stops
 * the shared worker.
 */
package unnamed;

import bank.AlertBuilder;
import bank.BaseScreen;
import bank.Localizer;
import bank.MBank;
import bank.ScreenView;
import bank.Session;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

public class SyncTask extends MessageController implements Runnable {

    public SyncTask(ScreenView ok, ScreenView main, ScreenView error) {
        super(ok, main, error);
    }

    /**
     * Uses the screen attached to MBank.lastScreen, falling back to MBank.defaultScreen, as the
     * success, main and error screen alike.
     */
    public SyncTask(ScreenView okScreen) {
		BaseScreen screen;
        synchronized (this) {
            screen = null;
            if (MBank.lastScreen != null) {
                screen = BaseScreen.attach(MBank.lastScreen);
            }
            if (screen == null) {
                screen = MBank.defaultScreen;
            }
            this.onSuccess = screen;
            this.mainScreen = screen;
            this.errorScreen = screen;
        }
    }

    public SyncTask() {
    }

    public final void handlePayload(byte[] payload) {
        // A new, prepared Session replaces any earlier one before the inherited handling runs.
        this.session = new Session();
        this.session.prepare();
        super.handlePayload(payload);
    }

    public final void handleSaveResult(Vector messages) {
        // The flags are cleared first so values from an earlier batch cannot carry over.
        this.menuRefresh = false;
        this.localeChanged = false;
        this.statusText = "";
        this.hasErrors = false;
        this.clearPending = false;
        this.session.clear();
        MBank.requestState.pending = null;
        // Always takes the head and removes it after dispatch, so the Vector is empty when the
        // loop ends.
        while (messages.size() > 0) {
            dispatchContainer((Element) messages.elementAt(0));
            messages.removeElementAt(0);
        }
        // With clearPending set and no status text, a localized default message is used.
        if (this.clearPending && this.statusText.equals("")) {
            this.statusText = Localizer.lookup("$TCLRef");
        }
        // Without errors, the status is shown in a 10-second info alert and then cleared, so
        // showMenu gets empty text.
        if (!this.hasErrors) {
			AlertBuilder builder;
            (builder = new AlertBuilder(MBank.appTitle, this.statusText, null, AlertType.INFO)).setTimeout(10000);
            this.statusText = "";
            MBank.showAlert(builder.getAlert(), this.mainScreen.getDisplayable());
        }
        showMenu(this.statusText);
    }

	public void run() {
        this.onSuccess = null;
        this.mainScreen = null;
        this.errorScreen = null;
        this.okCommand = null;
        this.waitForm = null;
        MBank.worker.stop();
    }
}
