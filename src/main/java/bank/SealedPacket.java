/*
 * Produces the sealed bytes of an outgoing message carrying a single element. The bytes are
 * encoded with a SessionKey built from the session. getBytes encodes once and then returns the
 * cached array.
 */
package bank;

import java.util.Vector;

import unnamed.AddressField;
import unnamed.BadMessageFormatException;
import unnamed.Codec;
import unnamed.Element;
import unnamed.EncodeException;
import unnamed.ExchangeBlock;
import unnamed.MessageCodec;
import unnamed.TextPayload;

public final class SealedPacket extends TextPayload
{
	public Session session;
	private Element item;
	private AddressField header;
	private String alias;
	private boolean keepOpen;

	
	public SealedPacket(Session session, Element item, AddressField header,
						String alias, boolean keepOpen, Resolver resolver, TextEntry templateEntry)
	{
		super(resolver, templateEntry);
		this.session = session;
		this.item = item;
		this.header = header;
		this.alias = alias;
		this.keepOpen = keepOpen;
	}
	
	
	public byte[] getBytes() throws BadMessageFormatException, EncodeException
	{
		// The work below runs only on the first call. It sets a new session nonce, saves
		// SeedStore, and saves the session unless keepOpen is set.
		if (bytes != null)
			return bytes;
		
		// The same 12 bytes are stored in the session before the key is built and are also passed
		// to the encoder.
		byte[] nonce = Codec.randomBytes(12);
		session.setNonce(nonce); 
		SessionKey k = new SessionKey(session);
		Vector items = new Vector(); items.addElement(item);
		ExchangeBlock block = new ExchangeBlock(header, items, 4);
		byte[] output = MessageCodec.encode(block, k, alias, nonce);
		SeedStore.save(); 
		
		if (!keepOpen)
			session.save();
		
		bytes = output;
		return bytes;
	}	
}
