package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The OTP key from the bank, then codes for challenges on the one-time code form. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OtpTest {
	/** What the one-time code form shows for the challenge and PIN typed. */
	private static String code(String challenge, String pin) throws Exception {
		Phone.home();
		Phone.choose("One-time code");
		Phone.waitFor("Challenge");
		Phone.type("Challenge", challenge);
		Phone.type("PIN", pin);
		Thread.sleep(1000); // the form takes a second press within a second for a double press
		Phone.press("Code");
		Form result = (Form) Phone.waitFor("Result");
		return Phone.itemText(result.get(0));
	}

	@Test
	public void a_withoutChallengeOrKeyTheFormSaysSo() throws Exception {
		assertEquals("Error, challenge not found!", code("", "4071"));
		assertEquals("Error, otp key not found!", code("123456", "4071"));
	}

	@Test
	public void b_otpKeyReplyGivesCodesThatMoveOn() throws Exception {
		SecureReplies.personalize("4071");
		Phone.home();
		Phone.choose("Signed payment");
		Phone.waitFor("Get the one-time code key first");
		Phone.press("OK");
		Phone.waitFor("Challenge");
		SecureReplies.Sealed sealed = SecureReplies.balance("4071");
		byte[] key = BankReplies.item(15, 41, "otp secret 12345".getBytes(), "otp state 0123456789".getBytes());
		BankReplies.inbox(BankReplies.reply(sealed.c, 1, new byte[0][], new byte[][] {key}));
		Phone.waitFor("One-time code key saved");
		Phone.home();
		Phone.choose("Signed payment");
		Phone.waitFor("Amount");
		String first = code("123456", "4071");
		assertTrue(first, first.matches("\\d{3} \\d{3}"));
		assertNotEquals(first, code("123456", "4071"));
		Session before = new Session(); // what a restart reads
		before.load();
		assertEquals(43, before.otpKey.getCounter());
		String other = code("123456", "5928");
		before.save(); // back to the same counter for the right PIN
		assertNotEquals(code("123456", "4071"), other);
	}
}
