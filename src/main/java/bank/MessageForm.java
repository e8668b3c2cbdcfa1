/*
 * Builds the confirmation screen shown after a message is sent. The screen shows the sender's text
 * together with MBank.sentMessage, and the combined text is also logged. The order of the two
 * parts depends on the sender's type. Pressing OK returns to okHandler, and pressing Cancel
 * returns to cancelHandler. When the sender is a SessionState, both commands lead to okHandler.
 */
package bank;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.FormScreen;
import unnamed.MessageController;
import unnamed.SessionState;
import unnamed.SmsSender;
import unnamed.TextFirstRequest;
import unnamed.TextFirstSender;

public final class MessageForm implements ScreenView, CommandListener {
    private FormScreen form;
    private ScreenView okHandler;
    private ScreenView cancelHandler;
    private boolean secure = false;

    public MessageForm(ScreenView okHandler, ScreenView cancelHandler, SmsSender smsSender) {
        // When the sender is a SessionState, Cancel is handled exactly like OK in commandAction.
        secure = smsSender instanceof SessionState;

        this.okHandler = okHandler;
        this.cancelHandler = cancelHandler;

        form = new FormScreen(MBank.title);

        String status = MBank.sentMessage;
        String message = "";

        // these senders put their own text before the status message
        if ((smsSender instanceof TextFirstSender) || (smsSender instanceof TextFirstRequest)
                ) {
            if (smsSender.text != null) {
                message = smsSender.text;
            }

            // The space is added even when the sender has no text, so those senders yield a
            // message that starts with a space.
            message += " ";
            message += status;
        } else {
            message = status;
            if (smsSender.text != null) {
                message += " " + smsSender.text;
            }
        }

        form.append(message);
        MessageController.logEvent(message);

        form.addCommand(MBank.cancelCommand);
        form.addCommand(MBank.okCommand);
        form.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        MBank.onUserActivity();

        // Commands from any other displayable are ignored.
        if (displayable == form) {
            if (command == MBank.cancelCommand && !secure) {
                cancelHandler.goBack();
            } else {
                okHandler.goBack();
            }
        }
    }

    public void show() {
        MBank.show(form);
    }

    public void goBack() {
        MBank.show(form);
    }

    public Displayable getDisplayable() {
        return form;
    }
}
