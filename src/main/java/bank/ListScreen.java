/*
 * Shows child screens, read from a byte stream, as an implicit list of their captions and icons.
 * readFields must run before buildList, which builds the list once and then reuses it.
 * commandAction sends the back command to the parent, a list selection to selectItem, and any
 * other command to handleAction for the matching button, which acts by button type. Subclasses
 * override buildList, selectItem, showDetails and handleAction to change what a list entry means.
 */
package bank;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

import unnamed.ByteReader;
import unnamed.ChoiceList;

/**
 * ListScreen
 * List of items (BaseScreen)
 */
public class ListScreen extends BaseScreen  implements ItemStateListener {

	/**
	 * Built on demand by buildList; null until then and again after release.
	 */
	ChoiceList list;
    /**
     * readFields adds only non-null screens, so list index i is items element i, which selectItem
     * and showDetails rely on.
     */
    Vector items = new Vector();
    /**
     * Releases references: list & items
     */
    public void release() {
        super.release();
        list = null;
        // A repeated release finds items already null, so it is guarded.
        if (items != null)
            for (int i = 0; i < items.size(); i++)
            {
                BaseScreen s = (BaseScreen)items.elementAt(i); 
                if (s != null)
                    s.release();
            }
        items = null;
    }

    /**
     * Constructor
     */
    ListScreen(ScreenView owner) {
		super(owner);
	}

    /**
     * @see BaseScreen#readFields
     */
    void readFields(ByteReader reader) {
        super.readFields(reader);
        // The buttons come straight after the base fields and before the child count, so this
        // order must match the stream.
        super.readButtons(reader);
        int count = reader.readLength();
        for (int i = 0; i < count; i++) {
            BaseScreen s = BaseScreen.createFrom(reader, this);
            // Records which parent screen was being read, by its type and caption, while each
            // child is parsed.
            MBank.debugInfo = "WhileLoadingForm: " + super.type + " Name: \'"+ super.caption +"\'";
            if (s != null){
                items.addElement(s);
            }
        }
    }


    /**
     * Builds the list of child screens once.
     */
    public void buildList() {

        if (list != null) {
			return;
        }
        list = new ChoiceList(this.mainListName, List.IMPLICIT);
        addCommands(list);
        Image icon = null;
        String prevImgName="";
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                BaseScreen s = (BaseScreen)items.elementAt(i); 
                if (s != null) {
                    // Children are reparented here so that their goBack returns to this list.
                    if (s.parent != this) {
                        s.parent = this;
                    }
                    try {
                        if (s.imageKey != null) {
                            if (!s.imageKey.equals(prevImgName)) {
                                icon = loadImage(s.imageKey);
                            } 
                        } else {
                            // Children without an image key, or whose image fails to load, are
                            // listed without an icon.
                            icon = null;
                        }
                    } catch (IOException ex_) {
                        icon = null;
                    } 
                    list.append(s.caption, icon);
                }
            }
        }       
    }      

    /**
     * @see BaseScreen#buildDisplayable
     * @return Displayable containing list
     */
    public Displayable buildDisplayable() {
        buildList();
        return list;
    }
    
    /**
     * Reactions on item chosen:<br>
     * @see ChoiceList
     */
    public void commandAction(Command c, Displayable di) {
    	MBank.onUserActivity();
        // The index is taken before dispatch; List.getSelectedIndex gives -1 when nothing is
        // selected.
        int index = list.getSelectedIndex();
        if (c == MBank.backCommand) {
            // back button
            parent.goBack();
        } else if (c == List.SELECT_COMMAND) {
            // from list
            selectItem(index);
        } else {
        
            // Commands are matched to buttons by identity, and only the first match is handled.
            for (int i = 0; i < buttons.size(); i++) {
                ButtonItem button = (ButtonItem) buttons.elementAt(i);
				if (button.command == c) {
					handleAction (button, index);
					break;
				}
			}
		} 
    }
     /**
     * Handles ButtonAction.
     * @param button - sender
     */
    public void handleAction(ButtonItem button, int actIndex) {
        switch (button.type) {
        case 0:
        case 7:
	        // Types 0 and 7 go back; a screen with no parent opens confirmation dialog 0 instead.
	        if (parent == null)
                new ConfirmScreen(MBank.instance, null, this, 0);
            else
                parent.goBack();
            break;
        case 2: {
        	// Type 2 shows the button's value in an alert that stays until it is dismissed.
        	AlertBuilder alert = new AlertBuilder(button.command.getLabel(), button.value, null, AlertType.INFO);
        	alert.timeout = Alert.FOREVER;
        	MBank.showAlert(alert.getAlert(), getDisplayable());
            break;
        }
        case 4:
        case 10:
        case 11:
            // For types 4, 10 and 11 the button must be a TextEntry, or the cast throws
            // ClassCastException.
            start((TextEntry) button, null, new ElementProperties(this), this);
            break;
        case 3:
        	showDetails(button, actIndex);
        	break;
        case 1:
            selectItem(actIndex);
            break;
        // Type 13 and unknown types do nothing.
        case 13:
        default:
        }
    }   

	/**
	 * Shows details for element with index; nothing when no element is selected (-1).
	 */
	public void showDetails(ButtonItem button, int index) {
		if (index < 0) return;
		AlertBuilder alert = new AlertBuilder(button.command.getLabel(), 
				((BaseScreen)items.elementAt(index)).formName, null, AlertType.INFO);
		alert.timeout = Alert.FOREVER;
		MBank.showAlert(alert.getAlert(), getDisplayable());
	}

	/**
	 * Opens the chosen child screen; nothing when no element is selected (-1).
	 * @param i list index
	 */
	protected void selectItem(int i) {
		if (i < 0) return;
		BaseScreen chosen = (BaseScreen) items.elementAt(i);
		if (chosen instanceof DataForm) {
			DataForm form = (DataForm) chosen;
			// Resets the form's helper so that a reopened form starts over.
			if (form.formHelper != null)
				form.formHelper.reset();
		}
		chosen.attach(this);
	}

	/**
	 * Shows the detail alert when it is enabled, otherwise goes back.
	 */
    public final void show() {
		// With no detail, or with help alerts turned off, showing this screen goes back.
		if ((super.detail != null) && MBank.settings.helpAlert) {
            Alert alert = super.detail.getAlert();
			showAlert(alert);
		} else {
			goBack();
		}
    }
    /**
     * Shows previous ScreenView
     */
    public final void goBack() {

        if (MBank.rootScreen == this) {
        	// When the root screen has an empty _midletId setting (the default is ""), the app
        	// exits if there is no parent or the parent is the root; otherwise the parent handles
        	// goBack.
        	if ("".equals (MBank.settings.getValueOrDefault ("_midletId", ""))) {
                if (parent == null || parent == MBank.rootScreen) {
                    MBank.exit();
                } else {
                    parent.goBack();
                }
        		return;
        	}
            // Otherwise the root is detached from its parent before the base goBack runs.
            MBank.rootScreen.parent = null;
        }
        super.goBack();
    }

    
    public final void showAlert(Alert alert) {
        super.showAlert(alert);
    }

	public final void attach(ScreenView owner)
	{
		super.attach(owner);
	}
	
	/**
	 * Any change to an item counts as user activity.
	 */
	public void itemStateChanged(Item item) {
    	MBank.onUserActivity();
	}	
}
