package bank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.KeyPairParams;
import unnamed.PaddedCipher;
import unnamed.PlainMessage;
import unnamed.RsaEngine;
import unnamed.Sha1Digest;

/**
 * Personalization, sealed requests, PIN change, a new bank key, a full key store and an old stored
 * key, in this order on one phone.
 * "After a restart" is what a restart runs: a fresh Session loading the KeyStorage record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecureTest {
	private static Session stored() {
		Session session = new Session();
		session.load();
		return session;
	}

	@Test
	public void a_gateSendsNewUserToPersonalization() throws Exception {
		Phone.home();
		Phone.choose("Balance");
		Phone.waitFor("Personalize the program first");
		Phone.press("OK");
		Phone.waitFor("Choose your PIN");
	}

	@Test
	public void b_personalizationReplyForThePinChosenPersonalizes() throws Exception {
		int sent = BankReplies.sent().size();
		SecureReplies.askPersonalization("4071");
		assertEquals("REG 4071", SecureReplies.sent(sent));
		BankReplies.inbox(SecureReplies.personalization("9263"));
		Phone.waitFor("Wrong MAC");
		assertFalse(Session.isPersonalized());
		BankReplies.inbox(SecureReplies.personalization("4071"));
		Phone.waitFor("Personalization done");
		assertEquals(1, RecordStore.openRecordStore("KeyStorage", false).getNumRecords());
		Session session = stored();
		assertTrue(Session.isPersonalized());
		assertArrayEquals(SecureReplies.SEED, session.loadSecret("4071"));
		assertArrayEquals(SecureReplies.KEY_ID, session.getKeyId());
		assertEquals("77", MBank.settings.getValue("_midletId"));
		Phone.home();
		Phone.choose("Balance");
		Phone.waitFor("Card");
	}

	@Test
	public void c_secureRequestLeavesSealedAndAPinChangeWithoutNewPinChangesNothing() throws Exception {
		SecureReplies.Sealed sealed = SecureReplies.balance("4071");
		assertEquals("BAL 40000002", sealed.text);
		assertEquals(10, sealed.type);
		assertEquals("77", sealed.midletId);
		assertEquals(sealed.c, stored().getChainIndex());
		BankReplies.inbox(BankReplies.reply(sealed.c, 1, new byte[][] {BankReplies.item(14)}, new byte[0][]));
		Phone.waitFor("PIN not changed");
		assertArrayEquals(SecureReplies.SEED, stored().loadSecret("4071"));
	}

	@Test
	public void d_pinChangeAndNewBankKeyReplyUpdateTheStoredSession() throws Exception {
		Phone.home();
		Phone.choose("Change PIN");
		Phone.waitFor("New PIN");
		Phone.type("PIN", "4071");
		Phone.type("New PIN", "5928");
		int sent = BankReplies.sent().size();
		Phone.press("Send");
		SecureReplies.Sealed sealed = SecureReplies.open(sent, "4071", "01_pin");
		BigInteger key = BigInteger.ONE.shiftLeft(1023).add(BigInteger.valueOf(65));
		byte[][] items = {BankReplies.item(14), BankReplies.item(10, 0xFF0002, Arrays.copyOfRange(key.toByteArray(), 1, 129))};
		BankReplies.inbox(BankReplies.reply(sealed.c, 1, new byte[0][], items));
		Phone.waitFor("PIN changed\nBank key updated");
		Session session = stored();
		assertArrayEquals(SecureReplies.SEED, session.loadSecret("5928"));
		assertFalse(Arrays.equals(SecureReplies.SEED, session.loadSecret("4071")));
		assertEquals(0xFF0002, session.getKeyVersion());
		assertEquals(key, new BigInteger(1, session.getKeyBytes()));
	}

	@Test
	public void e_aSecureRequestWhoseKeysDoNotFitTheStorageIsNotSent() throws Exception {
		int chain = stored().getChainIndex(), sent = BankReplies.sent().size();
		FullStorage.set("KeyStorage", true);
		try {
			Phone.home();
			Phone.choose("Balance");
			Phone.waitFor("Card");
			Phone.type("Card", "40000002");
			Phone.type("PIN", "5928");
			Thread.sleep(1000); // DataForm drops the same command pressed again within a second
			Phone.press("Send");
			Phone.waitFor("Not sent: Keys not saved");
		} finally {
			FullStorage.set("KeyStorage", false);
		}
		assertEquals(sent, BankReplies.sent().size());
		assertEquals(chain, stored().getChainIndex());
	}

	@Test
	public void f_aStoredKeyOlderThanTheBuiltInOneGivesWayToIt() throws Exception {
		Session session = stored();
		session.setKey(0x10, new byte[] {1, 2, 3});
		session.save();
		assertEquals(16711681, stored().getKeyVersion());
		assertEquals(129, stored().getKeyBytes().length);
	}

	@Test
	public void g_paddingForAKeyWithoutARandomSourceOpensWithTheBanksKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		PaddedCipher rsa = new PaddedCipher(new RsaEngine());
		rsa.init(true, new PlainMessage(new KeyPairParams(false, new BigNumber(1, pub.getModulus().toByteArray()),
				new BigNumber(pub.getPublicExponent().toString(), 10))));
		byte[] sealed = rsa.transform("BAL 40000002".getBytes("UTF-8"), 0, 12);
		Cipher bank = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		bank.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertEquals("BAL 40000002", new String(bank.doFinal(sealed), "UTF-8"));
	}

	@Test
	public void h_sha1WritesItsDigestAtTheOffsetAsked() throws Exception {
		Sha1Digest digest = new Sha1Digest();
		digest.update("abc".getBytes("UTF-8"), 0, 3);
		byte[] out = new byte[25];
		assertEquals(20, digest.finish(out, 5));
		assertArrayEquals(new byte[5], Arrays.copyOf(out, 5));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("abc".getBytes("UTF-8")), Arrays.copyOfRange(out, 5, 25));
	}
}
