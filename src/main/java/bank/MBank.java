package bank;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import unnamed.ByteReader;
import unnamed.MessageController;
import unnamed.SessionState;
import unnamed.SyncTask;

/**
 * The MIDlet: opens the settings, shows the splash, loads the screens and listens for the bank's
 * messages.
 */
public final class MBank extends MIDlet {
	public static MBank instance;
	public static Display display;
	/** One settings store under the three names its callers use. */
	public static ParamStore params, settings, storage;
	public static Command okCommand, backCommand, cancelCommand;
	public static String appTitle, title, infoTitle, sentMessage, menuFormId, debugInfo;
	public static ListScreen rootScreen;
	public static ScreenView menuScreen, mainScreen, homeScreen;
	public static BaseScreen defaultScreen;
	public static Object lastScreen;
	public static Listener messageListener, worker;
	public static SessionState requestState;
	public static int smsCounter, smsInCounter, smsOutCounter, httpOutCounter;
	public static int width, height, storageSize;
	public static Runtime runtime = Runtime.getRuntime();
	public static boolean splitStorage, loadError, cellIdSupported, deferSelection, alwaysRebuild,
			phoneLengthQuirk, longNumericQuirk, numericAsPhone;
	private static long lastActivity;
	private static Random random = new Random();
	private MessageConnection server;

	/**
	 * Hands an incoming message to the controller waiting for a reply, or to a new SyncTask when
	 * none waits.
	 */
	public static final class Listener implements MessageListener {
		public MessageController controller;

		public final void notifyIncomingMessage(final MessageConnection connection) {
			new Thread() {
				public void run() {
					MessageController target = controller;
					if (target == null) target = new SyncTask(null);
					target.receiveMessage(connection, null);
				}
			}.start();
		}

		/** Nobody waits for a reply any more. */
		public final void stop() {
			this.controller = null;
		}
	}

	protected final void startApp() {
		if (instance != null) return;
		instance = this;
		display = Display.getDisplay(this);
		okCommand = new Command("OK", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 2);
		cancelCommand = new Command("Cancel", Command.CANCEL, 3);
		try {
			params = settings = storage = new ParamStore(this);
		} catch (RecordStoreException e) {
			loadError = true;
			return;
		}
		appTitle = title = infoTitle = settings.getValueOrDefault("_title", "Mobile Bank");
		sentMessage = settings.getValueOrDefault("_sentMessage", "Request sent.");
		SplashCanvas splash = new SplashCanvas(display);
		width = splash.getWidth();
		height = splash.getHeight();
		new SplashTask(splash, splash);
		messageListener = worker = new Listener();
		requestState = new SessionState();
		reload();
		splash.next = mainScreen;
		openServer();
	}

	/**
	 * Reads the screens again (after a menu update or a locale change) and shows the menu.
	 */
	public final void reload() {
		if (rootScreen != null) rootScreen.release();
		try {
			rootScreen = settings.loadScript(new StartNavigator(this));
		} catch (Exception e) {
			rootScreen = null;
		}
		if (rootScreen == null) {
			show(new Alert(appTitle, errorText("$Err105"), null, null));
			return;
		}
		menuScreen = mainScreen = homeScreen = defaultScreen = rootScreen;
		if (display.getCurrent() != null && !(display.getCurrent() instanceof SplashCanvas))
			mainScreen.show();
	}

	private void openServer() {
		try {
			this.server = (MessageConnection) Connector.open("sms://:" + settings.getValueOrDefault("_smsPort", "50000"));
			this.server.setMessageListener(messageListener);
		} catch (IOException e) {
			debugInfo = "sms server: " + e;
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		for (int i = 0; CardStore.stores != null && i < CardStore.stores.size(); i++) {
			try {
				((CardStore) CardStore.stores.elementAt(i)).saveIndex();
			} catch (RecordStoreException e) {
			}
		}
		if (settings != null) settings.close();
		try {
			if (this.server != null) this.server.close();
		} catch (IOException e) {
		}
	}

	/** Ends the MIDlet. */
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public static void show(Displayable displayable) {
		if (displayable != null) display.setCurrent(displayable);
	}

	/** Shows the alert after the screen changes already queued, then next. */
	public static void showAlert(final Alert alert, final Displayable next) {
		display.callSerially(new Runnable() {
			public void run() {
				if (next == null || next instanceof Alert) display.setCurrent(alert);
				else display.setCurrent(alert, next);
			}
		});
	}

	public static void focus(Item item) {
		try {
			display.setCurrentItem(item);
		} catch (Exception e) {
		}
	}

	/**
	 * The number in text, or defaultValue when it is not one.
	 */
	public static int parseInt(String text, int defaultValue) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0, end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + separator.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** A random number from 0 to bound - 1. */
	public static int random(int bound) {
		return random.nextInt(bound);
	}

	public static String errorText(String key) {
		return Localizer.lookup(key);
	}

	public static String errorTextWithDetail(String detail, String key) {
		return errorText(key) + detail;
	}

	/** Free heap in KB. */
	public static long freeMemory() {
		return runtime.freeMemory() / 1024L;
	}

	/** Bytes the MIDlet's record stores use. */
	public static int dataSize() {
		int size = 0;
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			try {
				RecordStore store = RecordStore.openRecordStore(names[i], false);
				size += store.getSize();
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
		return size;
	}

	/** Seconds since the user last pressed a key. */
	public static long secondsSinceActivity() {
		return (System.currentTimeMillis() - lastActivity) / 1000L;
	}

	/**
	 * A bundled resource, or null when there is none.
	 */
	public static ByteReader openResource(String name) {
		InputStream in = MBank.class.getResourceAsStream(name);
		return in == null ? null : new ByteReader(in);
	}

	/**
	 * Writes data as record 1 of the store, replacing what was there.
	 */
	public static void writeRecord(RecordStore store, byte[] data) throws RecordStoreException {
		if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
		else store.addRecord(data, 0, data.length);
	}

	public static void updateFreeSpace(int bytes) {
		storageSize = bytes;
	}

	public static void onUserActivity() {
		lastActivity = System.currentTimeMillis();
	}

	public static void onFormLoad() {
		onUserActivity();
	}

	public static void onInput(String text) {
		onUserActivity();
	}
}
