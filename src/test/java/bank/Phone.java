package bank;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in the emulator without a window, as a person at the keys would: reads
 * the screen, presses commands, picks list entries, types into fields.
 */
final class Phone {
	private static boolean started;

	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "bank.MBank"});
			waitFor("Main menu");
		}
	}

	/** Back at the main menu, whatever was on the screen. */
	static void home() throws Exception {
		start();
		MBank.mainScreen.show();
		waitFor("Main menu");
	}

	static Displayable current() {
		return MBank.display == null ? null : MBank.display.getCurrent();
	}

	/** Waits until the screen (its title or its text) shows the text. */
	static Displayable waitFor(String text) throws Exception {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (describe(d).indexOf(text) >= 0) return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no screen with '" + text + "', showing " + describe(current()));
	}

	static String describe(Displayable d) {
		if (d == null) return "nothing";
		StringBuffer text = new StringBuffer(d.getClass().getName() + " '" + d.getTitle() + "'");
		if (d instanceof Form)
			for (int i = 0; i < ((Form) d).size(); i++) text.append(" | ").append(itemText(((Form) d).get(i)));
		if (d instanceof javax.microedition.lcdui.Alert) text.append(" | ").append(((javax.microedition.lcdui.Alert) d).getString());
		return text.toString();
	}

	static String itemText(Item item) {
		if (item instanceof javax.microedition.lcdui.StringItem) {
			javax.microedition.lcdui.StringItem s = (javax.microedition.lcdui.StringItem) item;
			return (s.getLabel() == null ? "" : s.getLabel()) + (s.getText() == null ? "" : s.getText());
		}
		if (item instanceof javax.microedition.lcdui.TextField)
			return item.getLabel() + "=" + ((javax.microedition.lcdui.TextField) item).getString();
		return String.valueOf(item.getLabel());
	}

	static void press(String label) throws Exception {
		Displayable d = current();
		Vector commands = (Vector) call(d, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command '" + label + "' on " + describe(d));
	}

	/** Picks the list entry whose text starts with the given one. */
	static void choose(String entry) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(entry)) {
				list.setSelectedIndex(i, true);
				((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry '" + entry + "' in " + describe(list));
	}

	/** Types the text into the form's field with that label. */
	static void type(String label, String text) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (label.equals(form.get(i).getLabel())) {
				((javax.microedition.lcdui.TextField) form.get(i)).setString(text);
				return;
			}
		}
		throw new AssertionError("no field '" + label + "' on " + describe(form));
	}

	private static Object call(Displayable d, String name) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		return m.invoke(d, new Object[0]);
	}
}
