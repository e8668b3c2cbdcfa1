/*
 * Resolves named values for a DataForm. getValue tries the sources in a fixed order. It first
 * checks a loaded vector of values indexed by number, then reserved underscore names, then the
 * form's items, and finally MBank.settings. A name may carry a ':' suffix that selects or cuts
 * part of the result. toRecord captures the form's current entries as a NameList that starts with
 * "#". setValues loads such a vector back, and reset drops it again. setValue handles only
 * "_newname".
 */
package bank;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import unnamed.MessageController;
import unnamed.NameList;
import unnamed.TextValue;

public final class ValueResolver extends Resolver
{
    /**
     * The form whose items and texts are read, and whose summary setValue writes.
     */
    private final DataForm form;
    /**
     * When not null, numeric names are answered from this vector before any other lookup.
     */
    private Vector values;
    /**
     * True when the loaded values begin with the "#" marker that toRecord writes first. It is read
     * through hasHeaderRow.
     */
    private boolean headerRow;

    public ValueResolver(DataForm form) {
        this.form = form;
        values = null;
        headerRow = false;
    }

    @Override
    public void setValue(String name, String value) {
        // Any other name is ignored.
        if (name.equals("_newname")) {
            form.summary = value;
        }
    }

    @Override
    public String getValue(String name, boolean rawValue, String defaultValue) {
        if (name == null)
            return defaultValue;

        if (values != null) {
            int valuesIndex = -1;
            try {
                // A name that parses to an index inside the vector returns that element's text;
                // for example, "2" with three values returns the third. Any other result,
                // including -1, falls through to the lookups below.
                valuesIndex = MBank.parseInt(name, -1);
            } catch (NumberFormatException e) {
            }

            if (valuesIndex < values.size() && valuesIndex >= 0) {
                try {
                    return ((TextValue) values.elementAt(valuesIndex)).getText();
                } catch (Exception ex) {
                    // If the element cannot be read as a TextValue, the result is an empty string
                    // and the search stops.
                    return "";
                }
            }
        }

        String fieldType = "";

        // A suffix after the first ':' becomes the field type. For example, "amount:rub" searches
        // for "amount" and later keeps only the text before the dot.
        if (name.indexOf(":") != -1) {
            fieldType = name.substring(name.indexOf(":") + 1);
            name = name.substring(0, name.indexOf(":"));
        }

        if (name.equals("_newname")) {
            return form.summary;
        }

        if (name.equals("_name")) {
            return form.caption;
        }

        if (name.equals("_caption")) {
            return form.mainListName;
        }

        if (name.equals("_help")) {
            return form.helpText;
        }

        if (name.equals("_date")) {
            return MessageController.currentDateTime();
        }

        if (name.equals("_otpcounter")) {
            // The session is loaded fresh on every call and is not saved afterwards.
            Session s = new Session();
            s.load();
            if (s.otpKey != null) {
                return "" + s.otpKey.getCounter();
            } else {
                return "Error counter";
            }
        }

        if (name.equals("_response")) {
            // The PIN and challenge are resolved through this same method. If no form item is
            // named _pinu, the _pinu rule near the end returns the given default, null, without
            // consulting settings.
            String uin = getValue("_pinu", false, null);
            String challengeStr = getValue("_challenge", false, null);
            int challenge = MBank.parseInt(challengeStr, -1);
            if (challenge == -1) {
                return "Error, challenge not found!";
            }

            Session s = new Session();
            s.load();
            if (s.otpKey == null) {
                return "Error, otp key not found!";
            }
            String result = null;
            try {
                result = "" + s.otpKey.getResponse(challenge, uin);
                // The session is saved only after the response has been computed without an
                // exception.
                s.save();
            } catch (Exception e) {
                e.printStackTrace();
                return "Error, otp key generation!";
            }

            // Short results are padded with trailing zeros to six characters and then split as
            // three, a space and three. For example, 1234 gives "123 400", and anything after the
            // sixth character is dropped.
            while (result.length() < 6) {
                result += '0';
            }
            result = result.substring(0, 3) + " " + result.substring(3, 6);

            return result;
        }

        // Items are checked in form order, and the first item that matches decides the result. An
        // item that matches but yields nothing, such as a list with no selection, lets the search
        // continue.
        for (int i = 0; i < form.items.length; i++) {
            ContentNode item = form.items[i];
            ChoiceGroup group;
            Object sourceItem = item.item;
            if (item.type == 4) {
                TextField textField = (TextField) sourceItem;
                ItemRecord record = (ItemRecord) item;
                // A type 4 item pairs an ItemRecord with a TextField and matches on either its
                // caption or its help.
                if (record.caption.equals(name) || record.help.equals(name)) {
                    String text = textField.getString();
                    if (!record.format.equals("")) {
                        String format = record.format;
                        if (format.indexOf("R") >= 0) {
                            // Format R moves the first two characters to the end, so "0102"
                            // becomes "0201". The text must have at least two characters.
                            text = text + text.substring(0, 2);
                            text = text.substring(2);
                        }

                        // Format F, unless raw is requested, removes the dot and leaves exactly
                        // two fraction digits. "12" and "12." give "1200", and "12.5" gives
                        // "1250". More than two digits after the dot are kept as they are, so
                        // "12.345" gives "12345".
                        if (format.indexOf("F") >= 0 && !rawValue) {
                            int dotIndex = text.indexOf('.');
                            int length = text.length();
                            if (dotIndex == -1) {
                                text = text + "00";
                            } else if (dotIndex == length - 1) {
                                text = text.substring(0, dotIndex) + "00";
                            } else if (dotIndex == length - 2) {
                                text = text.substring(0, dotIndex) + text.substring(dotIndex + 1) + "0";
                            } else {
                                text = text.substring(0, dotIndex) + text.substring(dotIndex + 1);
                            }

                            // Pads on the left to maxSize-1 characters. With maxSize 7, "1250" becomes
                            // "001250".
                            while (text.length() < record.maxSize - 1) {
                                text = "0" + text;
                            }
                        }

                        if (format.indexOf("2") >= 0) {
                            // Formats 2 and 3 rewrite separators through formatAmount. If both
                            // letters are present, both apply in turn.
                            text = formatAmount(text, 2);
                        }

                        if (format.indexOf("3") >= 0) {
                            text = formatAmount(text, 3);
                        }
                    }

                    if (fieldType.length() != 0) {
                        String type = fieldType;
                        String result = text;
                        int dotIndex = text.indexOf('.');
                        if (dotIndex != -1) {
                            // rub keeps the text before the first dot and kop the text after it.
                            // Without a dot, the text stays unchanged.
                            if (type.equals("rub")) {
                                result = result.substring(0, dotIndex);
                            } else if (type.equals("kop")) {
                                result = result.substring(dotIndex + 1, result.length());
                            }
                        }

                        // "s" followed by a hex value: high byte is the start index, low byte the end index
                        // ("ss" is the seconds below)
                        if (type.charAt(0) == 's' && !type.equals("ss")) {
                            // For example, "s0205" parses to 0x205. The low byte 5 is the end and
                            // the high byte 2 is the start, which gives characters 2 to 4.
                            int highIndex = Integer.parseInt(type.substring(1), 16);
                            int lowIndex = highIndex & 255;
                            highIndex >>= 8;
                            result = result.substring(highIndex, lowIndex);
                        }

                        // The fixed ranges below cut by position: YYYY takes characters 0 to 3, MM
                        // takes 4 to 5, DD takes 6 to 7, up to ss at 12 to 13. Shorter text
                        // throws.
                        if (type.equals("YYYY")) {
                            result = result.substring(0, 4);
                        }

                        if (type.equals("YY")) {
                            result = result.substring(2, 4);
                        }

                        if (type.equals("MM")) {
                            result = result.substring(4, 6);
                        }

                        if (type.equals("DD")) {
                            result = result.substring(6, 8);
                        }

                        if (type.equals("hh")) {
                            result = result.substring(8, 10);
                        }

                        if (type.equals("mm")) {
                            result = result.substring(10, 12);
                        }

                        if (type.equals("ss")) {
                            result = result.substring(12, 14);
                        }

                        text = result;
                    }

                    return text;
                }
            } else if (item.type == 5) {
                ChoiceItem choice = (ChoiceItem) item;
                group = (ChoiceGroup) sourceItem;

                // Multiple choice: the option matched by note or key returns "true" or "false"
                // from its selection state.
                for (int k = 0; k < choice.options.size(); ++k) {
                    ItemData option = (ItemData) choice.options.elementAt(k);
                    if (option.note.equals(name) || option.key.equals(name)) {
                        if (group.isSelected(k)) {
                            return "true";
                        } else {
                            return "false";
                        }
                    }
                }
            } else if (item.type == 6) {
                ChoiceItem choice = (ChoiceItem) item;
                group = (ChoiceGroup) sourceItem;
                int selectedIndex = BankChoiceList.getSelectedRecordIndex(group);
                // A type 6 item matches on its key. It returns the selected option's value when
                // raw is requested and the option's title otherwise.
                if (choice.key.equals(name)) {
                    ItemData selected = (ItemData) choice.options.elementAt(selectedIndex);
                    if (rawValue) {
                        return selected.value;
                    } else {
                        return selected.title;
                    }
                }
            } else if (item.type == 7) {
                BankChoiceList list = (BankChoiceList) item;
                if (list.title.equals(name)) {
                    StoredRecord record;
                    // With fromCache, the selection comes from the active card list screen instead
                    // of this list.
                    if (list.fromCache) {
                        record = CardListScreen.activeScreen.cardList.getSelectedRecord();
                    } else {
                        record = list.getSelectedRecord();
                    }

                    if (record != null) {
                        // The suffixes object, id0, id1 and id2 each pick one part of the
                        // selection. Without a suffix, display mode returns detail. Raw mode
                        // returns the record's string, or storeKey expanded against the record
                        // when storeKey is not empty.
                        if (fieldType.equals("object")) {
                            return list.getSelectedLabel();
                        }

                        if (fieldType.equals("id0")) {
                            return record.label;
                        }

                        if (fieldType.equals("id1")) {
                            return record.detail;
                        }

                        if (fieldType.equals("id2")) {
                            return record.suffix;
                        }

                        if (!rawValue) {
                            return record.detail;

                        } else {
                            return list.storeKey.equals("") ? record.toString() : new ParamResolver(record).expand(list.storeKey, true);
                        }
                    }
                }
            }
        }

        if ("_pinu".equals(name)) {
            // _pinu never falls back to settings.
            return defaultValue;
        }

        // Any other unmatched name, already stripped of its ':' suffix, is looked up in settings
        // with the given default.
        return MBank.settings.getValueOrDefault(name, defaultValue);
    }

    @Override
    public NameList toRecord(String name) {
        // The record layout is "#", the form id, the name, and then the item values in form order.
        // A numeric lookup after setValues therefore finds the first item's value at index 3.
        Vector values = new Vector();
        values.addElement(new TextValue("#"));
        values.addElement(new TextValue(form.formId));

        // A null or empty name falls back to the form caption.
        if (name == null || name.equals("")) {
            name = form.caption;
        }

        if (name.equals("")) {
            name = form.caption;
        }

        values.addElement(new TextValue(name));
        for (int i = 0; i < form.items.length; i++) {
            ContentNode item = form.items[i];
            if (item.type == 4) {
                TextField textField = (TextField) item.item;
                ItemRecord record = (ItemRecord) item;

                // password fields and secret fields are not stored
                if ((textField.getConstraints() & TextField.PASSWORD) != 0 || DataForm.isSecretFieldOf(form, record)) {
                    // An empty placeholder keeps the slot, so later positions stay aligned with
                    // the form's items.
                    values.addElement(new TextValue(""));
                } else {
                    values.addElement(new TextValue(textField.getString()));
                }

            } else if (item.type == 5) {
                ChoiceItem choice = (ChoiceItem) item;
                ChoiceGroup group = (ChoiceGroup) item.item;

                // A multiple choice item adds one "true" or "false" per option, so the positions
                // of the items after it depend on its option count.
                for (int j = 0; j < choice.options.size(); ++j) {
                    values.addElement(new TextValue(group.isSelected(j) ? "true" : "false"));
                }
            } else if (item.type == 6) {
                ChoiceItem choice = (ChoiceItem) item;
                ChoiceGroup group = (ChoiceGroup) item.item;
                int selectedChoice = BankChoiceList.getSelectedRecordIndex(group);
                ItemData selectedItem = (ItemData) choice.options.elementAt(selectedChoice);
                // A single choice item stores the option's title, not its value.
                values.addElement(new TextValue(selectedItem.title));
            } else if (item.type == 7) {
                ChoiceGroup group = (ChoiceGroup) item.item;
                // A list item stores the selected index as text.
                values.addElement(new TextValue("" + group.getSelectedIndex()));
            }
        }

        return new NameList(values);
    }

    /**
     * Rewrites each '.', ',' or '*' as a dot followed by exactly scale digits, padding with zeros
     * or dropping extra digits. With scale 2, "12,5" becomes "12.50" and "12.345" becomes "12.34".
     * Dots are handled first, so the dots that the later loops insert are not cut a second time.
     */
    private static String formatAmount(String amount, int scale) {
        int dotIndex = amount.indexOf('.');
        String zeros = scale == 2 ? "00" : "000";
        while (dotIndex != -1) {
            amount = amount.substring(0, dotIndex) + (amount + zeros).substring(dotIndex, dotIndex + scale + 1);
            dotIndex = amount.indexOf('.', dotIndex + 1);
        }

        int commaIndex = amount.indexOf(',');
        while (commaIndex != -1) {
            amount = amount.substring(0, commaIndex) + '.' + (amount + zeros).substring(commaIndex + 1, commaIndex + scale + 1);
            commaIndex = amount.indexOf(',', commaIndex + 1);
        }

        int starIndex = amount.indexOf('*');
        while (starIndex != -1) {
            amount = amount.substring(0, starIndex) + '.' + (amount + zeros).substring(starIndex + 1, starIndex + scale + 1);
            starIndex = amount.indexOf('*', starIndex + 1);
        }

        return amount;
    }

    public void setValues(Vector values) {
        this.values = values;
        // The vector must hold at least one element, and each element that is read must be a
        // TextValue.
        headerRow = ((TextValue) this.values.elementAt(0)).getText().equals("#");
    }

    public void reset() {
        // Numeric names go back to the normal lookup order.
        values = null;
        headerRow = false;
    }

    static boolean hasHeaderRow(ValueResolver resolver) {
        return resolver.headerRow;
    }
}
