package bank;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.Codec;
import unnamed.OutputBuffer;
import unnamed.TextValue;
import unnamed.Value;

/**
 * The bank's side of the SMS exchange: makes the replies MessageCodec.decode reads, puts SMS into
 * the stand-in's inbox, reads its outbox. main: a result list by hand (see README, Stand-ins).
 */
final class BankReplies {
	static final File SMS = new File(System.getProperty("sms.dir", "target/sms"));
	private static boolean byHand;

	/** One item: the tag, then its fields (Integer: varint, byte[]: length and bytes, String: text value). */
	static byte[] item(int tag, Object... fields) {
		OutputBuffer out = new OutputBuffer();
		out.writeByte(tag);
		for (Object f : fields) {
			if (f instanceof Integer) out.writeVarInt((Integer) f);
			else if (f instanceof byte[]) out.writeBytes((byte[]) f);
			else (f instanceof Value ? (Value) f : new TextValue((String) f)).write(out);
		}
		return out.toByteArray();
	}

	/** K(count, seq) as the phone's stored session gives it; by hand, chain 0 of a fresh phone. */
	static byte[] key(int count, int seq) {
		byte[] k = Codec.EMPTY;
		if (byHand) while (seq-- > 0) k = Codec.mix(Codec.EMPTY, k);
		else {
			Session session = new Session();
			session.load();
			k = session.getChainKey(count, seq);
		}
		return k == null ? Codec.EMPTY : k;
	}

	static byte[] reply(int count, int seq, byte[][] plain, byte[][] secret) {
		return reply(count, seq, plain, secret, Codec.EMPTY);
	}

	/** A reply to request count, message seq: plain items, secret items encrypted, their check byte, the MAC. */
	static byte[] reply(int count, int seq, byte[][] plain, byte[][] secret, byte[] macExtra) {
		byte[] k = key(count, seq), p = Codec.EMPTY, s = Codec.EMPTY;
		for (byte[] i : plain) p = Codec.concat(p, i);
		for (byte[] i : secret) s = Codec.concat(s, i);
		OutputBuffer out = new OutputBuffer();
		out.writeByte(1);
		for (int n : new int[] {2, count, seq, 0, plain.length + secret.length}) out.writeVarInt(n);
		out.writeBytes(p);
		out.writeBytes(Codec.encrypt(s, k));
		out.writeByte(Codec.crc(s));
		byte[] body = out.toByteArray();
		byte[] mac = Codec.mix(Codec.concat(k, Arrays.copyOf(body, (body.length + 7) / 8 * 8)), macExtra);
		return Codec.concat(body, Arrays.copyOf(mac, 8));
	}

	/** Puts an SMS into the phone's inbox: a String as a text message, bytes as a binary one. */
	static void inbox(Object sms) throws Exception {
		File inbox = new File(SMS, "inbox"), part = new File(inbox, System.nanoTime() + ".part");
		inbox.mkdirs();
		FileOutputStream out = new FileOutputStream(part);
		out.write(sms instanceof String ? ((String) sms).getBytes("UTF-8") : (byte[]) sms);
		out.close();
		part.renameTo(new File(inbox, part.getName().replace(".part", sms instanceof String ? ".txt" : ".bin")));
	}

	/** The SMS the phone sent, oldest first: address, a line break, the text (or hex). */
	static List<String> sent() throws Exception {
		String[] names = new File(SMS, "outbox").list();
		List<String> sms = new ArrayList<String>();
		if (names == null) names = new String[0];
		Arrays.sort(names);
		for (String name : names) sms.add(new String(Files.readAllBytes(new File(SMS, "outbox/" + name).toPath()), "UTF-8"));
		return sms;
	}

	public static void main(String[] args) throws Exception {
		byHand = true;
		Object[] values = new Object[args.length + 1];
		values[0] = args.length;
		System.arraycopy(args, 0, values, 1, args.length);
		inbox(reply(0, 1, new byte[0][], new byte[][] {item(4, values)}));
	}
}
