/*
 * Builds and runs one data-entry screen from a serialized description. readFields parses the
 * buttons, the content nodes and, for record screens (type 3), a title and a suggested name.
 * buildItems turns each node into an LCDUI item on a FormScreen, and refreshFields either rebuilds
 * the items or only updates them. commandAction validates the input with validateInput, stores
 * values, and then acts according to the type of the pressed button. On record screens the form
 * edits the entries of a card list's store and can hand the chosen entry back to a calling screen
 * through onEnter. The flags built, updating, keepSecrets and awaitingResult are shared by these
 * methods, and their order of setting decides what is rebuilt, wiped or returned.
 */
package bank;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.ByteReader;
import unnamed.Codec;
import unnamed.FormScreen;
import unnamed.NameList;
import unnamed.ProcessingException;
import unnamed.TextValue;

public final class DataForm extends BaseScreen implements Runnable, ItemStateListener
{
	/**
	 * The card list whose store a record screen edits. It is set by buildItems and refreshFields
	 * only when super.type is 3 and the list is not taken from the cache.
	 */
	BankChoiceList recordItem;

	/**
	 * Nodes in stream order. buildItems gives each one its display item in the node's item field,
	 * and later passes find the items through these nodes.
	 */
	ContentNode items[];

	private CardStore formState;
	/**
	 * Required text fields. itemStateChanged cuts their text to two digits after the last '.', and
	 * validateInput limits the length of their integer part.
	 */
	private Vector decimalFields;
	/**
	 * While true, password-like fields keep their text on the next build or refresh. Otherwise
	 * they are cleared.
	 */
	private boolean keepSecrets;
	/**
	 * Set when a type 10 or 11 button exists. The form then opens only once Session reports
	 * personalization, except for forms whose id starts with "00_".
	 */
	private boolean needsPersonalize;
	private boolean needsOtp;
	/**
	 * Set on record screens when a field captioned "id" or "name" exists. It enables filling the
	 * fields from the selected stored record.
	 */
	private boolean hasIdField;

	public FormScreen form;

	public ValueResolver formHelper;

	/**
	 * True while the form was entered through onEnter to pick a record for another screen. Saving
	 * then goes back to returnScreen or nextScreen instead of the parent.
	 */
	boolean awaitingResult;

	private String title;

	private TextField nameField;
	private TextField idField;
	private TextField id2Field;
	private TextField priorityField;
	private ChoiceGroup choiceField;
	private ChoiceItem choiceSource;

	private String priorityValue;

	/**
	 * Re-entry guard for refreshFields. updateCommands also reads it so that it does not show the
	 * screen during a refresh.
	 */
	private boolean updating;
	private boolean usesStoredValues;
	private BaseScreen returnScreen;
	/**
	 * The first text field found empty during the last build or refresh. It receives focus when
	 * the form is shown.
	 */
	private Item firstEmptyItem;

	private ScreenView nextScreen;

	/**
	 * Blocks a second commandAction while one is running, for example when showAlertOrCommand
	 * calls it from inside a show.
	 */
	private boolean handlingCommand;

	/**
	 * True once buildItems has filled the form. If it is false, the next refreshFields does a full
	 * rebuild.
	 */
	boolean built;

	/**
	 * Time and identity of the last command, used to drop a repeat of the same command within one
	 * second.
	 */
	private long lastCommandTime;
	private Command lastCommand;

	/**
	 * The node that validateInput visited last. When validation stops on an error, this is the
	 * failing field, and showWarning focuses it.
	 */
	private ContentNode currentItem;

	DataForm(ScreenView parent)
	{
		super(parent);
		formState = null;
		awaitingResult = keepSecrets = handlingCommand = updating = built = false;
		returnScreen = null;
		nextScreen = null;
		lastCommandTime = 0;
		lastCommand = null;
		currentItem = null;

		decimalFields = new Vector();
		needsPersonalize = false;
		needsOtp = false;
		firstEmptyItem = null;

		hasIdField = false;
		nameField = idField = id2Field = null;
		choiceField = null;
		choiceSource = null;
		recordItem = null;

		// The default priority text for new records. resetPriority replaces it once a record list
		// exists.
		priorityValue = "1";
	}

	public final void release()
	{
		super.release();
		form = null;
		items = null;
		formState = null;
		returnScreen = null;
		nextScreen = null;
	}

	/**
	 * Reads the form description in a fixed order: base fields, buttons, the node count and nodes,
	 * then the title and suggested name on record screens. The stream must match this order, or
	 * later reads are misaligned.
	 */
	final void readFields(ByteReader input)
	{
		int i, count;

		MBank.onFormLoad();
		super.readFields(input);
		super.readButtons(input);
		TextEntry link = null;

		count = super.buttons.size();
		for (i = 0; i < count; i++)
		{
			ButtonItem buttonItem = (ButtonItem) super.buttons.elementAt(i);

			// If several type 10 or 11 buttons exist, the last one wins, and only its settings are
			// scanned for the OTP marker.
			if (buttonItem.type == 11)
				link = (TextEntry) buttonItem;

			if (buttonItem.type == 10)
				link = (TextEntry) buttonItem;
		}

		// Check internal commands
		needsPersonalize = false;
		needsOtp = false;
		// Any setting item of the link that contains "{_response" also requires OTP verification.
		// One match is enough, so the loop stops there.
		if (link != null)
		{
			needsPersonalize = true;
			int itemCount = link.settings.items.length;
			for (int o = 0; o < itemCount; o++)
			{
				if (link.settings.items[o].indexOf("{_response") >= 0)
				{
					needsOtp = true;
					break;
				}
			}
		}

		CardStore cardStore = null;

		// The node count is narrowed to a short, so counts above 32767 become negative and read no
		// nodes.
		count = (short) input.readLength();
		Vector builder = new Vector();
		for (i = 0; i < count; i++)
		{
			ContentNode node = ContentNode.read(input);
			builder.addElement(node);

			// Record screen
			if (super.type == 3)
			{
				if (node.type == 7)
				{
					BankChoiceList cardItem = (BankChoiceList) node;
					// If several card lists exist, the store of the last one is kept.
					cardStore = cardItem.store;
				}
				else if (node.type == 4)
				{
					ItemRecord fieldItem = (ItemRecord) node;
					// Both the "id" and the "name" captions set hasIdField, so a record screen
					// with only a name field still fills from records.
					if (fieldItem.caption.equals("id")) hasIdField = true;
					if (fieldItem.caption.equals("name")) hasIdField = true;
				}
			}
		}

		this.items = new ContentNode[builder.size()];
		for (i = 0; i < builder.size(); i++)
			this.items[i] = (ContentNode) builder.elementAt(i);

		String suggestedName = "";
		if (super.type == 3)
		{
			// These two strings follow the nodes only on record screens, so other screen types
			// must not read them.
			title = input.readString();
			suggestedName = input.readString();
		}

		if (cardStore != null)
		{
			// The suggested name goes to the store only when the form has an id or name field. The
			// store's parent is claimed only if no other screen owns it.
			if (hasIdField) cardStore.lastName = suggestedName;
			if (hasIdField && cardStore.parent == null)
				cardStore.parent = this;
		}

		if (super.helpText != null && !super.helpText.equals(""))
		{
			// A non-empty help text becomes an info alert that stays until dismissed. show
			// displays it first when the helpAlert setting is on.
			super.detail = new AlertBuilder(
					super.caption, super.helpText, null, AlertType.INFO);
			super.detail.timeout = Alert.FOREVER;
		}
	}

	/**
	 * Creates a fresh, empty FormScreen with its commands and listener. Items are created lazily
	 * by the next refreshFields through buildItems.
	 */
	public final void buildForm()
	{
		built = false;
		form = new FormScreen(super.mainListName);
		super.addCommands(form);
		this.updateCommands();
		// updateCommands may reach refreshFields through prepareForm and set built. It is cleared
		// again so the next refresh rebuilds against the new, empty form.
		built = false;
		form.setItemStateListener(this);
		if (formHelper == null) formHelper = new ValueResolver(this);

		// Dropping the old item references makes every node get a new item on the new form.
		int itemCount = items.length;
		for (int i = 0; i < itemCount; i++)
			items[i].item = null;
	}

	/**
	 * Returns the form, creating it on first use and refreshing it otherwise. The resolver is
	 * created first because both paths use it for expansion.
	 */
	public final Displayable prepareForm()
	{
		if (formHelper == null) formHelper = new ValueResolver(this);
		if (form == null)
			buildForm();
		else
			refreshFields();

		return form;
	}

	/**
	 * Picks what to display. An empty form, or a form whose personalization or OTP gate is not yet
	 * met, yields the parent's displayable instead, when a parent exists.
	 */
	public final Displayable buildDisplayable()
	{
		Displayable disp = this.prepareForm();

		if (form.size() == 0 && super.parent != null)
			return super.parent.getDisplayable();

		boolean chained = (!Session.isPersonalized() && needsPersonalize && !super.formId.startsWith("00_")) ||
		                  (needsOtp && !Session.isOtpVerified());

		if (chained && super.parent != null)
		{
			return super.parent.getDisplayable();
		}

		return disp;
	}

	/**
	 * The personalization and OTP gate runs first. Only when it lets the form through is it
	 * attached to the parent.
	 */
	public final void attach(ScreenView parent)
	{
		// Opened directly, not to return a record to another screen.
		awaitingResult = false;
		if (!checkPersonalize()) super.attach(parent);
	}

	/**
	 * Full rebuild: removes all items and appends one item per node in stream order, then restores
	 * record fields. Nodes of unknown type add nothing.
	 */
	private void buildItems()
	{
		// Each text, choice and card node takes the next number, starting at 3, as its key for
		// localize. The order of nodes therefore fixes these keys.
		char fieldIndex = 3;

		buildDisplayable();
		usesStoredValues = MBank.storage.helpString;

		// Any earlier items are removed so that a rebuild does not append duplicates.
		if (built || MBank.alwaysRebuild || form.size() > 0)
		{
			while (form.size() > 0)
				form.delete(0);
		}

		for (int i = 0; i < items.length; i++)
		{
			Image image;
			ContentNode node = items[i];

			// Type 2 labels appear only while the stored helpString setting is true, and type 1
			// labels always appear.
			if (node.type == 1 || (node.type == 2 && usesStoredValues))
			{
				String text = node.label;
				if (text.indexOf('{') >= 0)
				{
					text = formHelper.expand(text, true);
					// A leading '*' makes the rest of the text a label with no body. For example,
					// "*Total" shows the label "Total".
					if (text.startsWith("*"))
					{
						node.item = new StringItem(text.substring(1), null);
					}
					else
					{
						node.item = new StringItem(null, text);
					}

					form.append(node.item);
					// The reference is read back from the form so that refreshFields can find this
					// item by identity when it replaces the expanded text.
					node.item = form.get(form.size() - 1);
				}
				else if (text.startsWith("*"))
				{
					node.item = new StringItem(text.substring(1), null);
					form.append(node.item);
				}
				else
				{
					node.item = new StringItem(null, text);
					form.append(node.item);
				}
			}
			else if (node.type == 4)
			{
				ItemRecord fieldItem = (ItemRecord) node;

				// A non-empty help key names a stored value that replaces the default text. The
				// same key is written back by saveValues.
				if (!fieldItem.help.equals(""))
					fieldItem.name = MBank.storage.getValueOrDefault(fieldItem.help, fieldItem.name);

				fieldItem.name = localize(fieldIndex++, fieldItem.name);
				int length = fieldItem.maxSize;

				// For example, a NUMERIC field with maxSize 12 becomes PHONENUMBER when either
				// quirk flag is set. Fields shorter than 10 stay NUMERIC.
				if (((MBank.phoneLengthQuirk || MBank.longNumericQuirk) && (length >= 10)) && (fieldItem.constraints & TextField.CONSTRAINT_MASK) == TextField.NUMERIC)
					fieldItem.constraints = TextField.PHONENUMBER;

				if (MBank.numericAsPhone && (fieldItem.constraints & TextField.CONSTRAINT_MASK) == TextField.NUMERIC)
					fieldItem.constraints = TextField.PHONENUMBER;

				// This adds one character of room to phone-number fields under this quirk. It
				// applies only when the constraints are exactly PHONENUMBER, with no modifier
				// bits.
				if (MBank.phoneLengthQuirk)
				if (fieldItem.constraints == TextField.PHONENUMBER) length += 1;

				try
				{
					// Required fields are added on every build, so the list can hold one node
					// several times.
					if (fieldItem.required) decimalFields.addElement(fieldItem);
					fieldItem.item = new TextField(fieldItem.label, fieldItem.name, length,
							fieldItem.constraints);
				}
				catch (Throwable e)
				{
					// If the device rejects the constraints, DECIMAL is lowered to NUMERIC and all
					// modifier bits except PASSWORD are dropped before a second attempt.
					if ((fieldItem.constraints & TextField.CONSTRAINT_MASK) == TextField.DECIMAL)
						fieldItem.constraints = TextField.NUMERIC;

					fieldItem.item = new TextField(fieldItem.label, fieldItem.name, length,
							fieldItem.constraints & (TextField.CONSTRAINT_MASK | TextField.PASSWORD));
				}

				// Input-mode hints are optional on devices, so any failure to set one is ignored.
				if (!fieldItem.inputMode.equals(""))
				{
					try
					{
						((TextField) fieldItem.item).setInitialInputMode(fieldItem.inputMode);
					}
					catch (Throwable e)
					{
					}
				}

				// On record screens the field captions decide which fields are filled from, and
				// reset for, stored records.
				if (super.type == 3)
				{
					if (fieldItem.caption.equals("priority"))
					{
						priorityField = (TextField) node.item;
						priorityValue = ((ItemRecord) node).name;
						// An empty priority field takes the default priority, which depends on how
						// many list entries exist.
						if (priorityField.getString().equals(""))
							this.resetPriority();
					}
					else if (fieldItem.caption.equals("card") || fieldItem.caption.equals("name") ||
							fieldItem.caption.equals("item"))
					{
						nameField = (TextField) node.item;
						// The caption is renamed to "name", so later lookups of "name" find this
						// field whether it was captioned "card" or "item".
						fieldItem.caption = "name";
					}
					else if (fieldItem.caption.equals("id"))
						idField = (TextField) node.item;
					else if (fieldItem.caption.equals("id2"))
						id2Field = (TextField) node.item;
				}

				form.append(node.item);
				// Only the first empty field is kept. It gets focus after showing.
				if (firstEmptyItem == null && ((TextField) node.item).getString().equals(""))
					firstEmptyItem = fieldItem.item;

				// Secret fields are wiped on each build unless a failed validation kept their
				// text.
				if (isSecretField(fieldItem) && !keepSecrets)
					((TextField) fieldItem.item).setString("");
			}
			else if (node.type == 3)
			{
				image = null;
				try
				{
					// An image node that cannot be loaded adds nothing to the form.
					if ((image = BaseScreen.loadImage(node.label)) != null)
					{
						form.append(image);
						node.item = form.get(form.size() - 1);
					}
				}
				catch (Exception e)
				{
				}
			}
			else if (node.type == 5)
			{
				ChoiceItem choices = (ChoiceItem) node;
				// Each option of a type 5 node is an independent check box.
				ChoiceGroup item = new ChoiceGroup(choices.label, Choice.MULTIPLE);
				node.item = item;
				for (int j = 0; j < choices.options.size(); j++)
				{
					ItemData option = (ItemData) choices.options.elementAt(j);
					item.append(option.title, null);
					String value;
					if (option.key.equals(""))
						value = option.note;
					else
						value = MBank.storage.getValueOrDefault(option.key, option.note);

					value = localize(fieldIndex++, value);
					// An option is checked only when its stored or default value, after
					// localizing, is exactly "true".
					item.setSelectedIndex(j, value.equals("true"));
				}
				form.append(node.item);
			}
			else if (node.type == 6)
			{
				ChoiceItem choices = (ChoiceItem) node;
				ChoiceGroup item;
				try
				{
					// An invalid choiceType falls back to an exclusive list.
					item = new ChoiceGroup(choices.label, choices.choiceType);
				}
				catch (Exception e)
				{
					item = new ChoiceGroup(choices.label, Choice.EXCLUSIVE);
				}
				node.item = item;

				int idx = 0;
				// The option at defaultIndex supplies the default value. A stored value under the
				// choice key replaces it. The last option whose value matches is selected, else
				// the first.
				ItemData option = (ItemData) choices.options.elementAt(choices.defaultIndex);
				String value = option.value;
				if (!choices.key.equals(""))
					value = MBank.storage.getValueOrDefault(choices.key, option.value);

				value = localize(fieldIndex++, value);
				for (int j = 0; j < choices.options.size(); j++)
				{
					option = (ItemData) choices.options.elementAt(j);
					item.append(option.title, null);
					if (value.equals(option.value)) idx = j;
				}

				try
				{
					// Selection failures are ignored. The group then keeps whatever selection the
					// device gives it.
					BankChoiceList.selectIndex(item, idx, true,
							choices.choiceType == Choice.POPUP);
				}
				catch (Exception e)
				{
				}

				// On record screens the last exclusive choice group is the one that
				// fillRecordFields sets from the record label.
				if (super.type == 3)
				{
					choiceField = (ChoiceGroup) node.item;
					choiceSource = choices;
				}
				form.append(node.item);
			}
			else if (node.type == 7)
			{
				BankChoiceList card = (BankChoiceList) node;
				// A cached card list reuses the shared choice group of the active CardListScreen
				// and is not appended to this form.
				if (card.fromCache)
				{
					node.item = CardListScreen.activeScreen.choices;
				}
				else
				{
					// An existing item means a rebuild, so the current selection is copied back
					// into the list before new choices are built.
					if (node.item != null) card.syncSelection();
					node.item = card.buildChoices();
					form.append(node.item);

					if (super.type == 3)
						recordItem = (BankChoiceList) node;
				}
				// The field index advances for cached lists too, so later localize keys do not
				// shift.
				fieldIndex++;
			}
		}
		// After a full build, secrets are no longer kept, and the record fields are filled from
		// the selected stored record.
		built = true;
		keepSecrets = false;

		restoreRecord();
	}

	/**
	 * Tells whether an input field holds a secret. The owner argument does not affect the result.
	 */
	static boolean isSecretFieldOf(DataForm owner, ItemRecord inputItem)
	{
		return isSecretField(inputItem);
	}

	/**
	 * Password-constrained fields and captions starting with "pin", "_challenge" or "password"
	 * count as secret.
	 */
	private static boolean isSecretField(ItemRecord inputItem)
	{
		if ((inputItem.constraints & TextField.PASSWORD) != 0 ||
		   (inputItem.caption.startsWith("pin")) ||
		   (inputItem.caption.startsWith("_challenge")) ||
		   (inputItem.caption.startsWith("password")))
		{
			return true;
		}
		return false;
	}

	/**
	 * Localizing happens only when the resolver has a header row. The field number, as text, is
	 * then the lookup key, and value is the default.
	 */
	private String localize(int fieldIndex, String value)
	{
		if (!ValueResolver.hasHeaderRow(formHelper)) return value;
		return formHelper.getValue(fieldIndex + "", false, value);
	}

	/**
	 * The default priority is the number of list entries, capped at 9. For example, 12 entries
	 * give "9", and 4 entries give "4". Without a built list, or on any error, it is "1".
	 */
	private void resetPriority()
	{
		try
		{
			if (recordItem == null || recordItem.item == null) priorityValue = "1";
			else
			{
				int count = recordItem.choices.size();
				if (count > 9) count = 9;
				priorityValue = count + "";
			}
		}
		catch (Throwable e)
		{
			priorityValue = "1";
		}
	}

	/**
	 * Writes the entered values to storage under their keys. This runs only on type 1 screens,
	 * after validation succeeds.
	 */
	private void saveValues()
	{
		if (super.type != 1) return;
		int itemCount = items.length;
		for (int i = 0; i < itemCount; i++)
		{
			ContentNode node = items[i];
			if (node.type == 1 || node.type == 2)
			{
				continue;
			}
			else if (node.type == 4)
			{
				TextField field = (TextField) node.item;
				ItemRecord fieldItem = (ItemRecord) node;
				// Every text value is passed to MBank.onInput, whether or not it has a storage
				// key.
				MBank.onInput(field.getString());
				if (fieldItem.help != null && !fieldItem.help.equals(""))
					MBank.storage.setValue(fieldItem.help, field.getString());
			}
			else if (node.type == 3)
			{
				continue;
			}
			else if (node.type == 5)
			{
				ChoiceItem choices = (ChoiceItem) node;
				ChoiceGroup item = (ChoiceGroup) node.item;
				int optionCount = choices.options.size();
				for (int j = 0; j < optionCount; j++)
				{
					ItemData option = (ItemData) choices.options.elementAt(j);
					if (option.key != null && !option.key.equals(""))
					{
						MBank.storage.setValue(option.key, item.isSelected(j) ? "true" : "false");
					}
				}
			}
			else if (node.type == 6)
			{
				ChoiceItem choices = (ChoiceItem) node;
				ChoiceGroup item = (ChoiceGroup) node.item;
				// The selected index is used directly as the position in the options vector.
				int idx = BankChoiceList.getSelectedRecordIndex(item);

				ItemData option = (ItemData) choices.options.elementAt(idx);
				if (choices.key != null && !choices.key.equals(""))
					MBank.storage.setValue(choices.key, option.value);
			}
			else if (node.type == 7)
			{
				BankChoiceList card = (BankChoiceList) node;
				if (card.fromCache) continue;
				// The store remembers the selected record index, and the list's title key stores
				// the chosen entry's title.
				card.store.setIndex(BankChoiceList.getSelectedRecordIndex((ChoiceGroup) card.item));
				if (card.title != null && !card.title.equals(""))
					MBank.storage.setValue(card.title, card.getTitle());
			}
		}
	}

	/**
	 * The record-screen counterpart of saveValues: it keeps each card list's selection and title
	 * in storage.
	 */
	private void saveRecordValues()
	{
		if (super.type != 3) return;
		int itemCount = items.length;
		for (int i = 0; i < itemCount; i++)
		{
			ContentNode node = items[i];
			if (node.type == 7)
			{
				BankChoiceList card = (BankChoiceList) node;
				int idx = BankChoiceList.getSelectedRecordIndex((ChoiceGroup) card.item);
				card.store.setIndex(idx);
				if (card.title != null && this.recordItem.getSelectedRecord() != null)
					MBank.storage.setValue(card.title, card.getTitle());
			}
		}
	}

	/**
	 * Handles a button press. It first finds the matching button and decides whether every field
	 * needs checking, then validates, saves and acts by button type. Each exit path clears
	 * handlingCommand in the finally block.
	 */
	public final synchronized void commandAction(Command command, Displayable activeDisplayable)
	{
		// Skip duplicates
		if (System.currentTimeMillis() - lastCommandTime < 1000 &&
				lastCommand == command)
			return;

		synchronized (MBank.instance)
		{
			lastCommandTime = System.currentTimeMillis();
			lastCommand = command;
		}
		keepSecrets = false;
		try
		{
			// The duplicate time is recorded before this check, so a re-entrant call also
			// refreshes the one-second window.
			if (handlingCommand) return;
			handlingCommand = true;
			MBank.onUserActivity();

			AlertBuilder warning = null;
			ButtonItem targetItem = null;
			int matchingButtonsCount = super.buttons.size();

			boolean checkFields = false, addFavorite = false;
			for (int count = 0; count < matchingButtonsCount; count++)
			{
				targetItem = (ButtonItem) super.buttons.elementAt(count);
				// The first button whose command matches is used, and the loop stops there through
				// the break after the switch.
				if (targetItem.command != command) continue;

				switch (targetItem.type)
				{
					case 4:
					case 10:
					case 11:
					case 12:
					case 13:
						if (true)
						{
							TextEntry targetEntry = (TextEntry) targetItem;
							TextJoiner settings = targetEntry.settings;
							String settingsText = "";

							for (int q = 0; q < settings.items.length; q++)
								settingsText = settingsText + settings.items[q];

							checkFields = true;
							// Link buttons validate every field only if the joined settings
							// contain '{', meaning they use form values. Otherwise only the
							// "_pinu" field is checked.
							if (settingsText.indexOf('{') < 0)
								checkFields = false;
						}
						break;

					// Type 5 falls through into type 7, so it sets both addFavorite and
					// checkFields.
					case 5:
						addFavorite = true;
					case 7:
						if (true)
						{
							checkFields = true;
						}
						break;
				}
				break;
			}

			// Adding a favorite on a type 1 screen opens AddFavoriteScreen with the current line.
			// No validation or save happens.
			if (super.type == 1 &&
			    addFavorite == true)
			{
				if (this instanceof DataForm)
				{
					AddFavoriteScreen s = new AddFavoriteScreen(super.mainListName, targetItem,
					                                            this.extractLine(),
					                                            this, formHelper);
					s.show();
				}
				return;
			}

			// Validation sets keepSecrets back to false on success and on the simple-password and
			// confirm errors. Other errors leave it true, so secret fields keep their text for
			// correction on the next refresh.
			keepSecrets = true;
			String errorMessage = this.validateInput(checkFields);
			if (errorMessage != null && !errorMessage.equals(""))
			{
				warning = new AlertBuilder(MBank.appTitle, errorMessage, null, AlertType.ERROR);
				warning.timeout = Alert.FOREVER;
			}
			else
				this.saveValues();

			// This is true only when the search loop found a button for this command.
			if (targetItem.command == command)
			{
				String destination;
				int itemType = targetItem.type;

				switch (itemType)
				{
					case 0:
						break;

					case 1:
					case 5:
						// On the "_license" form, confirming goes straight to the personalization
						// form, even before any warning is shown.
						if ("_license".equals(super.formId))
						{
							BaseScreen s = BaseScreen.findById("00_personalize");
							s.show();
							return;
						}

						if (warning != null)
						{
							this.showWarning(warning);
							return;
						}

						if (super.type == 3)
						{
							// The edited record is written, and the store is marked dirty so the
							// lists rebuild their choices.
							this.saveRecord();
							this.recordItem.store.markDirty();
							if (awaitingResult)
							{
								// awaitingResult is cleared around refreshFields so the refresh
								// does not reselect the last entry and reset the fields. It is
								// then set again for the return.
								awaitingResult = false;
								this.refreshFields();
								awaitingResult = true;
								this.saveRecordValues();
								returnScreen.goBack();
							}
							else
							{
								this.refreshFields();
								this.saveRecordValues();
								Item item = form.get(0);
								MBank.focus(item);
								// updateCommands shows this form again, so not after going back
								this.updateCommands();
							}

							// A non-zero closeOnSave continues to the common tail, which leaves
							// the form. Otherwise the form stays open.
							if (targetItem.closeOnSave != 0)
								break;
						}
						return;

					case 7:
						if (warning != null)
						{
							this.showWarning(warning);
							return;
						}
						break;

					case 4:
					case 10:
					case 11:
						if (warning != null)
						{
							this.showWarning(warning);
							return;
						}

						TextEntry textObj = (TextEntry) targetItem;
						// A "form:" prefix in value2, or otherwise in text, names a DataForm to
						// open with values taken from this one. value2 takes precedence.
						if ((textObj.value2 != null && textObj.value2.startsWith("form:")) ||
						    (textObj.text != null && textObj.text.startsWith("form:")))
						{
							if (textObj.value2 != null && textObj.value2.startsWith("form:"))
								destination = textObj.value2.substring(5);
							else
								destination = textObj.text.substring(5);

							DataForm forward = (DataForm) BaseScreen.findById(destination);
							if (forward != null)
							{
								forward.buildForm();
								// The forwarded data is the button hint followed by each settings
								// item resolved against this form.
								Vector data = new Vector();
								data.addElement(new TextValue(textObj.hint));
								TextJoiner settings = textObj.settings;
								for (int idx = 0; idx < settings.items.length; idx++)
									data.addElement(new TextValue(textObj.settings.getItem(idx, formHelper, false)));

								forward.setItems(data);
								forward.attach(super.parent);

								// Record the entry in the history list
								try
								{
									NameList newRecord = new NameList(data);
									HistoryForm.addRecord(newRecord, true);
									HistoryForm.saveRecords();
								}
								catch (ProcessingException ex)
								{
									ex.printStackTrace();
								}
							}
							if (forward != null) MBank.show(forward.getDisplayable());
						}
						else
						{
							// Counters are saved before start only when field values were checked.
							if (checkFields) MBank.storage.saveCounters();
							this.start(textObj, null, formHelper, super.parent);
						}
						return;

					case 2:
						if (true)
						{
							AlertBuilder info = new AlertBuilder(targetItem.command.getLabel(),
							                                     targetItem.value, null, AlertType.INFO);
							info.timeout = Alert.FOREVER;
							this.showWarning(info);
						}
						return;

					case 6:
						// The button text is expanded with form values and then confirmed before
						// it is acted on.
						destination = ((TextEntry) targetItem).text;
						destination = formHelper.expand(destination, true);
						new ConfirmScreen(this, destination, form, 1);
						return;

					case 13:
						TextEntry linkItem = (TextEntry) targetItem;
						destination = ((TextEntry) targetItem).text;
						destination = formHelper.expand(destination, true);
						Displayable goToDisplayable;

						// Skip empty forms
						if (form.size() == 0)
							goToDisplayable = super.parent.getDisplayable();
						else
							goToDisplayable = form;

						// After confirmation, an empty form returns to the parent's displayable
						// instead of this form.
						new ConfirmScreen(this, destination, goToDisplayable, linkItem, 4);
						return;

					default:
						return;
				}

				// Only buttons whose case ends with break reach this tail, which saves and leaves
				// the form.
				if (super.type == 3)
				{
					if (this.recordItem.getSelectedRecord() != null)
						this.saveRecordValues();
				}

				MBank.storage.saveCounters();
				if (awaitingResult)
				{
					// If the list holds more than one entry besides its extra items, control goes
					// back to returnScreen. Otherwise it goes to nextScreen.
					if (this.recordItem.choices.size() > 1 + this.recordItem.extraItems.size())
					{
						returnScreen.goBack();
					}
					else
					{
						nextScreen.goBack();
					}
				}
				else
				if (super.formId.equals("LANGCHANGE"))
				{
					// A language change leaves through a confirmation screen instead of going back
					// to the parent.
					new ConfirmScreen(MBank.instance, 3);
				}
				else
					super.parent.goBack();
			}
		}
		catch (ProcessingException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			handlingCommand = false;
		}
	}

	/**
	 * Opens the joined link through the platform. The app exits when the platform requires it, or
	 * when the address looks like an application download by its ending.
	 */
	public final void openLink(TextEntry link)
	{
		try
		{
			String webAddress = link.settings.join(formHelper, false);
			if (MBank.instance.platformRequest(webAddress))
			{
				MBank.exit();
			}
			else if (webAddress.endsWith(".jad") || webAddress.endsWith(".jar") ||
				webAddress.endsWith("load.html") || webAddress.endsWith("load.php") ||
				webAddress.endsWith("load.cgi") || webAddress.endsWith("load/"))
			{
				MBank.exit();
			}
		}
		catch (ConnectionNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Focuses the field that failed validation before showing the alert over this form.
	 */
	private void showWarning(AlertBuilder warning)
	{
		if (this.currentItem.item != null)
			MBank.focus(this.currentItem.item);

		if (MBank.alwaysRebuild)
			this.refreshFields();

		MBank.showAlert(warning.getAlert(), this.getDisplayable());
	}

	/**
	 * Returns the first error message, or null when every checked field passes. Checks run per
	 * field in a fixed order: length, ranges, check digits, date, characters, confirmation and
	 * simple passwords. The first failure ends the scan.
	 */
	private String validateInput(boolean allFields)
	{
		ItemRecord fieldItem;
		TextField field;

		int itemCount = items.length;
		for (int i = 0; i < itemCount; i++)
		{
			ContentNode node = items[i];
			currentItem = node;
			boolean checkItem = true;

			// On the internal-password form, the internal password field is checked only when
			// NeedCheckPinu resolves to "true".
			if ("SETT.SETINTPWD".equals(super.formId) && node.type == 4)
			{
				fieldItem = (ItemRecord) node;
				if (fieldItem.help.startsWith("_internal_password") ||
					fieldItem.caption.startsWith("_internal_password"))
				{
					checkItem = "true".equals(formHelper.getValue("NeedCheckPinu", false, "false"));
				}
			}

			if (!checkItem || node.type != 4) continue;

			field = (TextField) node.item;
			fieldItem = (ItemRecord) node;

			boolean toEvaluate = false;
			// Without allFields only the "_pinu" field is validated. Every other field is skipped.
			if (fieldItem.caption.equals("_pinu") || allFields)
			{
				toEvaluate = true;
			}
			if (!toEvaluate) continue;

			String value = field.getString();
			if (fieldItem.required)
			{
				// The integer part may not be longer than the field length minus three
				int existingDot = value.indexOf('.');
				String checkInt = value;
				if (existingDot == -1)
					existingDot = checkInt.length();

				checkInt = checkInt.substring(0, existingDot);
				// Three places of the field length are kept for a separator and two decimals. With
				// maxSize 10 the integer part may have at most 7 digits, and the default message
				// quotes 9999999 as the limit.
				if (checkInt.length() > fieldItem.maxSize - 3)
				{
					// Without a custom message, the text is ErrInSumm, then the nines, then
					// ErrInSumm1. Otherwise the field's own message is returned.
					if (fieldItem.value.equals(""))
					{
						String message = "";
						for (int l = 0; l < fieldItem.maxSize - 3; l++)
							message = message + "9";

						String errInSumm1 = Localizer.lookup("$ErrInSumm1");
						message = message + errInSumm1;

						String errInSumm = Localizer.lookup("$ErrInSumm");
						message = errInSumm + message;
						return message;
					}
					else
						return fieldItem.value;
				}
			}

			int len = value.length();

			// For example, with minSize 4 the value "123" fails. The default message quotes the
			// label, the value and the minimum.
			if (len < fieldItem.minSize)
			{
				if (fieldItem.value.equals(""))
				{
					String errInSml = Localizer.lookup("$ErrInSml1") +
							fieldItem.label + "'" + value + Localizer.lookup("$ErrInSml2") +
							fieldItem.minSize + Localizer.lookup("$ErrInSml3");
					return errInSml;
				}
				else
					return fieldItem.value;
			}

			// Only the part of the format before any '{' holds check markers.
			String format = fieldItem.format;
			if (format.indexOf("{") >= 0)
				format = format.substring(0, format.indexOf("{"));

			byte[] ranges = null;
			// A '$' introduces encoded range rules. A value that cannot be decoded skips them.
			if (format.indexOf("$") >= 0 && null != (ranges = decodeHex(format.substring(format.indexOf("$")))))
			{
				try
				{
					ByteReader bs = new ByteReader(ranges);
					while (0 < bs.available())
					{
						// Each rule starts with byte 1, followed by the lower and upper bound. Any
						// other lead byte ends the rule list.
						if (1 != (byte) bs.readByte()) break;

						int checkBot = bs.readLength();
						int checkTop = bs.readLength();
						// Both ',' and '*' are treated as decimal points, so "12,5" is checked as
						// 12.5. A value that cannot be parsed skips the remaining range rules.
						String number = value.replace(',', '.').replace('*', '.');

						double sum = Double.parseDouble(number);
						if (sum < checkBot || sum > checkTop)
						{
							return fieldItem.value;
						}
					}
				}
				catch (Exception e)
				{
				}
			}
			// "CL" requires a valid Luhn check digit and "CV" a valid Verhoeff check digit.
			// Localized messages come first, with the field message as the default.
			if (format.indexOf("CL") >= 0 && !Codec.checkLuhn(value))
			{
				return Localizer.lookupWithDefault("$ErrLuhn", fieldItem.value);
			}
			if (format.indexOf("CV") >= 0 && !Codec.checkVerhoeff(value))
			{
				return Localizer.lookupWithDefault("$ErrVerheff", fieldItem.value);
			}
			// The first two characters are read as the month and the next two as the year. For
			// example, "0525" passes, while "1306" fails because the month is 13. A value shorter
			// than four characters throws and fails.
			if (format.indexOf("ММГГ") >= 0)
			{
				try
				{
					int month = MBank.parseInt(value.substring(0, 2), 1);
					int year = MBank.parseInt(value.substring(2, 4), 1);

					if (month < 1 || month > 12 || year < 7 || year > 38)
						return fieldItem.value;
				}
				catch (RuntimeException ex)
				{
					return fieldItem.value;
				}
			}

			boolean alpha = (format.indexOf("A") >= 0);
			boolean digit = (format.indexOf("0") >= 0);

			// With "P" in the format, any '-' in the value fails.
			if (format.indexOf("P") >= 0 && value.indexOf("-") >= 0)
			{
				String errMinus = Localizer.lookup("$ErrMinus");
				return fieldItem.value + errMinus;
			}

			// "*" allows only digits and at most one separator ('.', ',' or '*'). The separator
			// may not be first, and it must be last or followed by exactly two digits.
			if (format.indexOf("*") >= 0)
			{
				int dotsCount = 0;
				int lastDot = 0;
				int digitCount = 0;

				for (int l = 0; l < value.length(); l++)
				{
					if (value.charAt(l) >= '0' && value.charAt(l) <= '9') digitCount++;
					if (value.charAt(l) == '*')
					{
						dotsCount++;
						lastDot = l;
					}
					if (value.charAt(l) == '.')
					{
						dotsCount++;
						lastDot = l;
					}
					if (value.charAt(l) == ',')
					{
						dotsCount++;
						lastDot = l;
					}
				}

				if ((dotsCount + digitCount) != value.length())
				{
					return fieldItem.value;
				}

				if (dotsCount > 1)
				{
					return fieldItem.value;
				}

				if (dotsCount != 0)
				{
					if (lastDot == 0)
						return fieldItem.value;

					// For example, "12.50" passes because the separator is at index 2 and the
					// length is 5. "12.5" fails, and so does "12." ... no: "12." passes because
					// its separator is last.
					if (lastDot == value.length() - 1)
					{
					}
					else if (lastDot == value.length() - 1 - 2)
					{
					}
					else
						return fieldItem.value;
				}
			}

			// "." in the format requires some separator in the value. For example, "100" fails
			// while "100.00" passes.
			if (format.indexOf(".") >= 0 && value.indexOf('.') < 0 && value.indexOf(',') < 0 && value.indexOf('*') < 0)
				return fieldItem.value;

			// "Z" rejects these spellings of zero. Other forms, such as "0,00", are not in this
			// list.
			if (format.indexOf("Z") >= 0)
			{
				if (value.equals("0") || value.equals("00") || value.equals("000") ||
					value.equals("0.") || value.equals("0.0") || value.equals("0.00") ||
					value.equals("0*") || value.equals("0*0") || value.equals("0*00"))
				{
					return fieldItem.value;
				}
			}

			if (alpha || digit)
			{
				try
				{
					for (int l = 0; l < value.length(); l++)
					{
						char ch = value.charAt(l);
						// A character fails when no enabled class covers it: letters need "A" and
						// digits need "0".
						if ((!alpha || ch < 'a' || ch > 'z') &&
								(!alpha || ch < 'A' || ch > 'Z') &&
								(!digit || ch < '0' || ch > '9'))
						{
							String errInCh1 = Localizer.lookup("$ErrInCh1");
							String errInCh2 = Localizer.lookup("$ErrInCh2");
							String errInCh3 = Localizer.lookup("$ErrInCh3");

							// The message names the offending character, its numeric code and its
							// 1-based position.
							String message =
									fieldItem.value +
									errInCh1 + ch + errInCh2 + (int) ch +
									errInCh3 + (l + 1) + ".";
							return message;
						}
					}
				}
				catch (Exception e)
				{
					return fieldItem.value;
				}
			}

			// "H" allows only hexadecimal digits in either case.
			if (format.indexOf("H") >= 0)
			{
				try
				{
					for (int l = 0; l < value.length(); l++)
					{
						char ch = value.charAt(l);
						if ((ch < 'A' || ch > 'F') &&
							(ch < 'a' || ch > 'f') &&
							(ch < '0' || ch > '9'))
						{
							String errInCh1 = Localizer.lookup("$ErrInCh1");
							String errInCh2 = Localizer.lookup("$ErrInCh2");
							String errInCh3 = Localizer.lookup("$ErrInCh3");

							String message =
									fieldItem.value +
									errInCh1 + ch + errInCh2 + (int) ch +
									errInCh3 + (l + 1) + ".";
							return message;
						}
					}
				}
				catch (Exception e)
				{
					return fieldItem.value;
				}
			}

			// A field captioned "x_confirm" must equal the resolved value of "x".
			if (fieldItem.caption.endsWith("_confirm"))
			{
				String correctText = fieldItem.caption;
				correctText = correctText.substring(0, correctText.length() - "_confirm".length());
				correctText = localizeKey(correctText, false);
				if (!value.equals(correctText))
				{
					this.keepSecrets = false;
					String errConfirm = Localizer.lookup("$ErrConfirm");
					return errConfirm;
				}
			}

			// Simple-password checks apply to "_pinu" on "00_" forms and to "_newpinu" on "01_"
			// forms only.
			if ((super.formId.startsWith("00_") && fieldItem.caption.equals("_pinu")) ||
				(super.formId.startsWith("01_") && fieldItem.caption.equals("_newpinu")))
			{
				int step, len2 = value.length(), stepCounts[] = new int[258];

				// Values starting with either fixed prefix are rejected as simple before the step
				// test. keepSecrets is dropped so the secret field is wiped on redisplay.
				if (value.startsWith(".adg") || value.startsWith(".\u0430\u0434\u0438"))
				{
					keepSecrets = false;
					return Localizer.lookup("$ErrSimplePassword");
				}

				// Reject passwords whose neighbouring characters all differ by the same step
				for (int j = 0; j < len2 - 1; j++)
				{
					// Each step is the difference of the low seven bits of neighbouring
					// characters, shifted by 127 into the range 0 to 254. For example, "1234"
					// gives 126 three times.
					step = (value.charAt(j) & 0x7F) - (value.charAt(j + 1) & 0x7F) + 127;
					stepCounts[step]++;
				}
				// Steps from -19 to 21 are tested. A one-character value has zero steps, so it
				// matches at once and counts as simple.
				for (int k = 108; k <= 148; k++)
					if (stepCounts[k] == len2 - 1)
					{
						this.keepSecrets = false;
						return Localizer.lookup("$ErrSimplePassword");
					}
			}
		}

		// Passing validation also clears keepSecrets.
		this.keepSecrets = false;
		return null;
	}

	/**
	 * Decodes the text after the last run of '$' signs, two letters per byte. Each letter minus
	 * 'a' is a nibble, high nibble first, so "bc" gives 0x12. Odd lengths yield null.
	 */
	private static byte[] decodeHex(String s)
	{
		if (s.indexOf('$') == -1) return null;
		s = s.substring(s.indexOf('$') + 1);

		while (s.startsWith("$")) s = s.substring(1);
		if (0 != (s.length() & 1)) return null;

		byte[] r = new byte[s.length() / 2];
		// The operands go through +=, so each byte receives its high nibble first and then its low
		// nibble.
		for (int i = 0; i < s.length(); i++)
			r[i / 2] += (byte) (s.charAt(i) - 'a') << ((1 - (i & 1)) * 4);

		return r;
	}

	/**
	 * Resolves a form key through the helper, with null as the default.
	 */
	private String localizeKey(String key, boolean addColon)
	{
		return formHelper.getValue(key, addColon, null);
	}

	/**
	 * Hands forwarded values to the resolver. It does nothing until the resolver exists, so
	 * prepareForm or buildForm must run first.
	 */
	public final void setItems(Vector items)
	{
		if (formHelper != null)
			formHelper.setValues(items);
	}

	/**
	 * Builds a record from the resolver for the given text, or returns null when processing fails.
	 */
	public final NameList findForm(String helpText)
	{
		try
		{
			return formHelper.toRecord(helpText);
		}
		catch (ProcessingException ex)
		{
			return null;
		}
	}

	/**
	 * Writes the record entered on a record screen. The record is added when an extra entry is
	 * selected, replaces the selected record otherwise, and is not written at the end position.
	 */
	private void saveRecord()
	{
		String cardId = localizeKey("id", true);
		StoredRecord record;

		if (id2Field == null)
		{
			// The priority text is parsed by MBank.parseInt with 1 as its second argument.
			record = new StoredRecord(localizeKey("name", true), cardId,
					MBank.parseInt(localizeKey("priority", true), 1), this.recordItem.store);
		}
		else
		{
			record = new StoredRecord(localizeKey("name", true), cardId,
					localizeKey("id2", true), MBank.parseInt(localizeKey("priority", true), 1),
					this.recordItem.store);
		}

		byte[] recordData = null;
		if (this.recordItem.hasExtraSelected())
		{
			try
			{
				this.recordItem.store.markDirty();
				this.recordItem.store.addRecord(record);
			}
			catch (RecordStoreException ex)
			{
			}
		}
		else if (!this.recordItem.isAtEnd())
		{
			// The enumeration order is assumed to match the order of the store's items array, so
			// the n-th record id belongs to the n-th choice.
			try
			{
				RecordEnumeration records = this.recordItem.store.enumerate();
				int total = 0;

				int selection, recordId = 0;

				selection = BankChoiceList.getSelectedRecordIndex(this.recordItem.choices);
				if (records.numRecords() > 0)
				{
					while (true)
					{
						try
						{
							if (!records.hasNextElement()) break;
							recordId = records.nextRecordId();
							// Records are counted until the selected choice index is reached. That
							// record id is then overwritten.
							if (total++ == selection)
							{
								// An empty id keeps the detail of the record being replaced.
								if (cardId == null || cardId.equals(""))
									record.detail = this.recordItem.store.items[selection].detail;

								recordData = record.serialize();

								this.recordItem.store.markDirty();
								this.recordItem.store.getRecordStore().setRecord(recordId,
										recordData, 0, recordData.length);

								// The in-memory copy is replaced too, so the list shows the new
								// values without reloading.
								this.recordItem.store.items[selection] = record;
								break;
							}
						}
						catch (RecordStoreException ex)
						{
						}
					}
				}

				total = records.numRecords();
			}
			catch (RecordStoreNotOpenException ex)
			{
			}
		}
	}

	/**
	 * Shows the form unless the gate redirects. The help alert comes first when one exists and the
	 * helpAlert setting is on.
	 */
	public final void show()
	{
		if (checkPersonalize()) return;

		if (super.detail != null && MBank.storage.helpAlert)
			this.showAlertOnForm(super.detail.getAlert());
		else
			showOrAdvance();
	}

	/**
	 * Brings the items up to date and returns false when it did not refresh, or when it handed
	 * control elsewhere. It rebuilds fully when the form is unbuilt, the helpString setting
	 * changed, or alwaysRebuild is set. Otherwise it updates the card lists, expanded labels and
	 * secrets in place.
	 */
	final boolean refreshFields()
	{
		if (updating) return false;
		updating = true;

		try
		{
			firstEmptyItem = null;
			if (!built || usesStoredValues != MBank.storage.helpString || MBank.alwaysRebuild)
				buildItems();
			else
			{
				int itemCount = items.length;
				for (int i = 0; i < itemCount; i++)
				{
					ContentNode node = items[i];

					if (node.type == 7)
					{
						BankChoiceList cardItem = (BankChoiceList) node;
						// The record list reference is renewed. Unchanged stores need nothing
						// more.
						if (super.type == 3 && !cardItem.fromCache) recordItem = cardItem;
						if (!cardItem.isStoreChanged()) continue;

						// A changed store gets a new choice group in the same form slot.
						int itemCountA = form.size();
						for (int j = 0; j < itemCountA; j++)
							if (form.get(j) == cardItem.item)
							{
								cardItem.item = cardItem.buildChoices();
								form.set(j, cardItem.item);
							}

						// the add entry selected (no card left) clears the fields
						if (super.type == 3)
							restoreRecord();
					}

					String text;
					if (node.type == 1)
					{
						text = node.label;
						if (text.indexOf('{') >= 0)
						{
							int itemCountA = form.size();
							// Labels are matched by identity. A label not found on the form is
							// left as it is.
							int position = -1;
							for (int j = 0; j < itemCountA; j++)
							{
								if (form.get(j) == node.item)
									position = j;
							}

							if (position >= 0)
							{
								text = formHelper.expand(text, true);

								if (text.startsWith("*"))
								{
									node.item = new StringItem(text.substring(1), null);
								}
								else
								{
									node.item = new StringItem(null, text);
								}
								form.set(position, node.item);
							}
						}
					}

					if (node.type == 4)
					{
						ItemRecord fieldItem = (ItemRecord) node;
						// Secrets are wiped on each refresh unless a failed validation kept them.
						if (isSecretField(fieldItem) && !keepSecrets)
							((TextField) fieldItem.item).setString("");

						if (firstEmptyItem == null && ((TextField) fieldItem.item).getString().equals(""))
							firstEmptyItem = fieldItem.item;
					}
				}
			}
			// On record screens with id fields this check is skipped, because empty lists are
			// handled by onEnter.
			if (super.type != 3 || !hasIdField)
			{
				int itemCount = items.length;
				for (int i = 0; i < itemCount; i++)
				{
					ContentNode node = items[i];
					if (node.type != 7) continue;

					BankChoiceList cardItem = (BankChoiceList) node;
					if (cardItem.fromCache)
						cardItem.choices = CardListScreen.activeScreen.choices;
					// A list with no stored entries and no extra label cannot be used. An error
					// alert is shown over the parent, and false stops the form from showing.
					if (cardItem.choices.size() == cardItem.extraItems.size()
							&& (cardItem.extraLabel == null || cardItem.extraLabel.equals("")))
					{
						AlertBuilder warning = new AlertBuilder(super.mainListName,
								cardItem.subtitle, null, AlertType.ERROR);
						warning.timeout = Alert.FOREVER;
						MBank.showAlert(warning.getAlert(), super.parent.getDisplayable());
						return false;
					}
					// With an extra label, a list whose only entries are the label and the extras
					// is passed to the list's handleEvent with its first entry selected.
					if (cardItem.choices.size() == ((cardItem.extraLabel != null && !cardItem.extraLabel.equals("")) ? 1 : 0)
							+ cardItem.extraItems.size())
					{
						BankChoiceList.selectIndex(cardItem.choices, 0, true,
								cardItem.choiceType == Choice.POPUP);
						cardItem.handleEvent(this, super.parent);
						return false;
					}
				}
			}
			// When picking a record for another screen, the last entry is selected and the fields
			// are cleared.
			if (awaitingResult && recordItem != null)
			{
				ChoiceGroup currentChoice = (ChoiceGroup) recordItem.item;
				if (currentChoice != null)
				{
					BankChoiceList.selectIndex(currentChoice, currentChoice.size() - 1, true,
							recordItem.choiceType == Choice.POPUP);
					this.resetChoiceFields();
				}
			}

			// awaitingResult always ends false after a refresh, so callers that need it set it
			// again.
			awaitingResult = false;
		}
		finally
		{
			updating = false;
		}

		return true;
	}

	/**
	 * An empty form driven by an active button goes back further instead of showing itself.
	 */
	public final void goBack()
	{
		if (form.size() == 0 && super.activeButton != null)
		{
			super.parent.goBack();
			return;
		}

		if (checkPersonalize()) return;
		showOrAdvance();
	}

	/**
	 * Opens a confirmation screen leading to the personalization or OTP form and returns true when
	 * the form may not be used yet. Personalization is checked before OTP.
	 */
	private boolean checkPersonalize()
	{
		if (!Session.isPersonalized() && needsPersonalize && !super.formId.startsWith("00_"))
		{
			new ConfirmScreen(Localizer.lookup("$TErrNeedPersonalize"),
													null, "00_personalize", 6);
		}
		else if (needsOtp && !Session.isOtpVerified())
		{
			new ConfirmScreen(Localizer.lookup("$TErrNeedOtp"),
													null, "02_otp_act", 6);
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Refreshes and shows the form. An empty form with an active button runs that button instead.
	 */
	private void showOrAdvance()
	{
		if (refreshFields())
		{
			if (form.size() == 0 && super.activeButton != null)
			{
				this.showAlertOrCommand(null);
				return;
			}
			this.updateCommands();
			if (firstEmptyItem != null)
				MBank.focus(firstEmptyItem);
		}
	}

	/**
	 * Shows the alert over this form after the gate. An empty, button-driven form returns to its
	 * parent.
	 */
	public final void showAlert(Alert warning)
	{
		if (checkPersonalize()) return;

		if (form.size() == 0 && super.activeButton != null)
		{
			super.parent.goBack();
			return;
		}

		this.showAlertOnForm(warning);
	}

	/**
	 * Like showOrAdvance, but with an alert. An empty form passes the alert to its active button.
	 */
	private void showAlertOnForm(Alert warning)
	{
		if (refreshFields())
		{
			if (form.size() == 0 && super.activeButton != null)
			{
				this.showAlertOrCommand(warning);
				return;
			}

			super.showAlert(warning);
			if (firstEmptyItem != null)
				MBank.focus(firstEmptyItem);
		}
	}

	/**
	 * Maps a selection past a list's stored items to an extra item. For example, with 3 stored
	 * items and 2 extras, index 3 gives extra 0 and index 4 gives extra 1. The first list that
	 * matches wins.
	 */
	public final RedirectInfo getRedirect()
	{
		int max, idx = 0, itemCount = items.length;
		for (int i = 0; i < itemCount; i++)
		{
			ContentNode node = items[i];
			if (node.type != 7) continue;

			BankChoiceList card = (BankChoiceList) node;

			idx = BankChoiceList.getSelectedRecordIndex(card.choices);
			max = card.store.items.length;

			if (idx >= max && idx < max + card.extraItems.size())
				return (RedirectInfo) card.extraItems.elementAt(idx - max);
		}

		return null;
	}

	/**
	 * Type 4 buttons start directly with the alert, and other buttons go through commandAction as
	 * a press on this form.
	 */
	private void showAlertOrCommand(Alert warning)
	{
		if (super.activeButton.type == 4)
		{
			this.start(super.activeButton, warning, formHelper, super.parent);
		}
		else
		{
			this.commandAction(super.activeButton.command, form);
		}
	}

	/**
	 * Empties the record fields and sets the priority to the default for the current list size.
	 */
	private void resetChoiceFields()
	{
		if (nameField != null) nameField.setString("");
		if (idField != null) idField.setString("");

		if (id2Field != null)
			id2Field.setString("");

		this.resetPriority();
		if (priorityField != null)
			priorityField.setString(priorityValue);
	}

	/**
	 * On record screens with id fields, an extra entry selected clears the fields, a stored entry
	 * fills them, and the end position changes nothing.
	 */
	private void restoreRecord()
	{
		if (!hasIdField || super.type != 3 || recordItem == null) return;
		if (recordItem.hasExtraSelected())
		{
			this.resetChoiceFields();
			return;
		}
		if (recordItem.isAtEnd()) return;

		this.fillRecordFields();
	}

	/**
	 * Copies the selected stored record into the fields. Any failure leaves them partly filled.
	 */
	private void fillRecordFields()
	{
		try
		{
			if (!hasIdField || recordItem.hasExtraSelected()) return;
			if (recordItem.isAtEnd()) return;

			StoredRecord record = recordItem.getSelectedRecord();
			if (record != null)
			{
				if (choiceField != null)
				{
					String selector = record.label;
					int idxChoice = 0;
					// The last option whose title equals the record label is selected. With no
					// match, the first option is selected.
					for (int idx = 0; idx < choiceSource.options.size(); idx++)
						if (selector.equals(((ItemData) choiceSource.options.elementAt(idx)).title))
						{
							idxChoice = idx;
						}
					try
					{
						BankChoiceList.selectIndex(choiceField, idxChoice, true, true);
					}
					catch (Exception e)
					{
					}
				}

				if (nameField != null)
					nameField.setString(record.label);
				if (idField != null)
					idField.setString(record.detail);

				if (id2Field != null)
				{
					// A missing suffix shows as "0".
					if (record.suffix != null)
					{
						id2Field.setString(record.suffix);
					}
					else
						id2Field.setString("0");
				}

				if (priorityField != null)
					priorityField.setString(record.weight + "");
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reacts to edits: trims decimals, sends extra-entry selections to the card list, and refills
	 * record fields when the record selection changes.
	 */
	public final void itemStateChanged(Item item)
	{
		MBank.onUserActivity();

		TextField field;
		int itemCount;
		String text;

		// Keep at most two digits after the decimal point
		itemCount = decimalFields.size();
		for (int i = 0; i < itemCount; i++)
		{
			if  (item == ((ItemRecord) decimalFields.elementAt(i)).item)
			{
				field = (TextField) item;
				text = field.getString();
				int indexOf = text.lastIndexOf('.');
				int textLen = text.length();
				// For example, "12.345" has '.' at index 2 and length 6, so it becomes "12.34".
				if (indexOf != -1 && textLen - indexOf > 3)
				{
					field.setString(text.substring(0, indexOf + 3));
				}
			}

		}

		// Outside record screens, choosing an extra entry in a card list resets the list to its
		// first entry and passes control to the list.
		if (super.type != 3)
		{
			ContentNode cardNode;
			BankChoiceList contentItem;

			itemCount = items.length;
			for (int i = 0; i < itemCount; i++)
			{
				cardNode = items[i];
				if (cardNode.item != item || cardNode.type != 7) continue;

				contentItem = (BankChoiceList) cardNode;
				if (contentItem.fromCache) return;

				if (contentItem.hasExtraSelected())
				{
					BankChoiceList.selectIndex(contentItem.choices, 0, true,
							contentItem.choiceType == Choice.POPUP);
					contentItem.handleEvent(this, super.parent);
				}
			}
		}
		else if (recordItem != null && item == recordItem.item)
		{
			// With id fields, a new selection only refills or clears the fields.
			if (hasIdField)
			{
				this.restoreRecord();
				return;
			}
			if (recordItem.hasExtraSelected())
			{
				BankChoiceList.selectIndex(recordItem.choices, 0, true,
						recordItem.choiceType == Choice.POPUP);
				recordItem.handleEvent(this, super.parent);
			}
		}
	}

	/**
	 * Opens the form to pick a record for returnScreen. Both screens are kept for the goBack calls
	 * in commandAction after saving.
	 */
	public final void onEnter(BaseScreen returnScreen, ScreenView nextScreen)
	{
		// refreshFields clears awaitingResult, so the flag is set again after each refresh.
		awaitingResult = true;
		this.returnScreen = returnScreen;
		this.nextScreen = nextScreen;
		this.refreshFields();
		if (checkPersonalize()) return;

		awaitingResult = true;
		// Without any records, a confirmation alert with the form title is shown over the form
		// instead of the list.
		if (this.recordItem == null || this.recordItem.isEmpty())
		{
			AlertBuilder alert = new AlertBuilder(super.mainListName,
					title, null, AlertType.CONFIRMATION);
			alert.timeout = Alert.FOREVER;
			this.showAlertOnForm(alert.getAlert());
			awaitingResult = true;
			return;
		}
		this.show();
		awaitingResult = true;
	}

    /**
     * Refreshes the commands, then recomputes the gate flags from the buttons and shows the
     * screen.
     */
    public final void updateCommands()
    {
		super.updateCommands();

		ButtonItem favoriteButton = null;
		TextEntry link = null;

		int itemCount = super.buttons.size();
		for (int i = 0; i < itemCount; i++)
		{
			ButtonItem button = (ButtonItem) super.buttons.elementAt(i);

			if (button.type == 5)
				favoriteButton = button;

			if (button.type == 11)
				link = (TextEntry) button;

			if (button.type == 10)
				link = (TextEntry) button;
		}

		if (favoriteButton != null)
		{
			Displayable disp = prepareForm();
			if (disp != null)
			{
				if (MBank.storage.favButton && formHelper != null)
				{
					// The favorite command is offered only when the favButton setting is on and
					// the resolver has no header row. In every other case it is removed.
					if (!ValueResolver.hasHeaderRow(formHelper))
					{
						if (favoriteButton != null)
							disp.addCommand(favoriteButton.command);
					}
					else if (favoriteButton != null)
						disp.removeCommand(favoriteButton.command);
				}
				else if (favoriteButton != null)
				{
					disp.removeCommand(favoriteButton.command);
				}
			}
		}

		// Check internal commands
		needsPersonalize = false;
		// Both flags are recomputed as readFields sets them: a type 10 or 11 button needs
		// personalization, and OTP when its settings reference "{_response".
		needsOtp = false;
		if (link != null)
		{
			needsPersonalize = true;
			int addrCount = link.settings.items.length;
			for (int k = 0; k < addrCount; k++)
			{
				if (link.settings.items[k].indexOf("{_response") >= 0)
				{
					needsOtp = true;
					break;
				}
			}
		}
		// not while a refresh builds the form: its empty form would show its parent
		if (!updating) this.showScreen();
    }
}
