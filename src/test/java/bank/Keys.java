package bank;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

/**
 * Keys the Phone driver lacks: back to the menu from any screen, a press that waits out the forms'
 * one-second repeat guard, an alert's dismiss key, a choice-group pick; and what a screen offers.
 */
final class Keys {
	private static final Hashtable pressed = new Hashtable();

	/** Presses the command; the same one again only after a second, as DataForm drops quick repeats. */
	static void press(String label) throws Exception {
		Long last = (Long) pressed.get(label);
		long wait = last == null ? 0 : last.longValue() + 1100 - System.currentTimeMillis();
		if (wait > 0) Thread.sleep(wait);
		Phone.press(label);
		pressed.put(label, new Long(System.currentTimeMillis()));
	}

	static String entries(List list) {
		Vector entries = new Vector();
		for (int i = 0; i < list.size(); i++) entries.addElement(list.getString(i));
		return entries.toString();
	}

	/** The labels of the current screen's commands. */
	static Vector commands() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(Phone.current(), new Object[0]), labels = new Vector();
		for (int i = 0; i < commands.size(); i++) labels.addElement(((Command) commands.elementAt(i)).getLabel());
		return labels;
	}

	/** Back at the main menu, once the screens asked for before are shown (they go through one queue). */
	static void menu() throws Exception {
		if (MBank.mainScreen == null) Phone.start();
		MBank.mainScreen.show();
		settle();
		Phone.waitFor("Main menu");
	}

	/** Waits until the screens asked for before are shown (they go through one queue). */
	static void settle() throws Exception {
		final Object done = new Object();
		synchronized (done) {
			MBank.display.callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(10000);
		}
	}

	/** Dismisses the alert on the screen (the key an alert without commands offers). */
	static void dismiss() throws Exception {
		for (int i = 0; i < 200 && !(Phone.current() instanceof Alert); i++) Thread.sleep(50);
		Alert alert = (Alert) Phone.current();
		Method m = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
		m.setAccessible(true);
		CommandListener listener = (CommandListener) m.invoke(alert, new Object[0]);
		if (listener == null) {
			Field f = Alert.class.getDeclaredField("defaultListener");
			f.setAccessible(true);
			listener = (CommandListener) f.get(null);
		}
		listener.commandAction(Alert.DISMISS_COMMAND, alert);
	}

	/** Presses the key on the entry starting with the text in the form's choice group with that label. */
	static void pick(String label, String entry) throws Exception {
		Form form = (Form) Phone.current();
		for (int i = 0; i < form.size(); i++) {
			if (!(form.get(i) instanceof ChoiceGroup) || !label.equals(form.get(i).getLabel())) continue;
			ChoiceGroup group = (ChoiceGroup) form.get(i);
			for (int j = 0; j < group.size(); j++) {
				if (group.getString(j).startsWith(entry)) {
					group.setSelectedIndex(j, !group.isSelected(j));
					Field f = Form.class.getDeclaredField("itemStateListener");
					f.setAccessible(true);
					((ItemStateListener) f.get(form)).itemStateChanged(group);
					return;
				}
			}
		}
		throw new AssertionError("no choice '" + entry + "' in '" + label + "' on " + Phone.describe(form));
	}
}
