package bank;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class SendTest {
	private static void fillPayment(String account) throws Exception {
		Phone.home();
		Phone.choose("Payment");
		Phone.waitFor("Account");
		Phone.type("Account", account);
		Phone.type("Amount", "250");
		Thread.sleep(1000); // the form drops a second press of Send within a second
		Phone.press("Send");
	}

	@Test
	public void paymentGoesOutAsOneSmsThenTheSentAndWaitScreens() throws Exception {
		int sent = BankReplies.sent().size(), counter = MBank.smsOutCounter;
		fillPayment("1234567");
		Phone.waitFor("PAY 1234567 000025000 Request sent.");
		List<String> outbox = BankReplies.sent();
		assertEquals(sent + 1, outbox.size());
		assertEquals("sms://+5550000:50000\nPAY 1234567 000025000", outbox.get(sent));
		new ParamStore(MBank.instance); // reads the counters back as a restart does
		assertEquals(counter + 1, MBank.smsOutCounter);
		Phone.press("OK");
		Phone.waitFor("Waiting for the bank's answer");
	}

	@Test
	public void aTooShortValueStopsItWithTheFormsAlert() throws Exception {
		int sent = BankReplies.sent().size();
		fillPayment("123");
		Phone.waitFor("'123' is shorter than 5 characters");
		Thread.sleep(300);
		assertEquals(sent, BankReplies.sent().size());
	}
}
