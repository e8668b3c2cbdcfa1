package bank;

import javax.microedition.lcdui.Command;

/**
 * A screen button: its command, its action type and the value the action uses.
 */
public class ButtonItem {
	public Command command;
	public int type;
	public String value;
	int closeOnSave;
}
