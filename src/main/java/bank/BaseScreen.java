package bank;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import unnamed.AddressField;
import unnamed.ByteReader;
import unnamed.SessionState;
import unnamed.SmsSender;
import unnamed.TextFirstRequest;
import unnamed.TextFirstSender;
import unnamed.TextPayload;
import unnamed.Element;
import unnamed.KeyList;
import unnamed.TextValue;
import unnamed.ValueList;

/**
 * A screen of the script: its texts and buttons, read by createFrom, and its place in the
 * navigation. Screen kinds: 0 list, 1 input form, 2 request form, 3 record form, 4 history list,
 * 5 card list.
 */
public abstract class BaseScreen implements ScreenView, CommandListener, Runnable {
	/** formId to screen, for every screen read. */
	public static Hashtable registry = new Hashtable();
	/** Longer alerts with the message body on errors. */
	public static boolean cryptoMode = false;

	public ScreenView parent;
	Vector buttons = new Vector();
	TextEntry activeButton;
	public String caption, formId, formName, mainListName, helpText, summary, imageKey;
	public int type;
	AlertBuilder detail;

	BaseScreen(ScreenView parent) {
		this.parent = parent;
	}

	/**
	 * Reads one screen: its kind, then the fields of that kind; registers it under its id.
	 */
	public static BaseScreen createFrom(ByteReader reader, ScreenView parent) {
		int kind = reader.readLength();
		BaseScreen screen;
		switch (kind) {
		case 0: screen = new ListScreen(parent); break;
		case 4: screen = new HistoryForm(parent); break;
		case 5: screen = new CardListScreen(parent); break;
		default: screen = new DataForm(parent);
		}
		screen.type = kind;
		screen.readFields(reader);
		registry.put(screen.formId, screen);
		return screen;
	}

	public static BaseScreen findById(String formId) {
		return (BaseScreen) registry.get(formId);
	}

	/**
	 * The screen itself when it can be returned to, else null.
	 */
	public static BaseScreen attach(Object screen) {
		return screen instanceof BaseScreen ? (BaseScreen) screen : null;
	}

	static Image loadImage(String key) throws IOException {
		if (key == null || key.equals("")) return null;
		return Image.createImage("/" + key);
	}

	void readFields(ByteReader reader) {
		this.formId = reader.readString();
		this.caption = reader.readString();
		this.mainListName = reader.readString();
		this.formName = reader.readString();
		this.helpText = reader.readString();
		this.imageKey = reader.readString();
		if (this.imageKey.equals("")) this.imageKey = null;
	}

	/**
	 * Buttons: count, then each: type, label, value, closeOnSave; buttons that send or open
	 * (types 4, 6, 10 to 13) add text, value2, hint and their template parts.
	 */
	final void readButtons(ByteReader reader) {
		int count = reader.readLength();
		for (int i = 0; i < count; i++) {
			int type = reader.readLength();
			String label = reader.readString();
			ButtonItem button;
			if (type == 4 || type == 6 || type >= 10) {
				button = new TextEntry();
			} else {
				button = new ButtonItem();
			}
			button.type = type;
			button.value = reader.readString();
			button.closeOnSave = reader.readLength();
			button.command = new Command(label, type == 0 ? Command.BACK : Command.SCREEN, i);
			if (button instanceof TextEntry) {
				TextEntry entry = (TextEntry) button;
				entry.text = reader.readString();
				entry.value2 = reader.readString();
				entry.hint = reader.readString();
				int parts = reader.readLength();
				entry.settings.initialize(parts);
				for (int j = 0; j < parts; j++)
					entry.settings.add(reader.readString());
				if (this.activeButton == null) this.activeButton = entry;
			}
			this.buttons.addElement(button);
		}
	}

	public void release() {
		if (registry.get(this.formId) == this) registry.remove(this.formId);
		this.parent = null;
		this.detail = null;
	}

	final void addCommands(Displayable displayable) {
		for (int i = 0; i < this.buttons.size(); i++)
			displayable.addCommand(((ButtonItem) this.buttons.elementAt(i)).command);
		displayable.setCommandListener(this);
	}

	/**
	 * Makes this the screen that a message arriving unasked returns to.
	 */
	public void updateCommands() {
		MBank.lastScreen = this;
	}

	final void showScreen() {
		MBank.show(getDisplayable());
	}

	public Displayable getDisplayable() {
		return buildDisplayable();
	}

	public abstract Displayable buildDisplayable();

	/**
	 * Shows this screen below the given one.
	 */
	public void attach(ScreenView owner) {
		this.parent = owner;
		show();
	}

	/**
	 * A displayable of this screen's own, such as its empty-list form, gets its buttons.
	 */
	final void attach(Displayable displayable) {
		addCommands(displayable);
	}

	public void goBack() {
		updateCommands();
		showScreen();
	}

	public void showAlert(Alert alert) {
		MBank.showAlert(alert, getDisplayable());
	}

	/**
	 * The first line of the caption.
	 */
	final String extractLine() {
		int end = this.caption.indexOf('\n');
		return end < 0 ? this.caption : this.caption.substring(0, end);
	}

	private TextEntry request;
	private Resolver requestResolver;
	private ScreenView requestBack;

	/**
	 * Sends the button's request: its text is built through the resolver, and the send runs on
	 * its own thread (run). The alert, if any, is shown first.
	 */
	final void start(TextEntry button, Alert alert, Resolver resolver, ScreenView back) {
		if (alert != null) MBank.showAlert(alert, getDisplayable());
		this.request = button;
		this.requestResolver = resolver;
		this.requestBack = back;
		new Thread(this).start();
	}

	/**
	 * Builds the request and sends it to the button's address (its value2 template, else the
	 * "_smsUrl" setting): types 10 and 11 as a sealed binary SMS, others as text that waits for
	 * the answer unless the button closes on sending. The PINs typed go to the Session for the
	 * answer.
	 */
	public void run() {
		TextEntry button = this.request;
		if (button == null) return;
		this.request = null;
		Resolver resolver = this.requestResolver;
		String pin = resolver.getValue("_pinu", false, null);
		if (pin != null && !pin.equals("")) Session.currentPin = pin;
		String newPin = resolver.getValue("_newpinu", false, null);
		if (newPin != null && !newPin.equals("")) Session.newPin = newPin;
		String text = button.settings.join(resolver, false);
		String url = button.resolveText(resolver);
		if (url == null || url.equals("")) url = MBank.settings.getValueOrDefault("_smsUrl", "sms://+5550000:50000");
		SmsSender sender;
		if (button.type == 10 || button.type == 11) {
			Vector values = new Vector();
			values.addElement(new TextValue(text));
			sender = new SessionState(url, new SealedPacket(new Session(),
					button.type == 10 ? (Element) new KeyList(values) : new ValueList(values),
					new AddressField(button.type, MBank.settings.getValueOrDefault("_midletId", "")),
					this.formId, false, resolver, button), this.requestBack);
		} else if (button.closeOnSave != 0) {
			sender = new TextFirstSender(url, new TextPayload(text, resolver, button), this.requestBack);
		} else {
			sender = new TextFirstRequest(url, new TextPayload(text, resolver, button), this.requestBack);
		}
		sender.run();
	}
}
