package bank;

import static bank.BankReplies.inbox;
import static bank.BankReplies.item;
import static bank.BankReplies.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Codec;
import unnamed.OutputBuffer;

public class ReceiveTest {
	private static final byte[][] NONE = new byte[0][];

	/** Home, with no request waiting: what comes is a message nobody asked for (a SyncTask). */
	private static void home() throws Exception {
		Phone.home();
		MBank.messageListener.stop();
	}

	/** An encrypted reply of the fresh phone's chain 0 whose items are all secret. */
	private static byte[] secret(byte[]... items) {
		return reply(0, 1, NONE, items);
	}

	/** A plain notice: -1, a header byte, the text. */
	private static byte[] notice(String text) {
		OutputBuffer out = new OutputBuffer();
		out.writeByte(-1);
		out.writeByte(0);
		out.writeText(text);
		return out.toByteArray();
	}

	/** Whether the history list, read back from its store as after a restart, shows the text. */
	private static boolean inHistory(String text) throws Exception {
		Thread.sleep(500); // the handler files the entry after it shows the message
		HistoryForm.loadRecords();
		home();
		Phone.choose("History");
		List list = (List) Phone.waitFor("History");
		for (int i = 0; i < list.size(); i++) if (list.getString(i).indexOf(text) >= 0) return true;
		return false;
	}

	@Test
	public void textSmsIsShownLoggedAndCounted() throws Exception {
		home();
		int before = MBank.smsInCounter;
		inbox("Your card is blocked");
		Phone.waitFor("Your card is blocked");
		assertTrue(inHistory(" Your card is blocked"));
		new ParamStore(MBank.instance);
		assertEquals(before + 1, MBank.smsInCounter);
	}

	@Test
	public void plainNoticeAndABrokenOne() throws Exception {
		home();
		inbox(notice("Bank closed today"));
		Phone.waitFor("Bank closed today");
		inbox(new byte[] {-1, 0, 50, 'x'});
		Phone.waitFor("Broken notice");
	}

	/** A plain request sent from Payment, its controller waiting for the answer. */
	private static void payment() throws Exception {
		home();
		Phone.choose("Payment");
		Phone.waitFor("Account");
		Phone.type("Account", "1234567");
		Phone.type("Amount", "1");
		Phone.press("Send");
		Phone.waitFor("Request sent");
		Phone.press("OK");
	}

	@Test
	public void partsWaitForTheLastOneWithTheCountInTheTitle() throws Exception {
		payment();
		byte[] whole = notice("Payment accepted, ref 42");
		int half = whole.length / 2;
		inbox(Codec.concat(new byte[] {3, 9, 2, 2}, Arrays.copyOfRange(whole, half, whole.length)));
		Phone.waitFor("[2/2]Waiting");
		inbox(Codec.concat(new byte[] {3, 9, 2, 1}, Arrays.copyOf(whole, half)));
		Phone.waitFor("Payment accepted, ref 42");
	}

	@Test
	public void afterAPlainRequestsAnswerAnUnaskedResultListOpensItsForm() throws Exception {
		payment();
		inbox("Payment done");
		Phone.waitFor("Payment done");
		Phone.home();
		inbox(reply(0, 1, new byte[][] {item(4, 2, "T", "Balance 7.00")}, NONE));
		Phone.waitFor("Balance 7.00");
	}

	@Test
	public void resultListOpensItsFormAndGoesIntoTheHistory() throws Exception {
		home();
		inbox(reply(0, 1, new byte[][] {item(4, 3, "T", "Balance 100.00", "Limit 50.00")}, NONE));
		Phone.waitFor("Balance 100.00");
		Phone.waitFor("Limit 50.00");
		assertTrue(inHistory("Balance 100.00"));
	}

	@Test
	public void settingsSeedMenuAndClear() throws Exception {
		home();
		inbox(secret(item(5, 1, "_username", "Ann")));
		Phone.waitFor("Settings updated");
		assertEquals("Ann", new ParamStore(MBank.instance).getValue("_username"));

		SeededRandom.instance = new SeededRandom();
		byte[] seed = {1, 2, 3, 4, 5};
		inbox(secret(item(12, seed)));
		SeededRandom expected = new SeededRandom();
		expected.addSeed(seed);
		byte[] saved = new byte[20];
		expected.fillBytes(saved);
		for (int i = 0; i < 100 && !Arrays.equals(saved, stored("SeedStore")); i++) Thread.sleep(50);
		assertArrayEquals(saved, stored("SeedStore"));

		byte[] script = Files.readAllBytes(Paths.get(MBank.class.getResource("/scripts.bin").toURI()));
		String text = new String(script, "ISO-8859-1").replace("Bank web site", "Bank web page");
		inbox(secret(item(7, text.getBytes("ISO-8859-1"))));
		Phone.waitFor("FormScreen 'Mobile Bank' | The menu will be reloaded"); // the question after the alert
		Phone.press("OK");
		Phone.waitFor("Main menu");
		Phone.choose("Bank web page");

		home();
		inbox(secret(item(13, 0, OutputBuffer.encodeText("cards"), 0)));
		Phone.waitFor("Data cleared");
	}

	@Test
	public void errorsOfEncryptedReplies() throws Exception {
		home();
		byte[] tampered = secret(item(4, 2, "T", "Balance 1.00"));
		tampered[tampered.length - 12] ^= 1;
		inbox(tampered);
		Phone.waitFor("Wrong MAC");
		inbox(reply(5, 1, NONE, new byte[][] {item(4, 2, "T", "x")}));
		Phone.waitFor("Broken sequence");
		inbox(new byte[] {4, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0});
		Phone.waitFor("Bad reply format");
		inbox(secret());
		Phone.waitFor("Empty reply");
		inbox(secret(item(16, 0, 0, 0)));
		Phone.waitFor("Unknown container");
		inbox(secret(item(4, 0))); // decoded, then handling fails: a result list with no entries
		Phone.waitFor("Reply error");
	}

	private static byte[] stored(String store) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, true);
		try {
			return records.getNumRecords() == 0 ? null : records.getRecord(1);
		} finally {
			records.closeRecordStore();
		}
	}
}
