package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.app.ui.Message;

import unnamed.ByteReader;
import unnamed.OutputBuffer;

public class FormsTest {
	@Test
	public void aFormShowsItsItemsWithPlaceholdersExpandedAndItsHelp() throws Exception {
		Form form = (Form) open("Settings", "Your name");
		assertTrue(Phone.describe(form), Phone.describe(form).matches("unnamed.FormScreen 'Settings' \\| Settings \\(Settings\\): version"
				+ " 1121\\.801, \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d, screen " + MBank.width + "x" + MBank.height + ", free \\d+ KB,"
				+ " MicroEmulator.* \\| null \\| Help labels are on \\| Your name=.* \\| Options \\| Bank number"));
		assertNotNull(((ImageItem) form.get(1)).getImage());
		assertEquals(TextField.ANY, ((TextField) form.get(3)).getConstraints());
		assertEquals(20, ((TextField) form.get(3)).getMaxSize());
		ChoiceGroup options = choice(form, "Options");
		assertTrue(options.isSelected(0) && options.isSelected(1) && !options.isSelected(2));
		assertTrue(choice(form, "Bank number").getSelectedIndex() >= 0);
		// help labels off, the help alert on: the form opens under its help text, without the label
		options.setSelectedIndex(0, false);
		options.setSelectedIndex(2, true);
		Phone.press("Save");
		Phone.waitFor("Main menu");
		open("Settings", "Your name and options");
		Phone.press(Alert.DISMISS_COMMAND.getLabel());
		form = (Form) Phone.waitFor("Your name=");
		assertTrue(Phone.describe(form).indexOf("Help labels are on") < 0);
		choice(form, "Options").setSelectedIndex(0, true);
		choice(form, "Options").setSelectedIndex(2, false);
		Phone.press("Save");
	}

	@Test
	public void validateInputStopsAWrongValueWithAnAlertNamingItAndLetsRightOnesThrough() throws Exception {
		open("Currency transfer", "Card=");
		String[] right = {"Card", "4000000000000002", "Amount", "12.50", "Sum", "12.", "Expiry", "1230", "Code", "2363",
				"Holder", "Bob", "Key", "1aF", "PIN", "1357", "PIN again", "1357"};
		for (int i = 0; i < right.length; i += 2) Phone.type(right[i], right[i + 1]);
		assertEquals(TextField.DECIMAL, ((TextField) ((Form) Phone.current()).get(1)).getConstraints()); // 32: a required amount
		String[][] wrong = {
			{"Card", "1234", "Field Card'1234' is shorter than 16 characters"},
			{"Card", "4000000000000001", "Wrong card number"},
			{"Amount", "12345678", "The amount must not exceed 9999999"},
			{"Amount", "-5", " No minus sign allowed"},
			{"Sum", "9000.00", "Wrong sum"}, // the $ range 0..5000
			{"Sum", "12.5", "Wrong sum"}, // "*": a separator takes two decimals
			{"Sum", "12", "Wrong sum"}, // ".": a separator is needed
			{"Sum", "0.00", "Wrong sum"}, // "Z"
			{"Expiry", "1399", "Wrong expiry date"},
			{"Code", "2364", "Wrong check digit"},
			{"Holder", "Bob1", "Holder: character '1' (code 49) is not allowed at position 4."},
			{"Key", "12G", "Key: character 'G' (code 71) is not allowed at position 3."},
			{"PIN again", "2468", "The confirmation differs"},
		};
		for (int i = 0; i < wrong.length; i++) {
			Phone.type(wrong[i][0], wrong[i][1]);
			Thread.sleep(1000); // DataForm drops the same command pressed again within a second
			Phone.press("Send");
			assertEquals(wrong[i][2], ((Alert) Phone.waitFor(wrong[i][2])).getString());
			Phone.press(Alert.DISMISS_COMMAND.getLabel());
			Phone.waitFor("Currency transfer");
			Phone.type(wrong[i][0], right[java.util.Arrays.asList(right).indexOf(wrong[i][0]) + 1]);
		}
		// the confirmation error wiped the secret fields
		assertTrue(Phone.describe(Phone.current()).endsWith("PIN= | PIN again=1357"));
		Phone.type("PIN", "1357");
		Thread.sleep(1000);
		Phone.press("Send");
		Phone.waitFor("FX 4000000000000002 12.50 000001200 12/30 2363 Bob 1aF Request sent.");
		// a simple PIN on a "00_" form
		open("Personalization", "PIN=");
		Phone.type("PIN", "1111");
		Phone.press("Send");
		assertEquals("The PIN is too simple", ((Alert) Phone.waitFor("The PIN is too simple")).getString());
	}

	@Test
	public void anInputFormKeepsItsValuesAlsoAfterARestart() throws Exception {
		open("Settings", "Your name=");
		Phone.type("Your name", "Ann");
		choice((Form) Phone.current(), "Bank number").setSelectedIndex(1, true);
		Phone.press("Save");
		Phone.waitFor("Main menu");
		// what a restart runs: a fresh settings store, the screens read again
		ParamStore fresh = new ParamStore(MBank.instance);
		assertEquals("Ann", fresh.getValue("_username"));
		assertEquals("+5550001", fresh.getValue("_smsNumber"));
		MBank.instance.reload();
		Form form = (Form) open("Settings", "Your name=Ann");
		assertEquals(1, choice(form, "Bank number").getSelectedIndex());
	}

	@Test
	public void aWebLinkAsksFirstThenHandsItsAddressToThePhone() throws Exception {
		final Vector seen = new Vector();
		Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				seen.addElement(text.substring(text.indexOf("http")));
			}
		});
		open("Bank web site", "The bank on the web");
		Phone.press("News"); // no question: the address goes straight on
		Phone.press("Open");
		Phone.waitFor("Open the bank's site?");
		Phone.press("Back");
		Phone.waitFor("The bank on the web");
		Thread.sleep(1000); // DataForm drops the same command pressed again within a second
		Phone.press("Open");
		Phone.waitFor("Open the bank's site?");
		Phone.press("OK");
		Phone.waitFor("The bank on the web");
		for (int i = 0; i < 100 && seen.size() < 2; i++) Thread.sleep(50);
		assertEquals("[http://localhost/news, http://localhost/bank?id=1]", seen.toString());
	}

	@Test
	public void theLanguageFormStoresTheLocaleAndTheScreensComeBackInIt() throws Exception {
		Form form = (Form) open("Language", "Language");
		choice(form, "Language").setSelectedIndex(1, true);
		Phone.press("OK");
		Phone.waitFor("The menu will be reloaded");
		Phone.press("OK");
		List menu = (List) Phone.waitFor("Главное меню");
		assertEquals("ru", MBank.settings.getValue("_locale"));
		assertEquals("Платёж", menu.getString(0));
		Phone.press("Выход");
		Phone.waitFor("Выйти?");
		// and back through the same form: the stored Russian screens give way to the bundled English ones
		form = (Form) open("Язык", "Язык");
		choice(form, "Язык").setSelectedIndex(0, true);
		Phone.press("OK");
		Phone.waitFor("Меню будет перезагружено");
		Phone.press("OK");
		menu = (List) Phone.waitFor("Main menu");
		assertEquals("Payment", menu.getString(0));
		Phone.press("Exit");
		Phone.waitFor("Exit?");
	}

	@Test
	public void aSecureFormAlreadyBuiltStillAsksForPersonalizationFirst() throws Exception {
		Phone.start();
		((DataForm) BaseScreen.findById("BAL")).buildForm(); // as a reply or a form: link naming it does
		open("Balance", "Personalize the program first");
	}

	@Test
	public void aScriptFormRejectsAShortExpiryStaysForAMissingNextFormAndSendsTheSeconds() throws Exception {
		Phone.start();
		ScriptResources script = new ScriptResources(false);
		script.screen(2, "EXP", "Card expiry", "").n(3).back()
				.entry(4, "Send", "", "", new String[] {"EXP {expiry} {stamp:ss}"})
				.entry(4, "Next", "", "form:NEXT", new String[] {"next"});
		script.n(2).field("Expiry", 2, 4, 0, "Wrong expiry date", "", "expiry", "ММГГ")
				.field("Stamp", 0, 14, 0, "", "", "stamp", "");
		script.read(MBank.rootScreen).attach(MBank.rootScreen);
		Phone.waitFor("Card expiry");
		Phone.type("Expiry", "12");
		Phone.type("Stamp", "20240102030405");
		Keys.press("Send");
		Phone.waitFor("Wrong expiry date");
		Phone.press(Alert.DISMISS_COMMAND.getLabel());
		Phone.waitFor("Card expiry");
		Keys.press("Next"); // no form NEXT: the form stays
		assertTrue(Phone.describe(Phone.current()).indexOf("Card expiry") >= 0);
		Phone.type("Expiry", "1230");
		Keys.press("Send");
		Phone.waitFor("EXP 1230 05 Request sent.");
	}

	@Test
	public void aSplitScriptSavedAfterAShorterOneComesBackWholeAfterARestart() throws Exception {
		Phone.start();
		ByteReader bundled = MBank.openResource("/scripts.bin");
		byte[] shorter = bundled.readBytes(bundled.available());
		StringBuffer text = new StringBuffer();
		while (text.length() < 3000) text.append("Branches are open from 9 to 18. ");
		OutputBuffer longer = new OutputBuffer(); // the screens and a text table: two stores of at most 5000 bytes
		longer.writeRaw(shorter);
		longer.writeVarInt(1);
		longer.writeVarInt(12);
		longer.writeText(text.toString());
		MBank.splitStorage = true;
		try {
			ParamStore.saveBytes(longer.toByteArray());
			ParamStore.saveBytes(shorter);
			ParamStore.saveBytes(longer.toByteArray());
			MBank.instance.reload(); // what a restart runs: the screens read back from the stores
			assertTrue("the longer script's table", text.toString().equals(MBank.settings.getIndexedValue(12, null)));
		} finally {
			ParamStore.saveBytes(new byte[0]);
			MBank.splitStorage = false;
			MBank.instance.reload();
		}
	}

	@Test(expected = RecordStoreFullException.class)
	public void aScriptThatDoesNotFitTheStorageIsNotTakenAsSaved() throws Exception {
		Phone.start();
		FullStorage.set("menu", true);
		try {
			ParamStore.saveBytes(new byte[] {0, 1});
		} finally {
			FullStorage.set("menu", false);
		}
	}

	private static Displayable open(String entry, String shows) throws Exception {
		if (MBank.mainScreen == null) Phone.start();
		MBank.mainScreen.show();
		for (int i = 0; i < 100 && Phone.current() != MBank.rootScreen.list; i++) Thread.sleep(50);
		Phone.choose(entry);
		return Phone.waitFor(shows);
	}

	private static ChoiceGroup choice(Form form, String label) {
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel())) return (ChoiceGroup) form.get(i);
		throw new AssertionError("no choice '" + label + "' on " + Phone.describe(form));
	}
}
