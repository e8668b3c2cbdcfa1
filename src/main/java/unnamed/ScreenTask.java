/*
 * A SyncTask that can replay a pending result saved in SessionState. Both resumePending and goBack
 * first reload the state from the owner's data when an owner is set.
 */
package unnamed;

import bank.Owner;
import bank.ScreenView;

import javax.microedition.lcdui.Displayable;

public final class ScreenTask extends SyncTask {
    private Owner owner;
    private SessionState state;

    public final void setOwner(Owner owner) {
        this.owner = owner;
    }

    public ScreenTask(ScreenView ok, ScreenView main, ScreenView error, SessionState state) {
        super(ok, main, error);
        this.state = state;
    }

    public final Displayable getDisplayable() {
        return this.waitForm;
    }

    public final void resumePending() {
        if (owner != null) {
            state = (SessionState) owner.data;
        }
        if (state.mode == 0 && state.pending != null) {
            handleSaveResult(state.pending);
            state.pending = null;
        }
    }

    /**
     * Unlike resumePending, this falls back to the main screen when nothing is pending or the mode
     * is not 0.
     */
    public final void goBack() {
        if (owner != null) {
            state = (SessionState) owner.data;
        }
        if (state.mode == 0 && state.pending != null) {
            handleSaveResult(state.pending);
            state.pending = null;
        } else {
            mainScreen.show();
        }
    }
}
