/*
 * Shows a confirmation or message screen whose text, commands and OK action depend on a dialog
 * type from 0 to 7, and carries out the chosen command. The object registers itself as the
 * screen's command listener; Back and most OK actions hand control on through runAction, while OK
 * in types 2, 3 and 7 reloads the application. Message dialogs without caller text confirm
 * themselves once a background thread reaches the deadline. screen is set to null after the first
 * handled command, so later OK events, the timer's included, do nothing.
 */
package bank;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.FormScreen;

public final class ConfirmScreen implements Runnable, CommandListener {
    private FormScreen screen;
    /**
     * Chooses both the layout in setup and the OK action in commandAction.
     */
    private int dialogType;
    /**
     * Cast per type: MBank for 0, 2, 3 and 7, DataForm for 1 and 4, HistoryForm for 5; for type 6
     * it is the message text itself.
     */
    private Object owner;
    /**
     * Where runAction goes afterwards: null, a ScreenView, a Displayable or a screen id string.
     */
    private Object target;
    private Object argument;
    /**
     * Time in milliseconds at which run confirms the dialog; stays 0 when no timer runs.
     */
    private long deadline = 0;

    public ConfirmScreen(Object owner, Object text, Object target, Object argument, int type) {
        setup(owner, text, target, argument, type);
    }

    public ConfirmScreen(Object owner, Object text, Object target, int type) {
        setup(owner, text, target, null, type);
    }

    public ConfirmScreen(Object owner, int type) {
        setup(owner, null, null, null, type);
    }

    public ConfirmScreen(Object owner, Object text, int type) {
        setup(owner, text, null, null, type);
    }

    private void setup(Object owner, Object text, Object target, Object argument, int type) {
        this.screen = new FormScreen("");
        this.dialogType = type;
        this.owner = owner;
        this.target = target;
        this.argument = argument;
        switch (type) {
            case 0:
                this.screen.setTitle(MBank.appTitle);
                this.screen.append(Localizer.lookup("$TExit?"));
                this.screen.addCommand(MBank.okCommand);
                this.screen.addCommand(MBank.backCommand);
                break;
            case 1:
            case 5:
                this.screen.setTitle(MBank.appTitle);
                this.screen.append((String) text);
                this.screen.addCommand(MBank.okCommand);
                this.screen.addCommand(MBank.backCommand);
                break;
            case 2:
                this.screen.setTitle(MBank.appTitle);
                if (text != null) {
                    this.screen.append((String) text);
                }
                this.screen.append(Localizer.lookup("$TMenuRefFail"));
                this.screen.addCommand(MBank.okCommand);
                this.screen.addCommand(MBank.backCommand);
                break;
            case 3:
                // Type 3 always passes null text, so it always starts the timer.
                showMessage(null, "$TMenuRef");
                break;
            case 4:
                // With no text there is nothing to confirm, so the link opens at once and no
                // screen is shown or listened to.
                if (text != null && !"".equals(text)) {
                    this.screen.setTitle(MBank.appTitle);
                    this.screen.append((String) text);
                    this.screen.addCommand(MBank.okCommand);
                    this.screen.addCommand(MBank.backCommand);
                    break;
                }
                ((DataForm) owner).openLink((TextEntry) argument);
                return;
            case 6:
                this.screen.setTitle(MBank.appTitle);
                // The owner carries the text here, and only OK is offered.
                this.screen.append((String) owner);
                this.screen.addCommand(MBank.okCommand);
                break;
            case 7:
                showMessage(text, "$TMenuRefByLocaleChange");
                break;
            default:
                break;
        }
        this.screen.setCommandListener(this);
        MBank.show(this.screen);
    }

    private void showMessage(Object text, String localeKey) {
        this.screen.setTitle(MBank.appTitle);
        if (text != null) {
            this.screen.append((String) text);
        }
        this.screen.append(Localizer.lookup(localeKey));
        this.screen.addCommand(MBank.okCommand);
        // Only a dialog without caller text confirms itself; one that shows text waits for the
        // user.
        if (text == null) {
            // confirm automatically after five seconds
            this.deadline = System.currentTimeMillis() + 5000;
            new Thread(this).start();
        }
    }

    public final void commandAction(Command c, Displayable d1) {
        // The screen check stops a timer that fires after the user has already chosen from acting
        // a second time.
        if (c == MBank.okCommand && this.screen != null) {
            switch (this.dialogType) {
                case 0:
                    ((MBank) this.owner).exit();
                    break;
                case 1:
                    runAction(this.target);
                    DataForm form = (DataForm) this.owner;
                    // On a type 3 form, deletes the record whose position in a fresh enumeration
                    // equals the selected list position; this relies on the enumeration listing
                    // records in the order buildChoices put them in the list. The store is marked
                    // dirty before the deletion.
                    if (form.type == 3) {
                        try {
                            RecordEnumeration records = form.recordItem.store.enumerate();
                            int count = 0;
                            int selected = BankChoiceList.getSelectedRecordIndex(form.recordItem.choices);
                            if (records.numRecords() > 0) {
                                while (records.hasNextElement()) {
                                    try {
                                        int recordId = records.nextRecordId();
                                        count++;
                                        if (count - 1 == selected) {
                                            form.recordItem.store.markDirty();
                                            form.recordItem.store.getRecordStore().deleteRecord(recordId);
                                            break;
                                        }
                                    } catch (RecordStoreException e) {
                                    }
                                }
                            }
                            records.destroy();
                        } catch (RecordStoreNotOpenException e2) {
                        }
                    }
                    // awaitingResult is set back to true after the refresh, so a pending result
                    // stays pending whatever refreshFields does to it.
                    if (form.awaitingResult) {
                        form.refreshFields();
                        form.awaitingResult = true;
                    } else {
                        form.refreshFields();
                    }
                    // When the last record is gone from a type 3 form, every choice list item with
                    // a title has that setting reset to "000".
                    if (form.recordItem != null && form.recordItem.isEmpty()) {
                        if (form.type == 3) {
                            for (int i = 0; i < form.items.length; i++) {
                                ContentNode item = form.items[i];
                                if (item.type == 7) {
                                    BankChoiceList it = (BankChoiceList) item;
                                    if (!(it.title == null)) {
                                        MBank.settings.setValue(it.title, "000");
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                case 2:
                case 3:
                    finishWith("$TMenuLoading");
                    break;
                case 4:
                    runAction(this.target);
                    ((DataForm) this.owner).openLink((TextEntry) this.argument);
                    break;
                case 5:
                    runAction(this.target);
                    ((HistoryForm) this.owner).deleteItem(((Integer) this.argument).intValue());
                    break;
                case 6:
                    runAction(this.target);
                    break;
                case 7:
                    finishWith("$TMenuLoading");
                    break;
                default:
                    runAction(this.target);
                    break;
            }
        }
        // Back always runs the target action, whatever the dialog type.
        if (c == MBank.backCommand) {
            runAction(this.target);
        }
        this.screen = null;
    }

    private void finishWith(String text) {
        // Drops Back so only OK remains while the loading text replaces the content, then reloads
        // through the owner.
        this.screen.removeCommand(MBank.backCommand);
        while (this.screen.size() > 0) {
            this.screen.delete(0);
        }
        this.screen.append(Localizer.lookup(text));
        if (this.screen == null) {
            return;
        }
        this.screen = null;
        ((MBank) this.owner).reload();
    }

    /**
     * null and an unknown screen id both return to the main screen; other object types do nothing.
     */
    private void runAction(Object action) {
        if (action == null) {
            MBank.mainScreen.show();
        } else if (action instanceof ScreenView) {
            ((ScreenView) action).goBack();
        } else if (action instanceof Displayable) {
            MBank.show((Displayable) this.target);
        } else if (action instanceof String) {
            BaseScreen sc = BaseScreen.findById((String) action);
            if (sc == null) {
                MBank.mainScreen.show();
            } else {
                sc.show();
            }
        }
    }

    public final void run() {
        // Polls every 100 ms until the deadline, then acts as if OK was pressed, with no
        // displayable.
        while (System.currentTimeMillis() < this.deadline) {
            try {
                Thread.sleep(100);
            } catch (Throwable th) {
            }
        }
        commandAction(MBank.okCommand, null);
    }
}
