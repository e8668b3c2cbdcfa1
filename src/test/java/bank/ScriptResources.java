package bank;

import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.ByteReader;
import unnamed.OutputBuffer;

/**
 * Writes the bundled resources: /lang.res, /config.bin, /scripts.bin and the second locale's
 * /scripts_ru.bin, in the formats that Localizer, ParamStore.loadScript and the screens' readFields
 * read. Run: java -cp target/classes:target/test-classes bank.ScriptResources src/main/resources
 */
public final class ScriptResources {
	private final OutputBuffer out = new OutputBuffer();
	private final boolean ru;

	ScriptResources(boolean ru) {
		this.ru = ru;
	}

	ScriptResources n(int value) {
		out.writeVarInt(value);
		return this;
	}

	ScriptResources s(String text) {
		out.writeText(text);
		return this;
	}

	private String t(String en, String ru) {
		return this.ru ? ru : en;
	}

	/** kind, then BaseScreen.readFields: formId, caption, mainListName, formName, helpText, imageKey. */
	ScriptResources screen(int kind, String id, String caption, String help) {
		return screen(kind, id, caption, help, help);
	}

	/** A screen whose formName (the menu's details, {_help}) differs from its help text. */
	private ScriptResources screen(int kind, String id, String caption, String help, String name) {
		return n(kind).s(id).s(caption).s(caption).s(name).s(help).s("");
	}

	/** A plain button: type, label, value, closeOnSave. */
	ScriptResources button(int type, String label, String value) {
		return n(type).s(label).s(value).n(0);
	}

	/** A sending or opening button: the plain part, then text, value2, hint and its template. */
	ScriptResources entry(int type, String label, String text, String value2, String[] parts) {
		button(type, label, "").s(text).s(value2).s("");
		n(parts.length);
		for (int i = 0; i < parts.length; i++) s(parts[i]);
		return this;
	}

	ScriptResources label(String text) {
		return n(1).s(text);
	}

	/** A text field: label, default, constraints, size, minimum, error, key, name, mode, format. */
	ScriptResources field(String label, int constraints, int size, int min, String error,
			String key, String name, String format) {
		return n(4).s(label).s("").n(constraints).n(size).n(min).s(error).s(key).s(name).s("").s(format);
	}

	/** A card list item: label, key, template, store, add label, unused, empty text, choice type, extra entries. */
	ScriptResources cards(String label, String key) {
		return n(7).s(label).s(key).s("").s("cards").s(t("<New card>", "<Новая карта>")).s("").s("").n(1).n(0);
	}

	ScriptResources back() {
		return button(0, t("Back", "Назад"), "");
	}

	/** The screen written so far, read as the script is read: the tests' own screens. */
	BaseScreen read(ScreenView parent) {
		return BaseScreen.createFrom(new ByteReader(out.toByteArray()), parent);
	}

	private byte[] scripts() {
		String[] none = new String[0];
		screen(0, "MAIN", t("Main menu", "Главное меню"), "");
		n(3).button(0, t("Exit", "Выход"), "").button(2, t("About", "О программе"), "Mobile Bank")
				.button(3, t("Details", "Подробно"), "");
		n(15);
		// plain request
		screen(2, "PAY", t("Payment", "Платёж"), "", t("Pay to an account by a text SMS", "Платёж на счёт по SMS")).n(2).back()
				.entry(4, t("Send", "Отправить"), "", "", new String[] {"PAY {account} {amount}"});
		n(3).label(t("Payment to an account", "Платёж на счёт"))
				.field(t("Account", "Счёт"), 2, 10, 5, "", "", "account", "0")
				.field(t("Amount", "Сумма"), 5, 10, 1, t("Wrong amount", "Неверная сумма"), "", "amount", "*F");
		// secure request
		screen(2, "BAL", t("Balance", "Баланс"), "").n(2).back()
				.entry(10, t("Send", "Отправить"), "", "", new String[] {"BAL {card}"});
		n(2).field(t("Card", "Карта"), 2, 16, 4, "", "", "card", "CL")
				.field("PIN", 0x10002, 8, 4, "", "", "_pinu", "0");
		// PIN change: a secure request with the old and the new PIN
		screen(2, "01_pin", t("Change PIN", "Смена PIN"), "").n(2).back()
				.entry(10, t("Send", "Отправить"), "", "", new String[] {"PIN"});
		n(2).field("PIN", 0x10002, 8, 4, "", "", "_pinu", "0")
				.field(t("New PIN", "Новый PIN"), 0x10002, 8, 4, "", "", "_newpinu", "0");
		// the licence agreement: accepting it leads to personalization
		screen(2, "_license", t("Licence agreement", "Соглашение"), "").n(2).back().button(1, t("Accept", "Принять"), "");
		n(1).label(t("Mobile banking by SMS follows the bank's terms, which you accept here.",
				"Мобильный банк по SMS работает по условиям банка, которые вы здесь принимаете."));
		// personalization
		screen(2, "00_personalize", t("Personalization", "Персонализация"), "").n(2).back()
				.entry(4, t("Send", "Отправить"), "", "", new String[] {"REG {_pinu}"});
		n(2).label(t("Choose your PIN", "Выберите PIN"))
				.field("PIN", 0x10002, 8, 4, "", "", "_pinu", "0");
		// one-time code
		screen(2, "02_otp_act", t("One-time code", "Одноразовый код"), "").n(2).back()
				.entry(4, t("Code", "Код"), "", "form:T", new String[] {"{_response}", "{_otpcounter}"});
		n(2).field(t("Challenge", "Запрос"), 2, 8, 0, "", "", "_challenge", "0")
				.field("PIN", 0x10002, 8, 4, "", "", "_pinu", "0");
		// a secure request signed with a one-time code
		screen(2, "SIGN", t("Signed payment", "Подписанный платёж"), "").n(2).back()
				.entry(10, t("Send", "Отправить"), "", "", new String[] {"SIGN {amount} {_response}"});
		n(3).field(t("Amount", "Сумма"), 5, 10, 1, "", "", "amount", "*F")
				.field(t("Challenge", "Запрос"), 2, 8, 0, "", "", "_challenge", "0")
				.field("PIN", 0x10002, 8, 4, "", "", "_pinu", "0");
		// history and favorites
		screen(4, "HIST", t("History", "История"), "").n(2).back()
				.entry(6, t("Delete", "Удалить"), "", "", none);
		n(0).s(t("The history is empty.", "История пуста.")).n(3).s("#").s("SYS").s("T");
		// cards
		screen(5, "CARDS", t("Cards", "Карты"), "").n(1).back();
		n(1);
		screen(3, "CARD", t("Card", "Карта"), "").n(3).back().button(1, t("Save", "Сохранить"), "")
				.entry(6, t("Delete", "Удалить"), t("Delete the card?", "Удалить карту?"), "", none);
		n(4).cards(t("Cards", "Карты"), "cards_title")
				.field(t("Name", "Имя"), 0, 20, 1, "", "", "name", "")
				.field(t("Number", "Номер"), 2, 16, 4, "", "", "id", "CL")
				.field(t("Priority", "Приоритет"), 2, 1, 1, "", "", "priority", "0");
		s(t("Enter a card", "Введите карту")).s(" - ");
		s(t("No cards.", "Карт нет.")).s("cards");
		// a composite store: the cards and the bank's gift cards (seeded from /MBH2_gift.bin)
		screen(5, "ALLCARDS", t("All cards", "Все карты"), "").n(1).back();
		n(0).s(t("No cards.", "Карт нет.")).s("cards+gift");
		// a plain request from a stored card
		screen(2, "TRF", t("Card transfer", "Перевод с карты"), "").n(2).back()
				.entry(4, t("Send", "Отправить"), "", "", new String[] {"TRF {card} {amount}"});
		n(2).cards(t("From card", "С карты"), "card")
				.field(t("Amount", "Сумма"), 5, 10, 1, t("Wrong amount", "Неверная сумма"), "", "amount", "*F");
		// settings: an input form whose values are kept
		screen(1, "SETT", t("Settings", "Настройки"), t("Your name and options", "Имя и настройки"))
				.n(3).back().button(7, t("Save", "Сохранить"), "").button(5, t("Favorite", "В избранное"), "");
		n(6).label(t("{_name} ({_caption}): version {_ver}, {_date}, screen {_width}x{_height}, free {_Memory[free]} KB, {_getProperty[microedition.platform]}",
				"{_name} ({_caption}): версия {_ver}, {_date}, экран {_width}x{_height}, свободно {_Memory[free]} КБ, {_getProperty[microedition.platform]}"))
				.n(3).s("logo.png")
				.n(2).s(t("Help labels are on", "Подсказки включены"))
				.field(t("Your name", "Ваше имя"), 0, 20, 0, "", "_username", "_username", "")
				.n(5).s(t("Options", "Параметры")).n(3)
				.s("1").s(t("Help labels", "Подсказки")).s("HelpString").s("true").s("")
				.s("2").s(t("Favorites button", "Кнопка избранного")).s("IsFavButton").s("true").s("")
				.s("3").s(t("Help on opening", "Справка при открытии")).s("HelpAlert").s("false").s("")
				.n(6).s(t("Bank number", "Номер банка")).s("").s("_smsNumber").n(0).n(1).n(2)
				.s("1").s("+5550000").s("+5550000").s("").s("2").s("+5550001").s("+5550001").s("");
		// language
		screen(1, "LANGCHANGE", t("Language", "Язык"), "").n(2).back().button(7, "OK", "");
		n(1).n(6).s(t("Language", "Язык")).s("").s("_locale").n(0).n(1).n(2)
				.s("1").s("English").s("en").s("").s("2").s("Русский").s("ru").s("");
		// web link
		screen(2, "WEB", t("Bank web site", "Сайт банка"), "").n(3).back()
				.entry(13, t("News", "Новости"), "", "", new String[] {"http://localhost/news"})
				.entry(13, t("Open", "Открыть"), t("Open the bank's site?", "Открыть сайт банка?"), "",
						new String[] {"http://localhost/bank?id={_midletId}"});
		n(1).label(t("The bank on the web", "Банк в интернете"));
		// a form whose fields show each check of validateInput
		screen(2, "FX", t("Currency transfer", "Валютный перевод"), "").n(2).back()
				.entry(4, t("Send", "Отправить"), "", "", new String[] {"FX {card} {amount} {sum} {expiry:s0002}/{expiry:s0204} {code} {holder} {key}"});
		n(9).field(t("Card", "Карта"), 3, 16, 16, "", "", "card", "CL")
				.field(t("Amount", "Сумма"), 32, 10, 1, "", "", "amount", "P")
				.field(t("Sum", "Сумма в валюте"), 5, 10, 1, t("Wrong sum", "Неверная сумма"), "", "sum", "*.ZF$abaakhai")
				.field(t("Expiry", "Срок"), 2, 4, 4, t("Wrong expiry date", "Неверный срок"), "", "expiry", "ММГГ")
				.field(t("Code", "Код"), 2, 4, 4, "", "", "code", "CV")
				.field(t("Holder", "Владелец"), 0, 20, 1, t("Holder", "Владелец"), "", "holder", "A")
				.field(t("Key", "Ключ"), 0, 8, 1, t("Key", "Ключ"), "", "key", "H")
				.field("PIN", 0x10002, 4, 4, "", "", "pinx", "0")
				.field(t("PIN again", "PIN ещё раз"), 0x10002, 4, 4, "", "", "pinx_confirm", "0");
		// further screens: the result form
		n(1);
		screen(2, "T", t("Result", "Результат"), "").n(1).back();
		n(2).label("{1}").label("{2}");
		return out.toByteArray();
	}

	private static final String[][] STRINGS = {
		{"$Err101", "Receive error: "}, {"$Err102", "Empty reply"}, {"$Err103", "Wrong MAC"},
		{"$Err104", "Bad reply format"}, {"$Err105", "Error"}, {"$Err106", "Unknown container"},
		{"$Err107", "Broken sequence"}, {"$Err108", "Unknown data"}, {"$Err109", "Reply error"},
		{"$Err113", "Reply error"}, {"$Err150", "Broken notice"},
		{"$ErrConfirm", "The confirmation differs"}, {"$ErrInCh1", ": character '"},
		{"$ErrInCh2", "' (code "}, {"$ErrInCh3", ") is not allowed at position "},
		{"$ErrInSml1", "Field "}, {"$ErrInSml2", "' is shorter than "}, {"$ErrInSml3", " characters"},
		{"$ErrInSumm", "The amount must not exceed "}, {"$ErrInSumm1", ""},
		{"$ErrLuhn", "Wrong card number"}, {"$ErrMinus", " No minus sign allowed"},
		{"$ErrSend", "Not sent: "}, {"$ErrSimplePassword", "The PIN is too simple"}, {"$ErrVerheff", "Wrong check digit"},
		{"$FavAddCap", "Favorites"}, {"$SysDateTimeFmt", "{d}.{m}.{y} {h}:{M}"},
		{"$TCLRef", "Data cleared"}, {"$TErrNeedOtp", "Get the one-time code key first"},
		{"$TErrNeedPersonalize", "Personalize the program first"}, {"$TExit?", "Exit?"},
		{"$TFavAdd", "Save these values as a favorite"}, {"$TFavAdd1", "Name"},
		{"$TFavAddOk", "Added to favorites: {_newname}"}, {"$TFavDel", "Delete favorite "},
		{"$TMenuLoading", "Loading the menu..."}, {"$TMenuRef", "The menu will be reloaded"},
		{"$TMenuRefByLocaleChange", "The language changed: reload the menu?"},
		{"$TMenuRefFail", "Not enough memory to reload the menu now"}, {"$TOKRef", "Bank key updated"},
		{"$TOtpUpdate", "One-time code key saved"}, {"$TOtpUpdateF", "One-time code key not saved"},
		{"$TParamRef", "Settings updated"}, {"$TPersOk", "Personalization done"},
		{"$TPinuUpdate", "PIN changed"}, {"$TPinuUpdateF", "PIN not changed"},
		{"$TResDel", "Delete result "}, {"$TWaitAns", "Waiting for the bank's answer..."},
		{"$WaitCap", "Waiting"},
	};

	/** Localizer's format: a length, the count, each key's and value's length, all keys, all values. */
	private byte[] strings(String[][] table) {
		StringBuffer keys = new StringBuffer(), values = new StringBuffer();
		n(0).n(table.length);
		for (int i = 0; i < table.length; i++) {
			n(table[i][0].length()).n(table[i][1].length());
			keys.append(table[i][0]);
			values.append(table[i][1]);
		}
		return s(keys.toString()).s(values.toString()).out.toByteArray();
	}

	private static void write(String dir, String name, byte[] data) throws IOException {
		FileOutputStream file = new FileOutputStream(dir + "/" + name);
		file.write(data);
		file.close();
	}

	public static void main(String[] args) throws IOException {
		write(args[0], "lang.res", new ScriptResources(false).strings(STRINGS));
		write(args[0], "scripts.bin", new ScriptResources(false).scripts());
		ScriptResources ru = new ScriptResources(true);
		ru.scripts();
		ru.n(0);
		write(args[0], "scripts_ru.bin", ru.strings(new String[][] {{"$TExit?", "Выйти?"},
				{"$TMenuRef", "Меню будет перезагружено"}, {"$WaitCap", "Ожидание"}}));
		OutputBuffer seed = new OutputBuffer(); // one plain record, its length first
		seed.writeBytes(new ScriptResources(false).s("Gift").s("77770000").n(1).out.toByteArray());
		write(args[0], "MBH2_gift.bin", seed.toByteArray());
		ScriptResources config = new ScriptResources(false);
		write(args[0], "config.bin", config.n(3).s("_midletId").s("1").s("gift_delimeter").s(": ").s("news").s("Welcome to Mobile Bank").out.toByteArray());
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB),
				"png", new java.io.File(args[0], "logo.png"));
	}
}
