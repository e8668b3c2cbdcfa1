package bank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import unnamed.ByteReader;
import unnamed.BytesValue;
import unnamed.Codec;
import unnamed.OutputBuffer;
import unnamed.TextValue;
import unnamed.Value;

/**
 * The bank's side of personalization and sealed requests, over BankReplies: the bank's RSA key
 * (installed on the phone), sealed requests opened and checked, the personalization reply.
 */
final class SecureReplies {
	/** The personal secret and key id the bank hands out. */
	static final byte[] SEED = "0123456789abcdef0123".getBytes(), KEY_ID = {7, 7, 7};
	private static PrivateKey bankKey;

	/** What a sealed request carried: its chain c, its address and its one text. */
	static final class Sealed {
		int c, type;
		String text, midletId;
	}

	/** The body (text or hex) of SMS number n of the outbox, waiting for it to be sent. */
	static String sent(int n) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			if (BankReplies.sent().size() > n && BankReplies.sent().get(n).indexOf('\n') > 0)
				return BankReplies.sent().get(n).split("\n")[1];
		throw new AssertionError("SMS " + n + " not sent");
	}

	static byte[] pinKey(String pin) {
		return Codec.mix(OutputBuffer.encodeText(pin), Codec.EMPTY);
	}

	/**
	 * Opens sealed request number n of the outbox with the bank's RSA key and checks its MAC with
	 * the key of SEED and the PIN; alias is the sending form's id.
	 */
	static Sealed open(int n, String pin, String alias) throws Exception {
		byte[] sms = Codec.fromHex(sent(n));
		assertArrayEquals(new byte[] {1, -1, 0, 1}, Arrays.copyOf(sms, 4));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, bankKey);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for (int i = 4; i < sms.length; i += 128) plain.write(rsa.doFinal(sms, i, 128));
		byte[] data = plain.toByteArray();
		ByteReader in = new ByteReader(data);
		assertEquals(0, in.readByte());
		assertEquals(4, in.readLength());
		in.readLength();
		byte[] nonce = in.readBytes(12);
		Sealed sealed = new Sealed();
		sealed.c = in.readLength();
		sealed.type = in.readLength();
		sealed.midletId = new BigInteger(1, in.readByteArray()).toString();
		assertEquals(1, in.readLength());
		assertEquals(1, in.readByte());
		assertEquals(1, in.readLength());
		sealed.text = ((TextValue) Value.read(in)).getText();
		byte[] p = pinKey(pin), d = Codec.concat(Codec.xor(SEED, p), p);
		byte[] key = Codec.chainHash(sealed.c, Codec.mix(Codec.concat(d, nonce), Codec.EMPTY));
		byte[] mac = Codec.mix(Codec.concat(key, Arrays.copyOf(data, data.length - 8)),
				Codec.concat(nonce, OutputBuffer.encodeText(alias)));
		assertArrayEquals("MAC", Arrays.copyOf(mac, 8), Arrays.copyOfRange(data, data.length - 8, data.length));
		return sealed;
	}

	/** Gives the phone a bank key whose private half the tests hold, then sends its personalization request. */
	static void askPersonalization(String pin) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		bankKey = pair.getPrivate();
		new Session().setKey(0xFF0001, ((RSAPublicKey) pair.getPublic()).getModulus().toByteArray());
		Phone.home();
		Phone.choose("Personalization");
		Phone.waitFor("Choose your PIN");
		Phone.type("PIN", pin);
		Phone.press("Send");
		Phone.waitFor("Request sent");
	}

	/** The bank's personalization reply: SEED and KEY_ID encrypted with keys that only the PIN gives. */
	static byte[] personalization(String pin) {
		byte[] f1 = Codec.mix(BankReplies.key(0, 1), pinKey(pin)), f2 = Codec.mix(f1, pinKey(pin));
		byte[][] items = {BankReplies.item(2, 3, new BytesValue(Codec.encrypt(SEED, f1)),
				new BytesValue(Codec.encrypt(KEY_ID, f2)), "77")};
		return BankReplies.reply(0, 1, items, new byte[0][], KEY_ID);
	}

	static void personalize(String pin) throws Exception {
		askPersonalization(pin);
		BankReplies.inbox(personalization(pin));
		Phone.waitFor("Personalization done");
	}

	/** Sends a balance request from the Balance form; returns it opened. */
	static Sealed balance(String pin) throws Exception {
		Phone.home();
		Phone.choose("Balance");
		Phone.waitFor("Card");
		Phone.type("Card", "40000002");
		Phone.type("PIN", pin);
		int sent = BankReplies.sent().size();
		Phone.press("Send");
		return open(sent, pin, "BAL");
	}
}
