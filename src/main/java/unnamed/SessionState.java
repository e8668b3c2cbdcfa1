package unnamed;

import bank.MBank;
import bank.MessageForm;
import bank.ScreenView;

import java.util.Vector;

/**
 * Sends a sealed request as a binary SMS and keeps the state of that exchange (MBank.requestState):
 * mode is 1 while the SMS goes out and 0 once the sender is done; pending holds the answer's items
 * when they arrive meanwhile, for the ScreenTask to handle when the sent form is left.
 */
public final class SessionState extends SmsSender {
    public int mode;
    public Vector pending;

    public SessionState() {
    }

    public SessionState(String url, TextPayload payload, ScreenView back) {
        super(url, payload);
        this.back = back;
    }

    public final void run() {
        this.mode = 1;
        MBank.requestState = this;
        final ScreenTask task = new ScreenTask(this.back, this.back, this.back, this);
        if (this.send()) {
            new MessageForm(task, this.back, this).show();
        }
        this.mode = 0;
    }
}
