package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public class MenuSegment extends SegmentBase {
	public String[] iItems; // items in the order they appear in the packet
	/**
	 * Offsets and sizes are in bits. Type and packet count take the first 8 bits, followed by the
	 * 16-bit id, an 8-bit item count at bit 24, and the 8-bit length table from bit 32.
	 */
	private static final int ID_OFFSET = 8, ID_SIZE = 16;
	private static final int ITEM_COUNT_OFFSET = 24, ITEM_COUNT_SIZE = 8;
	private static final int ITEM_LENGTH_OFFSET = 32, ITEM_LENGTH_SIZE = 8;
	/**
	 * Header bytes: type and count take 1, the id takes 2, and the item count takes 1.
	 */
	private static final int MIN_PKT_LENGTH_BYTES = 4;

//	4  	pupType 			(0x02)    
//	4  	packetCount         
//	16	objectId 			      ($000000 = unnamed))
//	8  	numOfItems			(number of menu items)
//	8  	itemlen[0]    
//	8  	itemlen[1]        
//	..  	..
//	8  	itemlen[numOfItems-1]  
//	8  	item0byte 		(UTF-8 text)
//	8  	item1byte   
//	..  	..
//	8  	itemNbyte              

	/**
	 * Ctor
	 */
	public MenuSegment(PUPRawPacket rawpkt) throws BiNuException {
		super(ClientEnumerations.COMPONENT_MENU_SEG);

		extractFromRaw(rawpkt, this);
	}

	private static void extractFromRaw(PUPRawPacket rawPacket, MenuSegment segment) throws BiNuException {
		ByteBuf reader = null;
		try {
			segment.rawPacketData = rawPacket.getBytes();
			reader = MainPool.getByteBuffer();
			reader.initialise(segment.rawPacketData);

			// Skip PUP type and packet count
			reader.readBits(8); // now pointing to ObjectId

			// Get components Id
			segment.iId = reader.readBits(ID_SIZE);

			// read the text items
			int itemCount = reader.readBits(ITEM_COUNT_SIZE);
			byte[] lengths = new byte[itemCount];
			int x;
			for (x = 0; x < itemCount; ++x)
				lengths[x] = (byte) reader.readBits(ITEM_LENGTH_SIZE);

			String[] items = new String[itemCount];
			for (x = 0; x < itemCount; ++x) {
				// Masking gives lengths from 0 to 255, because the byte cast turns values above
				// 127 negative.
				byte[] b = new byte[lengths[x] & 0xFF];
				reader.readBytes(b, b.length);
				items[x] = Utilities.stringFromUTF8(b);
			}
			// ok
			segment.iItems = items;

			// add a holder for the packet count
			segment.setPacketCount(0);
		} catch (BiNuException e) {
			// Reader code -3 is reported as -48 with this method's name. Other codes pass through
			// unchanged.
			if (e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
				throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "MenuSegment.extractFromRaw");

			throw e;
		} catch (OutOfMemoryError e) {
			throw e;
		} finally {
			MainPool.returnByteBuffer(reader);
		}
	}

	/**
	 * Function to build up a complete PUPPacket of type MENUSEGMENT
	 */
	public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf payload, int byteCount) throws BiNuException {
		PUPRawPacket rawPacket = null;
		if (byteCount >= MIN_PKT_LENGTH_BYTES) {
			try {
				// ensure some sanity...
				int numItems = payload.peekBits(ITEM_COUNT_SIZE, ITEM_COUNT_OFFSET) & 0xFF;
				// The total size is the header, plus one byte per item length, plus the item
				// texts. For example, two items of 3 and 5 bytes need 4 + 2 + 8 = 14 bytes.
				int neededBytes = numItems + MIN_PKT_LENGTH_BYTES; // one byte per item length defined

				// A payload too short for the whole menu yields null, not an exception.
				if (byteCount >= neededBytes) {
					// add the length of each item text
					int offset = ITEM_LENGTH_OFFSET;
					for (int x = 0; x < numItems; ++x, offset += ITEM_LENGTH_SIZE)
						neededBytes += payload.peekBits(ITEM_LENGTH_SIZE, offset) & 0xFF;

					if (byteCount >= neededBytes) {
						// read the object id from the packet
						int id = payload.peekBits(ID_SIZE, ID_OFFSET);

						// Read only the bytes needed for this packet
						byte[] menuBuffer = new byte[neededBytes];
						// Only this menu's bytes are consumed from payload.
						payload.readBytes(menuBuffer, menuBuffer.length);

						rawPacket = new PUPRawPacket();
						rawPacket.initialise(id, typeCode, subType, menuBuffer);
					}
				}
			} catch (BiNuException e) {
				if (e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
					throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "MenuSegment.makeRaw");

				throw e;
			}
		}

		return rawPacket;
	}

}
