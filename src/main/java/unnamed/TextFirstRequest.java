package unnamed;

import bank.MessageForm;
import bank.ScreenView;

/**
 * Sends a plain request as a text SMS and waits for the bank's answer: the sent form shows the
 * text first, then leads to the wait screen of a MessageController.
 */
public final class TextFirstRequest extends SmsSender {
    public TextFirstRequest(String url, TextPayload payload, ScreenView back) {
        super(url, payload);
        this.back = back;
    }

    public final void run() {
        final MessageController waiting = new MessageController(this.back, this.back, this.back);
        if (this.send()) {
            new MessageForm(waiting, this.back, this).show();
        }
    }
}
