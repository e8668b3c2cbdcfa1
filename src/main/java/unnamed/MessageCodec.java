package unnamed;

import bank.CipherState;

/**
 * Builds and parses framed messages: a prefix carrying the header-cipher seed, then a body of item
 * elements ending in an 8-byte MAC.
 */
public final class MessageCodec {  
	public static byte[] encode(  
			ExchangeBlock block,  
			CipherState cipher,  
			String targetID,  
			byte[] extraData) throws BadMessageFormatException, EncodeException {  
		//Init ciphers  
		CipherState psCipher = cipher.headerCipher();  
		CipherState msgCipher = cipher.bodyCipher();  

		//Init output buffers  
		OutputBuffer pre = new OutputBuffer();  
		pre.writeByte(1);  
		int psIv = psCipher.keyVersion();  
		// Writes the low three bytes of the seed, most significant first: seed 0x00ABCDEF gives AB
		// CD EF.
		for (int i = 0; i < 3; i++) {  
			pre.writeByte(0xFF & (psIv >> 16));  
			psIv <<= 8;  
		}  
		OutputBuffer sub = new OutputBuffer();  

		sub.setMark();      //reserve byte for flag  
		sub.writeByte(0x0); //write clear flag  

		sub.writeVarInt(4);  
		sub.writeVarInt(msgCipher.seqNumber());  

		sub.writeRaw(extraData);  

		int msgID = msgCipher.chainIndex();  
		sub.writeVarInt(msgID);  

		//header  
		block.header.writeTo(sub);  

		//items count  
		int i = block.items.size();  
		sub.writeVarInt(i);  
		//write items  
		for (i = 0; i < block.items.size(); i++) {  
			Element el = (Element)block.items.elementAt(i);  
			el.write(sub);  
		}  

		//выравнивание сообщения байтами 0xFF  
		sub.padTo120(120, 8, (byte)0xFF);  
		//Calculate MAC  
		byte[] hash = msgCipher.seal(sub.toByteArray(), extraData, msgCipher.chainIndex(), targetID);  
		// The MAC must be exactly 8 bytes, because decode always splits the last 8 bytes off as
		// the MAC.
		if (hash.length != 8) throw new BadMessageFormatException();  
		block.digest = hash;  

		//save MAC  
		sub.writeRaw(block.digest);  

		//encrypt sub buffer and copy it to the top byte buffer  
		byte[] data = psCipher.wrap(sub.toByteArray());  
		// The wrapped body follows the prefix directly, with no length field.
		pre.writeRaw(data);  

		return pre.toByteArray();  
	}  

	public static ExchangeBlock decode(  
			byte[] d,  
			CipherState cipher,  
			boolean check) {  
		byte[] data = d;  
		try {  
			//Сообщения с флагом 0x02 прошли через ByteStuffing  
			if (data.length > 0 && data[0] == 0x02) {  
				// A leading 0x02 marks byte-stuffed input; the marker byte is dropped before
				// unstuffing.
				byte[] d2 = new byte[data.length - 1];  
				System.arraycopy(data, 1, d2, 0, d2.length);  

				data = Codec.unstuff(d2);          // превратить их в нормальные данные  
			}  

			ExchangeBlock res = new ExchangeSubBlock();  
			CipherState msgCipher = cipher.bodyCipher();  
			msgCipher.mark(1);  
			// Extract the MAC first  
			if (data.length - 8 < 0) {  
				//не смогли отделить MAC  
				throw new BadMessageFormatException();  
			}  
			msgCipher.mark(2);  
			byte[] mac = new byte[8];  
			// The MAC is the last 8 bytes, but the reader below still starts at byte 0 and its
			// available count includes them.
			System.arraycopy(data, data.length - 8, mac, 0, mac.length);  
			msgCipher.mark(3);  
			msgCipher.mark(4);  

			// Prepare buffer for handling  
			ByteReader sub = new ByteReader(data);  
			byte flag = (byte)sub.readByte();  
			msgCipher.mark(55);  
			if (flag != 0x01) {  
				//флаг пакета не = 1 - ошибка  
				throw new BadMessageFormatException();  
			}  
			msgCipher.mark(5);  
			int flag2 = sub.readLength();  
			msgCipher.mark(6);  

			// Bit 64 flags a packed message that carries an extra pack parameter; the low 6 bits
			// must equal 2.
			boolean packed = (flag2 & 64) != 0;  
			int packParam = 0;  
			if (packed) packParam = sub.readLength();  
			msgCipher.mark(7);  
			// only one type of data are supported  
			if ((flag2 & 63) != 0x2) {  
				throw new BadMessageFormatException();  
			}  
			msgCipher.mark(8);  

			//Количество данных в сообщении  
			res.count = sub.readLength();  
			msgCipher.mark(9);  
			//Порядковый номер сообщения  
			int seq = sub.readLength();  
			msgCipher.mark(10);  
			// The third field is read and discarded.
			sub.readLength();  
			msgCipher.mark(11);  
			boolean valid = msgCipher.validate(res.count, seq);  
			msgCipher.mark(12);  
			// A failed sequence check is fatal only when count exceeds 1.
			if (!valid && res.count > 1) {  
				//нарушена последовательность  
				throw new CoordinateException(res.count, seq, msgCipher.chainIndex(), 1);  
			}  

			if (check) {  
				msgCipher.mark(53);  
				//Check integrity of the package  
				byte[] raw = new byte[data.length - 8 + 7 & 0xFFFFFFF8];  
				// The buffer length is the MAC-less length rounded up to a multiple of 8, with the
				// tail left zero: 45 bytes gives 37 copied into 40.
				System.arraycopy(data, 0, raw, 0, data.length - 8);  
				// Ask cipher to verify package and MAC  
				if (!msgCipher.verify(raw, mac, res.count, seq)) {  
					throw new IntegrityException(); //обнаружили нарушение целостности данных  
				}  
			}  

			msgCipher.mark(13);  
			// Параметры сообщения  
			final int itemsCount = sub.readLength();  
			msgCipher.mark(14);  
			byte[] plainBlock, decryptedBlock;  
			//не запакованное сообщение  
			if (!packed) {  
				msgCipher.mark(15);  
				plainBlock = sub.readByteArray();  
				msgCipher.mark(16);  

				final byte[] tmp = sub.readByteArray();  
				msgCipher.mark(17);  

				//расшифровываем оставшийся байт массив  
				decryptedBlock = msgCipher.open(tmp, res.count, seq);  
				msgCipher.mark(18);  

				// The one-byte checksum is present only when more than the 8 MAC bytes remain.
				if (sub.available() > 8) {  
					msgCipher.mark(50);  
					final byte crc = (byte)sub.readByte();  

					if (((byte)Codec.crc(decryptedBlock)) != crc) {  
						msgCipher.mark(51);  
						throw new ProtocolException("Not Valid CRC of crypted data");  
					}  
				}  
			} else {  
				//       Зашифрованное и запакованное сообщение  
				msgCipher.mark(19);  
				final byte[] tmp2 = sub.readByteArray();  
				msgCipher.mark(20);  
				// Both blocks are unpacked with the same parameter; the checksum covers the
				// decrypted bytes before unpacking.
				plainBlock = Packer.unpack(tmp2, packParam);  
				msgCipher.mark(21);  

				final byte[] tmp3 = sub.readByteArray();  
				msgCipher.mark(22);  
				final byte[] decrypted = msgCipher.open(tmp3, res.count, seq);  
				msgCipher.mark(50);  

				if (sub.available() > 8) {  
					final byte crc = (byte)sub.readByte();  
					if (((byte)Codec.crc(decrypted)) != crc) {  
						msgCipher.mark(52);  
						throw new ProtocolException("Not Valid CRC of crypted packed data");  
					}  
				}  
				msgCipher.mark(23);  
				decryptedBlock = Packer.unpack(decrypted, packParam);  
				msgCipher.mark(24);  
			}  
			final ByteReader db = new ByteReader(plainBlock);  
			final ByteReader db2 = new ByteReader(decryptedBlock);  
			ParameterSequence pdk = null;  
			msgCipher.mark(25);  
			//Read items: first from the plain block, then from the decrypted one  
			Element el = null;  
			// Items come from the plain block until it is exhausted, then from the decrypted one;
			// itemsCount alone sets the total read.
			for (int i = itemsCount; i > 0; i--) {  
				msgCipher.mark(26);  
				if (db.available() > 0) {  
					msgCipher.mark(27);  
					el = ItemParser.parse(db);  
					msgCipher.mark(28);  
				} else {  
					msgCipher.mark(29);  
					el = ItemParser.parse(db2);  
					msgCipher.mark(30);  
				}  
				msgCipher.mark(31);  
				res.items.addElement(el);  
				msgCipher.mark(32);  
				// If several tag-2 items appear, the last one is used.
				if (el.tag == 2) {  
					msgCipher.mark(33);  
					pdk = (ParameterSequence)el;  
				}  
			}  

			final byte[] raw = new byte[data.length - 8 + 7 & 0xFFFFFFF8];  
			System.arraycopy(data, 0, raw, 0, data.length - 8);  

			// The MAC is verified here even when check already did so; with a tag-2 item, its key
			// and IV are decrypted in place and the IV joins verification.
			if (pdk == null) {  
				msgCipher.mark(34);  
				if (!msgCipher.verify(raw, mac, res.count, seq)) {  
					throw new IntegrityException();  
				}  
			} else {  
				msgCipher.mark(35);  

				// decrypt key and iv fields  
				pdk.keyBytes = Codec.encrypt(pdk.keyBytes,msgCipher.nextKey());  
				msgCipher.mark(36);  

				pdk.ivBytes = Codec.encrypt(pdk.ivBytes,msgCipher.nextKey());  
				msgCipher.mark(37);  

				if (!msgCipher.verify(raw, pdk.ivBytes, mac, res.count, seq)) {  
					throw new IntegrityException();  
				}  
				msgCipher.mark(38);  
			}  
			return res;  

		} catch (final Exception t) {  
			// Exceptions pass through unchanged; only other Throwables become ProtocolException,
			// after mark 39.
			throw t;  
		} catch (final Throwable t) {  
			cipher.bodyCipher().mark(39);  
			throw new ProtocolException("EST");  
		}  
	}  
}
