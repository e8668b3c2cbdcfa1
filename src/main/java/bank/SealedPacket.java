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
	private Element signer;
	private AddressField keyStore;
	private String alias;
	private boolean keepOpen;

	
	public SealedPacket(Session session, Element signer, AddressField storeId,
						String alias, boolean keepOpen, Resolver resolver, TextEntry templateEntry)
	{
		super(resolver, templateEntry);
		this.session = session;
		this.signer = signer;
		this.keyStore = storeId;
		this.alias = alias;
		this.keepOpen = keepOpen;
	}
	
	
	public byte[] getBytes() throws BadMessageFormatException, EncodeException
	{
		// The encoding is cached. Later calls return the same bytes with no new nonce and no
		// second save.
		if (bytes != null)
			return bytes;
		
		// The nonce goes into the session before SessionKey is built from that session.
		byte[] sncId = Codec.randomBytes(12);
		session.setNonce(sncId); 
		SessionKey k = new SessionKey(session);
		Vector signers = new Vector(); signers.addElement(signer);
		ExchangeBlock block = new ExchangeBlock(keyStore, signers, 4);
		byte[] output = MessageCodec.encode(block, k, alias, sncId);
		SeedStore.save(); 
		
		// The session is persisted only when keepOpen is false.
		if (!keepOpen)
			session.save();
		
		bytes = output;
		return bytes;
	}	
}
