package unnamed;

import bank.MessageForm;
import bank.ScreenView;

/**
 * Sends a plain message as a text SMS with no answer awaited: the sent form shows the text first
 * and goes back to the calling screen.
 */
public final class TextFirstSender extends SmsSender {
    public TextFirstSender(String url, TextPayload payload, ScreenView back) {
        super(url, payload);
        this.back = back;
    }

    public final void run() {
        if (this.send()) {
            new MessageForm(this.back, this.back, this).show();
        }
    }
}
