/*
 * Shows the entries of a card store as an implicit list and adds one command per child screen, so
 * picking an entry and then a command opens that screen for the chosen card. The entries come from
 * a BankChoiceList bound to the store named by listName and are rebuilt only when that store's
 * version changes. When the list has no entries, a form holding the header text is shown instead.
 */
package bank;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.ByteReader;
import unnamed.ChoiceList;
import unnamed.FormScreen;

/**
 * A list screen showing the entries of a card list.
 */
public final class CardListScreen extends ListScreen {
  /**
   * Set to the screen that last opened a child screen, so other code can reach its cardList.
   */
  static CardListScreen activeScreen=null;

	BankChoiceList cardList = null;
	private String listName = "";
	private String header;
	ChoiceGroup choices=null;
	private Command[] commands=null;
	private FormScreen form;
	/**
	 * Store versions start at 0 and are only incremented, so this negative start never matches and
	 * the first refreshItems() call always fills the list.
	 */
	private int lastVersion=-12;

	CardListScreen(ScreenView parent) {
		super(parent);
	}

	public final void release() {
		super.release();
		this.form = null;
	}

	final void readFields(ByteReader r) {
		super.readFields(r);
		this.header = r.readString();
		this.listName = r.readString();
	}

	public final void buildList() {
		if (this.list!=null) return;

		list = new ChoiceList(mainListName, Choice.IMPLICIT);
		refreshItems();
		attach(this.list);

		if (this.items != null) {
			this.commands=new Command[this.items.size()];

			for (int i = 0; i < this.items.size(); i++) {
				BaseScreen item = (BaseScreen) this.items.elementAt(i);
				if (item != null) {
					// Command index i matches items index i, which commandAction relies on; null
					// items leave a null slot. The first command is OK, the rest ITEM, with
					// priority i.
					this.commands[i] = new Command(item.caption, (i == 0 ? Command.OK : Command.ITEM), i);
					this.list.addCommand(this.commands[i]);
				}
			}
		}

		refreshItems();
	}

	public final Displayable buildDisplayable() {
		this.buildList();

		// The form is built once and kept until release() clears it.
		if (this.list != null && this.list.size() != 0)
			return this.list;

		if (form == null) {
			form = new FormScreen(mainListName);
			form.append(header);
		}
		this.attach(form);
		return form;
	}

	public final void updateCommands() {
		if (this.list==null) this.buildList();
		super.updateCommands();
		refreshItems();
	}

	private void refreshItems() {
		if (cardList == null) {
			cardList = new BankChoiceList();
			cardList.storeId = listName;
			cardList.ensureStore();
		}
		if (this.cardList==null){
			this.list.deleteAll();
			return;
		}
		// A store version that is unchanged means no entries were added or marked dirty, so the
		// list is left as it is.
		if (this.lastVersion!=this.cardList.store.getVersion()){
			this.list.deleteAll();
			this.choices=cardList.buildChoices();
			
			for (int i = 0; i < choices.size(); i++) {
				this.list.append(choices.getString(i), choices.getImage(i));	
			}
			
			this.lastVersion=this.cardList.store.getVersion();
		}
	}

	public final void commandAction(Command c, Displayable d) {
		MBank.onUserActivity();
		int selected = this.list.getSelectedIndex();

		if (c == MBank.backCommand) {
			this.parent.goBack();
			return;
		}
		
		// An implicit-list select acts like the first child command. Other commands are matched
		// against the buttons first.
		if (c==List.SELECT_COMMAND&&this.commands!=null&&this.commands.length>0) c=this.commands[0];
		else {
			for (int i = 0; i < this.buttons.size(); i++) {
				ButtonItem item = (ButtonItem) this.buttons.elementAt(i);
				if (item.command == c) {
					this.handleAction(item, selected);
					return;
				}
			}
		}
		
		if (this.items != null && this.commands!=null) {
			for (int i = 0; i < this.items.size(); i++) {
				BaseScreen item = (BaseScreen) this.items.elementAt(i);
				if (item != null&& this.commands[i]==c) {
					// Nothing happens when no entry is selected.
					if (this.list.getSelectedIndex()>=0){
						// The list selection is copied into choices before syncSelection() so that the
						// chosen entry is the one used; markDirty makes the store's other lists select it too.
						this.choices.setSelectedIndex(this.list.getSelectedIndex(),true);
						this.cardList.syncSelection();
						this.cardList.store.markDirty();
	    				activeScreen=this;
						
						// type 3 screens are data forms
						if (item.type==3) ((DataForm)item).recordItem=activeScreen.cardList;
						
						item.attach(this);
					}
				}
			}
		}

	}

	public final void handleAction(ButtonItem item, int selected) {
		super.handleAction(item, selected);
	}

}
