package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stored cards, the record form CARD that keeps them, a request form that uses them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardsTest {
	private static void fill(String name, String number, String priority) throws Exception {
		Phone.type("Name", name);
		Phone.type("Number", number);
		Phone.type("Priority", priority);
		Keys.press("Save");
	}

	private static List cards() throws Exception {
		Keys.menu();
		Phone.choose("Cards");
		return (List) Phone.waitFor("Cards");
	}

	@Test
	public void a_twoCardsAddedThroughTheRecordFormAreListedAndStored() throws Exception {
		Keys.menu();
		Phone.choose("Card transfer"); // no card yet: the record form opens for a new one
		Keys.dismiss();
		Phone.waitFor("Number=");
		fill("Visa", "41111111", "1");
		Phone.waitFor("Card transfer"); // back where the card was asked for
		assertEquals("[Visa - 41111111]", Keys.entries(cards()));
		Phone.choose("Visa");
		Phone.waitFor("Name=Visa | Number=41111111");
		Keys.pick("Cards", "<New card>");
		Phone.waitFor("Name= | Number= |");
		fill("Master", "55000000", "2");
		assertEquals("[Visa - 41111111, Master - 55000000]", Keys.entries(cards()));

		Vector open = CardStore.stores; // what a restart reads: a new CardStore over the record store
		CardStore.stores = null;
		try {
			BankChoiceList fresh = new BankChoiceList();
			fresh.storeId = "cards";
			fresh.ensureStore();
			fresh.buildChoices();
			assertEquals(2, fresh.store.items.length);
			assertEquals("Master", fresh.store.items[1].label);
			assertEquals("55000000", fresh.store.items[1].detail);
		} finally {
			CardStore.stores = open;
		}
	}

	@Test
	public void b_transferFormListsTheCardsAndItsSmsCarriesTheChosenNumber() throws Exception {
		File outbox = new File(System.getProperty("sms.dir", "target/sms"), "outbox");
		Vector before = new Vector(Arrays.asList(outbox.list() == null ? new String[0] : outbox.list()));
		Keys.menu();
		Phone.choose("Card transfer");
		Phone.waitFor("From card");
		Keys.pick("From card", "Master - 55000000");
		Phone.type("Amount", "25");
		Keys.press("Send");
		for (int i = 0; i < 100; i++) {
			String[] now = outbox.list();
			for (int j = 0; now != null && j < now.length; j++) {
				String sms = new String(Files.readAllBytes(new File(outbox, now[j]).toPath()), "UTF-8");
				if (!before.contains(now[j]) && sms.indexOf("TRF") >= 0) {
					assertTrue(sms, sms.indexOf("TRF 55000000 ") >= 0);
					Phone.waitFor("Request sent.");
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no transfer SMS in " + outbox);
	}

	@Test
	public void c_aCompositeStoreListsBothStoresTheSeededOneWithItsOwnDelimiter() throws Exception {
		Keys.menu();
		Phone.choose("All cards");
		List all = (List) Phone.waitFor("All cards");
		assertEquals("[Visa - 41111111, Master - 55000000, Gift: 77770000]", Keys.entries(all));
	}

	@Test
	public void d_anEditedCardShowsItsNewValuesAndADeletedOneIsGoneAfterTheQuestion() throws Exception {
		cards();
		Phone.choose("Master");
		Phone.waitFor("Name=Master");
		Phone.type("Number", "55001111");
		Keys.press("Save");
		assertEquals("[Visa - 41111111, Master - 55001111]", Keys.entries(cards()));

		Phone.choose("Visa");
		Phone.waitFor("Name=Visa");
		Keys.press("Delete");
		Phone.waitFor("Delete the card?");
		Keys.press("OK");
		Phone.waitFor("Name=Master"); // the form shows the card left
		assertEquals("[Master - 55001111]", Keys.entries(cards()));

		Phone.choose("Master");
		Phone.waitFor("Name=Master");
		Keys.press("Delete");
		Phone.waitFor("Delete the card?");
		Keys.press("OK");
		Phone.waitFor("Name= |");
		assertEquals("000", MBank.settings.getValueOrDefault("cards_title", "")); // the last card gone
		Keys.menu();
		Phone.choose("Cards");
		Phone.waitFor("No cards.");
	}

	@Test
	public void e_aCardStoreReplyReplacesTheStoreItNames() throws Exception {
		Keys.menu();
		MBank.messageListener.stop();
		BankReplies.inbox(BankReplies.reply(0, 1, new byte[0][], new byte[][] {BankReplies.item(13, 0,
				unnamed.OutputBuffer.encodeText("cards"), 2, unnamed.OutputBuffer.encodeText("Gold"), "4000", "", 1,
				unnamed.OutputBuffer.encodeText("Blue"), "5000", "", 2)}));
		Phone.waitFor("Data cleared");
		assertEquals("[Gold - 4000, Blue - 5000]", Keys.entries(cards()));
	}

	@Test
	public void f_aRecordFormWithANameAndNoNumberClearsTheNameForTheAddEntry() throws Exception {
		Keys.menu();
		ScriptResources script = new ScriptResources(false);
		script.screen(3, "NAMES", "Card names", "").n(2).back().button(1, "Save", "");
		script.n(2).cards("Cards", "names_title").field("Name", 0, 20, 1, "", "", "name", "").s("Name a card").s(" - ");
		script.read(MBank.rootScreen).attach(MBank.rootScreen);
		Phone.waitFor("Card names");
		Keys.pick("Cards", "<New card>");
		Phone.waitFor("Name=");
		assertTrue(Phone.describe(Phone.current()).endsWith("Name="));
	}

	@Test
	public void g_aRequestWithoutNotesOpensTheNoteFormOverTheCardListsCards() throws Exception {
		cards();
		Phone.choose("Gold"); // the Cards list is the one whose cards a "#" list shows
		Phone.waitFor("Name=Gold");
		ScriptResources script = new ScriptResources(false);
		script.screen(3, "NOTE", "Note", "").n(1).back();
		script.n(2).n(7).s("Cards").s("").s("").s("#notes").s("<New note>").s("").s("").n(1).n(0)
				.field("Name", 0, 20, 1, "", "", "name", "").s("Write a note").s(" - ");
		script.read(MBank.rootScreen);
		script = new ScriptResources(false);
		script.screen(2, "SENDNOTE", "Send a note", "").n(2).back().entry(4, "Send", "", "", new String[] {"NOTE {note}"});
		script.n(1).n(7).s("Note").s("note").s("").s("notes").s("<New note>").s("").s("").n(1).n(0);
		script.read(MBank.rootScreen).attach(MBank.rootScreen);
		Phone.waitFor("Write a note");
	}

	@Test
	public void h_aCardStoreReplyKeepsACardTypedValueInItsStringForm() throws Exception {
		Keys.menu();
		MBank.messageListener.stop();
		BankReplies.inbox(BankReplies.reply(0, 1, new byte[0][], new byte[][] {BankReplies.item(13, 0,
				unnamed.OutputBuffer.encodeText("cards"), 1, unnamed.OutputBuffer.encodeText("Gold"),
				new unnamed.CardValue(new unnamed.TextValue("4000")), "", 1)}));
		Phone.waitFor("Data cleared");
		assertEquals("[Gold - $card:4000]", Keys.entries(cards()));
	}
}
