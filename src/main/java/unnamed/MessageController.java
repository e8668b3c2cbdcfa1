/*
 * Handles incoming SMS messages for the banking screens, showing a wait form while a reply is
 * expected and turning each message into alerts, stored settings and new screens. Text messages
 * become alerts. Binary payloads go through handlePayload, which joins split parts, shows plain
 * notices, or decodes the payload with MessageCodec and passes the items to handleSaveResult.
 * handleSaveResult needs a tag-2 element to personalize the session, then feeds the remaining
 * elements to dispatchContainer. dispatchContainer gathers status lines in statusText and sets the
 * menuRefresh and localeChanged flags that showMenu reads. The controller registers itself as
 * MBank.messageListener.controller when shown and clears that on several completion paths.
 */
package unnamed;

import bank.AlertBuilder;
import bank.BaseScreen;
import bank.CardStore;
import bank.DataForm;
import bank.HistoryForm;
import bank.Localizer;
import bank.MBank;
import bank.ConfirmScreen;
import bank.MessageState;
import bank.ParamStore;
import bank.ScreenView;
import bank.SeedStore;
import bank.Session;
import bank.SeededRandom;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class MessageController implements ScreenView, CommandListener {
    /**
     * Set to true when a tag-13 element is dispatched.
     */
    protected boolean clearPending;
    public Session session;
    /**
     * Screen shown after OK on the wait form, after text-message alerts, and when goBack runs
     * while the error screen is on display.
     */
    ScreenView onSuccess;
    /**
     * Backdrop for alerts whose own screen has no displayable and parent for forms opened by tag-4
     * elements; it is replaced by the menu screen after personalization.
     */
    ScreenView mainScreen;
    /**
     * Every error alert raised while handling a payload is shown over this screen.
     */
    ScreenView errorScreen;
    /**
     * Wait form whose title gains a [part/count] prefix while split messages arrive.
     */
    FormScreen waitForm;
    Command okCommand;
    /**
     * Reset at the start of handleSaveResult and set by menu (tag 7) or locale (tag 5) updates;
     * showMenu does nothing unless it is true.
     */
    public boolean menuRefresh;
    public boolean localeChanged;
    /**
     * Status lines from dispatched elements, joined with newlines, shown in the alert after
     * personalization.
     */
    String statusText;
    protected boolean hasErrors;
    /**
     * Stamped at every receiveMessage call, before the message is read.
     */
    public static long lastMessageTime;
    private static DatePatternFormatter dateFormatter;
    /**
     * Maps the key byte of a split message to an Object[] of its parts; it is static, so every
     * controller instance shares it.
     */
    private static Hashtable fragmentBuffers;

    /**
     * Sets only the session and an empty status; the screens, wait form and OK command stay null.
     */
    public MessageController() {
        this.clearPending = false;
        this.session = new Session();
        this.statusText = "";
    }

    /**
     * Builds the wait form with the shared OK command and makes this controller the message
     * receiver, so the next incoming message is routed here.
     */
    public MessageController(final ScreenView onSuccess, final ScreenView mainScreen, final ScreenView errorScreen) {
        this.clearPending = false;
        this.session = new Session();
        this.statusText = "";
        this.menuRefresh = false;
        this.localeChanged = false;
        this.onSuccess = onSuccess;
        this.mainScreen = mainScreen;
        this.errorScreen = errorScreen;
        this.waitForm = new FormScreen(Localizer.lookup("$WaitCap"));
        this.waitForm.append(Localizer.lookup("$TWaitAns"));
        this.okCommand = MBank.okCommand;
        this.waitForm.addCommand(this.okCommand);
        this.waitForm.setCommandListener(this);
        MBank.messageListener.controller = this;
    }

    public final void show() {
        this.goBack();
    }

    /**
     * If the error screen is on display, leaving goes on to onSuccess instead of returning to the
     * wait form; in both cases this controller becomes the message receiver again.
     */
    public void goBack() {
        MBank.messageListener.controller = this;
        if (MBank.display.getCurrent() == this.errorScreen.getDisplayable()) {
            this.onSuccess.goBack();
        }
        else {
            MBank.show(this.getDisplayable());
        }
    }

    /**
     * Asking for the wait form also re-registers this controller as the receiver.
     */
    public Displayable getDisplayable() {
        MBank.messageListener.controller = this;
        return this.waitForm;
    }

    public void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            this.onSuccess.goBack();
        }
    }

    /**
     * With no message given, it reads the next one from the connection. A text message is shown as
     * an alert, clears the receiver and is counted here; any other message is cast to
     * BinaryMessage and counted inside handlePayload, so each message is counted once.
     */
    public final void receiveMessage(final MessageConnection messageConnection, Message message) {
        MessageController.lastMessageTime = System.currentTimeMillis();
        try {
            if (message == null) {
                message = messageConnection.receive();
            }
            if (message == null) {
                return;
            }
            if (message instanceof TextMessage) {
                this.showAlert(((TextMessage)message).getPayloadText(), this.onSuccess);
                MBank.messageListener.controller = null;
                MBank.smsInCounter++;
                MBank.settings.saveCounters();
            }
            else {
                this.handlePayload(((BinaryMessage)message).getPayloadData());
            }
        }
        catch (IOException ex) {
            // A read failure is reported over onSuccess with the exception text appended.
            this.showAlert(Localizer.lookup("$Err101") + ex.getMessage(), this.onSuccess);
        }
    }

    /**
     * Shows an informational alert that stays until dismissed over the given screen, or over
     * mainScreen when that screen has no displayable, and logs the text.
     */
    private void showAlert(final String s, final ScreenView screenView) {
        final AlertBuilder alertBuilder = new AlertBuilder(MBank.appTitle, s, null, AlertType.INFO);
        alertBuilder.setTimeout(Alert.FOREVER);
        final Displayable displayable;
        if ((displayable = screenView.getDisplayable()) == null) {
            MBank.showAlert(alertBuilder.getAlert(), this.mainScreen.getDisplayable());
        }
        else {
            MBank.showAlert(alertBuilder.getAlert(), displayable);
        }
        logEvent(s);
    }

    public synchronized void handlePayload(byte[] payload) {
        // Split messages: byte 1 is the message key, byte 2 the part count, byte 3 the 1-based part number
        if (payload.length > 4 && payload[0] == 3) {
            final Byte key = new Byte(payload[1]);
            final int partCount = payload[2] & 0xFF;
            final int partNumber = payload[3] & 0xFF;
            // A header out of range, e.g. part 3 of 2, is dropped silently.
            if (partCount < 1 || partNumber < 1 || partNumber > partCount) {
                return;
            }
            Object[] parts;
            if (!MessageController.fragmentBuffers.containsKey(key)) {
                parts = new Object[partCount];
                MessageController.fragmentBuffers.put(key, parts);
            }
            else {
                parts = (Object[])MessageController.fragmentBuffers.get(key);
                // A stored buffer with a different part count under the same key is replaced, so
                // any parts already held for that key are discarded.
                if (parts.length != partCount) {
                    parts = new Object[partCount];
                    MessageController.fragmentBuffers.put(key, parts);
                }
            }
            // The fragment body is everything after the 4-byte header.
            final byte[] fragment = new byte[payload.length - 4];
            System.arraycopy(payload, 4, fragment, 0, fragment.length);
            parts[partNumber - 1] = fragment;
            if (this.waitForm != null) {
                this.waitForm.setTitle("[" + partNumber + "/" + partCount + "]" + Localizer.lookup("$WaitCap"));
            }
            // Returns while any slot is empty; every arriving fragment reruns this check, so only
            // the last missing part gets past it.
            int i = 0;
            int total = 0;
            while (i < partCount) {
                if (parts[i] == null) {
                    return;
                }
                total += ((byte[])parts[i]).length;
                ++i;
            }
            // Example: parts of 5 and 3 bytes become one 8-byte payload in part order. The slots
            // are cleared and the key removed, so the next message with this key starts empty.
            payload = new byte[total];
            int offset = 0;
            for (int k = 0; k < partCount; ++k) {
                final byte[] part = (byte[])parts[k];
                System.arraycopy(part, 0, payload, offset, part.length);
                offset += part.length;
                parts[k] = null;
            }
            MessageController.fragmentBuffers.remove(key);
        }
        // Reached only with a whole payload, which is counted as one incoming message.
        MBank.display.vibrate(300);
        ++MBank.smsInCounter;
        MBank.settings.saveCounters();
        int timeout;
        // Error alerts stay 10 s normally and 100 s in crypto mode.
        if (!BaseScreen.cryptoMode) {
            timeout = 10000;
        }
        else {
            timeout = 100000;
        }
        // A leading -1 marks a plain notice: two header bytes followed by the text to show
        if (payload != null && payload.length > 0 && payload[0] == -1) {
            final ByteReader byteReader = new ByteReader(payload);
            try {
                // Skips the two header bytes, the first being the -1 marker.
                byteReader.readByte();
                byteReader.readByte();
                this.showAlert(byteReader.readString(), this.onSuccess);
                MBank.messageListener.controller = null;
                return;
            }
            catch (ProtocolException ex) {
                final String lookup = Localizer.lookup("$Err150");
                logEvent(lookup);
                final AlertBuilder alertBuilder = new AlertBuilder(MBank.appTitle, lookup, null, AlertType.ERROR);
                alertBuilder.setTimeout(timeout);
                MBank.showAlert(alertBuilder.getAlert(), this.errorScreen.getDisplayable());
                return;
            }
        }
        // Decoding starts at step 0 over this controller's session; the header id in this state
        // labels the error alerts below.
        final MessageState messageState = new MessageState(this.session);
        messageState.setStep(0);
        try {
            // The flag tells the codec whether this controller is a SyncTask. payload is nulled
            // after a successful decode, so if handling the items fails later, the handlers below
            // report Codec.EMPTY instead of the original bytes.
            final ExchangeBlock decoded = MessageCodec.decode(payload, messageState, this instanceof SyncTask);
            payload = null;
            final Vector items;
            if ((items = decoded.items) != null && items.size() > 0) {
                // While MBank.requestState.mode is nonzero, the items are parked in
                // requestState.pending instead of being applied, and the receiver stays
                // registered.
                if (MBank.requestState.mode != 0) {
                    MBank.requestState.pending = items;
                    return;
                }
                this.handleSaveResult(items);
                MBank.messageListener.controller = null;
                return;
            }
            // A decode that yields no items is reported as $Err102.
            final String text = MBank.errorText("$Err102");
            logEvent(text);
            final AlertBuilder alertBuilder = new AlertBuilder(MBank.appTitle, text, null, AlertType.ERROR);
            alertBuilder.setTimeout(timeout);
            MBank.showAlert(alertBuilder.getAlert(), this.errorScreen.getDisplayable());
            return;
        }
        catch (IntegrityException ex) {
            final AlertBuilder alertBuilder = new AlertBuilder(MBank.appTitle, MBank.errorText("$Err103") + " [" + messageState.getHeader().getId() + "]", null, AlertType.ERROR);
            alertBuilder.setTimeout(timeout);
            MBank.showAlert(alertBuilder.getAlert(), this.errorScreen.getDisplayable());
            return;
        }
        catch (CoordinateException ex) {
            // The coordinates from the exception message go only to the log; the alert shows the
            // generic text.
            final String text = MBank.errorText("$Err107");
            final String detail = "" + ex.getMessage();
            logEvent(text + detail);
            final AlertBuilder alertBuilder = new AlertBuilder(MBank.appTitle, text, null, AlertType.ERROR);
            alertBuilder.setTimeout(timeout);
            MBank.showAlert(alertBuilder.getAlert(), this.errorScreen.getDisplayable());
            return;
        }
        catch (ProtocolException ex) {
            // The diagnostic carries the header id, CRC and length, plus the encoded body when it
            // is under 1000 bytes. In crypto mode the body also goes into the alert text;
            // otherwise it appears only in the log.
            if (payload == null) {
                payload = Codec.EMPTY;
            }
            final int crc = Codec.crc(payload);
            String text = MBank.errorText("$Err104") + " [" + messageState.getHeader().getId() + "] crc:" + crc + " len:" + payload.length;
            String body = "";
            if (payload.length < 1000) {
                body = " body:" + Codec.encode(payload);
            }
            if (BaseScreen.cryptoMode) {
                text = text + body;
                body = "";
            }
            logEvent(text + body);
            final AlertBuilder alertBuilder = new AlertBuilder(MBank.appTitle, text, null, AlertType.ERROR);
            alertBuilder.setTimeout(timeout);
            MBank.showAlert(alertBuilder.getAlert(), this.errorScreen.getDisplayable());
            return;
        }
        catch (Exception ex) {
            if (payload == null) {
                payload = Codec.EMPTY;
            }
            String text = MBank.errorText("$Err109") + " [" + messageState.getHeader().getId() + "]" + " crc:" + Codec.crc(payload) + " len:" + payload.length;
            // Adds the exception class and free memory to the same diagnostic layout as the
            // ProtocolException case.
            String detail = " ex:" + ex.getClass().getName() + " mem:" + MBank.freeMemory();
            if (payload.length < 1000) {
                detail = detail + " body:" + Codec.encode(payload);
            }
            if (BaseScreen.cryptoMode) {
                text = text + detail;
                detail = "";
            }
            logEvent(text + detail);
            final AlertBuilder alertBuilder = new AlertBuilder(MBank.appTitle, text, null, AlertType.ERROR);
            alertBuilder.setTimeout(timeout);
            MBank.showAlert(alertBuilder.getAlert(), this.errorScreen.getDisplayable());
            return;
        }
        catch (Throwable t) {
            // Catches Errors such as OutOfMemoryError as well; unlike the other handlers, it
            // writes no log entry.
            if (payload == null) {
                payload = Codec.EMPTY;
            }
            final String title = MBank.appTitle;
            final AlertBuilder alertBuilder = new AlertBuilder(title, MBank.errorTextWithDetail(" [" + messageState.getHeader().getId() + "] crc:" + Codec.crc(payload) + " len:" + payload.length + " cn:" + t.getClass().getName(), "$Err113"), null, AlertType.ERROR);
            alertBuilder.setTimeout(timeout);
            MBank.showAlert(alertBuilder.getAlert(), this.errorScreen.getDisplayable());
            return;
        }
    }

    public void handleSaveResult(final Vector containers) {
        this.statusText = "";
        this.menuRefresh = false;
        // index ends at the last tag-2 element, so with several tag-2 elements the earlier ones
        // are passed on to dispatchContainer.
        int index = -1;
        for (int i = 0; i < containers.size(); ++i) {
            if (((Element)containers.elementAt(i)).tag == 2) {
                index = i;
            }
        }
        if (index != -1 && ((Element)containers.elementAt(index)).tag == 2) {
            final ParameterSequence parameterSequence = (ParameterSequence)containers.elementAt(index);
            // Personalizes the session from the element's key bytes, IV bytes and iteration count,
            // then persists it.
            this.session.personalize(parameterSequence.keyBytes, parameterSequence.ivBytes, parameterSequence.iterations);
            this.session.save();
            // _DeleteCardList holds card ids joined by '+'. Each card store that opens is reset,
            // and one that fails to open is skipped.
            final String deleteList = MBank.settings.getValueOrDefault("_DeleteCardList", "");
            if (deleteList != null && !"".equals(deleteList)) {
                final String[] cardIds = MBank.split(deleteList, "+");
                for (int j = 0; j < cardIds.length; ++j) {
                    CardStore store = null;
                    try {
                        store = CardStore.open(cardIds[j]);
                    }
                    catch (RecordStoreException ex) {}
                    if (store != null) {
                        store.reset();
                    }
                }
            }
            MBank.messageListener.controller = null;
            // Stores the decimal midlet id; an empty address field gives null here.
            MBank.settings.setValue("_midletId", parameterSequence.midletId.getAddressString());
            this.statusText = Localizer.lookup("$TPersOk");
            logEvent(this.statusText);
            // The personalization element is removed first. The rest are then dispatched in their
            // original order, each removed after handling, which leaves the vector empty.
            containers.removeElementAt(index);
            while (containers.size() > 0) {
                this.dispatchContainer((Element)containers.elementAt(0));
                containers.removeElementAt(0);
            }
            // Clears the cached PIN and makes the menu screen both the home screen and the main
            // screen, detached from any parent screen.
            Session.currentPin = null;
            MBank.homeScreen = MBank.menuScreen;
            this.mainScreen = MBank.menuScreen;
            ((BaseScreen)MBank.menuScreen).parent = null;
            final AlertBuilder alertBuilder = new AlertBuilder(MBank.appTitle, this.statusText, null, AlertType.INFO);
            alertBuilder.setTimeout(Alert.FOREVER);
            MBank.showAlert(alertBuilder.getAlert(), this.mainScreen.getDisplayable());
            // Runs after the alert and does nothing unless a dispatched element set menuRefresh.
            this.showMenu(this.statusText);
            return;
        }
        // Without a tag-2 element nothing is applied, and $Err105 is shown for 10 s.
        final AlertBuilder alertBuilder2 = new AlertBuilder(MBank.appTitle, MBank.errorText("$Err105"), null, AlertType.ERROR);
        alertBuilder2.setTimeout(10000);
        MBank.showAlert(alertBuilder2.getAlert(), this.errorScreen.getDisplayable());
    }

    /**
     * Acts only when menuRefresh is set. With MBank.freeMemory below 80, it opens ConfirmScreen
     * mode 2 over mainScreen and does not count the update. Otherwise it increments _menuUpdates
     * (from "0" when unset, so it becomes 1) and opens mode 7 after a locale change, mode 3
     * otherwise.
     */
    protected final void showMenu(final String s) {
        if (this.menuRefresh) {
            System.out.println("Menu mem:" + MBank.freeMemory());
            if (MBank.freeMemory() < 80) {
                new ConfirmScreen(MBank.instance, null, this.mainScreen.getDisplayable(), 2);
                return;
            }
            MBank.settings.setValue("_menuUpdates", "" + (MBank.parseInt(MBank.settings.getValueOrDefault("_menuUpdates", "0"), 0) + 1));
            if (this.localeChanged) {
                new ConfirmScreen(MBank.instance, s, 7);
                return;
            }
            new ConfirmScreen(MBank.instance, s, 3);
        }
    }

    /**
     * Applies one decoded element according to its tag. Most branches add a status line; unknown
     * tags raise an error alert and set hasErrors.
     */
    public final void dispatchContainer(final Element element) {
        if (element.tag == 4) {
            final NameList list = (NameList) element;
            String s = "";
            // Item 0 holds the form id, and items from 1 onward are joined with trailing spaces as
            // fallback alert text.
            for (int i = 1; i < list.items.size(); ++i) {
                s = s + ((TextValue)list.items.elementAt(i)).getText() + " ";
            }
            this.hasErrors = true;
            final String formId = ((TextValue)list.items.elementAt(0)).getText().trim();
            // Lookup order: id + "-1", then the id, then "T". If none exists, the text is shown as
            // an alert and the receiver is cleared.
            DataForm form = (DataForm)BaseScreen.findById(formId + "-1");
            if (form == null) {
                form = (DataForm)BaseScreen.findById(formId);
            }
            if (form == null) {
                form = (DataForm)BaseScreen.findById("T");
            }
            if (form == null) {
                final AlertBuilder alertBuilder = new AlertBuilder(MBank.infoTitle, s, null, AlertType.INFO);
                alertBuilder.setTimeout(Alert.FOREVER);
                MBank.showAlert(alertBuilder.getAlert(), this.mainScreen.getDisplayable());
                MBank.messageListener.controller = null;
                return;
            }
            // The form receives every item including the id, sits under mainScreen, focuses its
            // first item and is recorded in history.
            form.buildForm();
            form.setItems(list.items);
            form.attach(this.mainScreen);
            if (form instanceof DataForm) {
                Item item = null;
                if (form.form != null && form.form.size() >= 1) {
                    item = form.form.get(0);
                }
                if (item != null) {
                    MBank.focus(item);
                }
            }
            MBank.show(form.getDisplayable());
            HistoryForm.addRecord(list, true);
            HistoryForm.saveRecords();
        }
        else if (element.tag == 7) {
            final MenuContainer menuContainer = (MenuContainer) element;
            this.appendStatus(Localizer.lookup("$TMenuRef"));
            try {
                // A store failure becomes IllegalArgumentException; when this runs from
                // handlePayload, that method's Exception handler reports it.
                ParamStore.saveBytes(menuContainer.payload);
            }
            catch (RecordStoreException ex2) {
                throw new IllegalArgumentException("Menu not saved");
            }
            this.menuRefresh = true;
            if (this.mainScreen instanceof BaseScreen) {
                // Remembers which form was showing when the menu bytes were replaced.
                MBank.menuFormId = ((BaseScreen)this.mainScreen).formId;
            }
            menuContainer.payload = null;
        }
        else if (element.tag == 15) {
            final KeyPairItem keyPairItem = (KeyPairItem)element;
            final String pin = Session.currentPin;
            // Needs the PIN cached in Session.currentPin; without it, only a failure status is
            // added.
            if (pin == null) {
                this.appendStatus(Localizer.lookup("$TOtpUpdateF"));
                return;
            }
            Session.newPin = null;
            Session.currentPin = null;
            // The session holds the PIN only while the new OTP generator is saved, and both static
            // PIN fields are cleared before that.
            this.session.pin = pin;
            this.session.setOtpGenerator(new OtpGenerator(keyPairItem.secret, keyPairItem.state, keyPairItem.index, pin));
            this.session.save();
            this.session.pin = null;
            this.appendStatus(Localizer.lookup("$TOtpUpdate"));
        }
        else if (element.tag == 5) {
            final ParamUpdateContainer paramUpdateContainer = (ParamUpdateContainer) element;
            for (int j = 0; j < paramUpdateContainer.params.size(); ++j) {
                String oldValue = "";
                final String name = ((TextValue)paramUpdateContainer.params.elementAt(j)).getText();
                // For _locale the old value is read first, so only a real change sets
                // localeChanged.
                if ("_locale".equals(name)) {
                    oldValue = MBank.settings.getValue(name);
                }
                final String value = ((TextValue)paramUpdateContainer.values.elementAt(j)).getText();
                MBank.settings.setValue(name, value);
                if ("_locale".equals(name) && !value.equals(oldValue)) {
                    this.localeChanged = true;
                }
            }
            // A locale change sets menuRefresh instead of adding a status line.
            if (!this.localeChanged) {
                this.appendStatus(Localizer.lookup("$TParamRef"));
                return;
            }
            this.menuRefresh = true;
        }
        else if (element.tag == 10) {
            final IntBytesItem intBytesItem = (IntBytesItem)element;
            this.appendStatus(Localizer.lookup("$TOKRef"));
            byte[] data = intBytesItem.data;
            // Shorter keys get a leading zero byte
            if (intBytesItem.data.length < 129) {
                data = new byte[129];
                // Copies exactly 128 bytes, so the data must hold at least 128; 128 bytes become
                // 129 with a zero first byte, and longer data is used as is.
                System.arraycopy(intBytesItem.data, 0, data, 1, 128);
            }
            this.session.setKey(intBytesItem.value, data);
            this.session.save();
        }
        else if (element.tag == 14) {
            final String newPin = Session.newPin;
            // A PIN change needs Session.newPin. The secret is loaded with the current PIN, then
            // re-personalized and saved under the new PIN with the same key id and sequence
            // number.
            if (newPin == null) {
                this.appendStatus(Localizer.lookup("$TPinuUpdateF"));
                return;
            }
            Session.newPin = null;
            final byte[] secret = this.session.loadSecret(Session.currentPin);
            Session.currentPin = null;
            this.session.pin = newPin;
            this.session.personalize(secret, this.session.getKeyId(), this.session.getSeqNumber());
            this.session.save();
            this.session.pin = null;
            ((BaseScreen)MBank.menuScreen).parent = null;
            this.appendStatus(Localizer.lookup("$TPinuUpdate"));
        }
        else if (element.tag == 13) {
            // Only sets the flag and logs; no status line is added.
            this.clearPending = true;
            logEvent(Localizer.lookup("$TCLRef"));
        }
        else if (element.tag == 12) {
            final ByteArrayItem byteArrayItem = (ByteArrayItem)element;
            // Adds the bytes, when present, as seed material; the seed store is saved even when
            // there were none.
            if (byteArrayItem.data != null) {
                SeededRandom.getInstance().addSeed(byteArrayItem.data);
            }
            SeedStore.save();
        }
        else {
            String error = MBank.errorText("$Err106");
            // A tag 2 reaching here is an extra personalization element left behind by
            // handleSaveResult, which gets its own message; these alerts last 4 s.
            if (element.tag == 2) {
                error = MBank.errorText("$Err108");
            }
            logEvent(error + " container:" + element.tag);
            final AlertBuilder alertBuilder2 = new AlertBuilder(MBank.appTitle, error, null, AlertType.ERROR);
            alertBuilder2.setTimeout(4000);
            MBank.showAlert(alertBuilder2.getAlert(), this.errorScreen.getDisplayable());
            this.hasErrors = true;
        }
    }

    private void appendStatus(final String s) {
        logEvent(s);
        // Joins lines with newlines, e.g. "A" then "B" gives "A\nB"; every line is also logged.
        if (this.statusText.equals("")) {
            this.statusText = s;
        }
        else {
            this.statusText = this.statusText + "\n" + s;
        }
    }

    /**
     * Prefixes the localized date and time, then stores the line as a SYS history record and saves
     * it at once; a ProtocolException from this is swallowed.
     */
    public static void logEvent(final String message) {
        try {
            final String now = currentDateTime();
            final String s = now + " " + message;
            HistoryForm.addRecord(new NameList("SYS", s), false);
            HistoryForm.saveRecords();
        }
        catch (ProtocolException ex) {}
    }

    /**
     * Reuses one lazily created formatter for every caller, giving it a fresh Calendar each call
     * so the current moment is expanded with the localized $SysDateTimeFmt pattern.
     */
    public static String currentDateTime() {
        if (MessageController.dateFormatter == null) {
            MessageController.dateFormatter = new DatePatternFormatter();
        }
        final DatePatternFormatter dateFormatter = MessageController.dateFormatter;
        final String lookup = Localizer.lookup("$SysDateTimeFmt");
        dateFormatter.calendar = Calendar.getInstance();
        return dateFormatter.expand(lookup, true);
    }

    static {
        MessageController.lastMessageTime = 0L;
        MessageController.fragmentBuffers = new Hashtable();
    }
}
