/*
 * Asks the user for a short name for a favorite, prefilled with the resolver's "_name" value
 * expanded with the given format. On OK the name is stored as "_newname" before the confirmation
 * text is expanded, so that text can use it, and the record found under that name is added to
 * history and saved. Back delegates to the owning screen, and any other command re-shows it.
 */
package bank;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import unnamed.FormScreen;

/**
 * A screen which prompts for a short name to be used for favorites.
 */
public final class AddFavoriteScreen implements ScreenView, CommandListener {

	private BaseScreen screen;
	private FormScreen addForm;
	private TextField nameField = null;
	private Resolver resolver;

	public AddFavoriteScreen(String format, ButtonItem item, String extra, BaseScreen screen, Resolver r) {
		this.screen = screen;
		this.resolver = r;
		this.addForm = new FormScreen(Localizer.lookup("$FavAddCap"));

		this.addForm.append(Localizer.lookup("$TFavAdd"));
		this.addForm.append(this.nameField = new TextField(Localizer.lookup("$TFavAdd1"), r.getValue("_name", true, format),50, TextField.ANY));

		this.addForm.setCommandListener(this);

		this.addForm.addCommand(MBank.okCommand);
		this.addForm.addCommand(MBank.backCommand);
	}

	public final void commandAction(Command c, Displayable d) {
		MBank.onUserActivity();

		if (c == MBank.okCommand) {
			resolver.setValue("_newname", nameField.getString());
			// The owning screen must be a DataForm, or this cast throws ClassCastException.
			HistoryForm.addRecord(((DataForm)screen).findForm(nameField.getString()),true);
			HistoryForm.saveRecords();
			new ConfirmScreen(resolver.expand(Localizer.lookup("$TFavAddOk"),true), null, screen,6);
			return;
		}

		if (c == MBank.backCommand) {
			screen.goBack();
			return;
		}

		screen.show();
	}

	public final void show() {
		MBank.show(addForm);
	}

	public final void goBack() {
		MBank.show(addForm);
	}

	public final Displayable getDisplayable() {
		return this.addForm;
	}

}
