package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * Holds the header fields of a display segment, read from a raw packet.
 */
public class DisplaySegment extends SegmentBase
{

	// --------------------------------------------------------
	// Constants
	// --------------------------------------------------------

	protected static final int WIDTH_SIZE = 12;

	protected static final int HEIGHT_SIZE = 12;

	protected static final int DICTIONARY_ID_SIZE = 12;

	protected static final int ID_SIZE = 12;

	protected static final int SUB_PKT_COUNT_SIZE = 9;

	/**
	 * This is the minimum packet length in bytes, because it just gives the
	 * headers for a Display segment.
	 */
	protected static final int MIN_PKT_LENGTH_BYTES = 8;

	/**
	 * The header in bits is 7 skipped, then ID 12, dictionary ID 12, width 12, height 12 and
	 * sub-packet count 9. That makes 64 bits, which is MIN_PKT_LENGTH_BYTES of 8.
	 */
	protected static final int ID_OFFSET = 7;

	/** Creates a new instance of DisplaySegment */

	public DisplaySegment(PUPRawPacket packet) throws BiNuException
	{
		super(ClientEnumerations.COMPONENT_DISPLAY_SEG);
		extractFromRaw(packet, this);
	}

	/**
	 * Extract Display segment data from raw data.
	 */

	private static void extractFromRaw(PUPRawPacket packet,
			DisplaySegment segmentObject) throws BiNuException
	{
		ByteBuf byteData = null;
		try
		{
			// Get the data from the raw packet.

			byte rawData[] = packet.getBytes();
			segmentObject.rawPacketData = rawData;

			// Read the data into ByteBuf object for bit-by-bit analysis.
			byteData = MainPool.getByteBuffer();
			byteData.initialise(rawData);

			// Assign all data in segment (note order of reading).

			byteData.readBits(ID_OFFSET); // just skip the ID offset bits
			segmentObject.iId = byteData.readBits(ID_SIZE);
			segmentObject.dictionaryId = byteData.readBits(DICTIONARY_ID_SIZE);
			segmentObject.iWidth = byteData.readBits(WIDTH_SIZE);
			segmentObject.iHeight = byteData.readBits(HEIGHT_SIZE);

			// It is legal to specify a picture's height as zero - the
			// picture will grow as the picture data is appended. Infer
			// that the height is not fixed from the zero height.
			if (segmentObject.iHeight == 0)
			{
				segmentObject.iHeightFinalised = false;
				segmentObject.iVariableHeight = true;
			}

			int iSubPacketCount = byteData.readBits(SUB_PKT_COUNT_SIZE);
			segmentObject.setPacketCount(iSubPacketCount);
		}
		catch (BiNuException e)
		{
			// Running out of data (code -3) is reported as -48, tagged with this method's name.
			// Other codes are rethrown unchanged.
			switch (e.getCode())
			{
				// We converted the packet to a byte buffer but the packet
				// length wasn't long enough.
				case ErrorCodes.ERROR_BUFFER_UNDERFLOW:
				{
					throw new BiNuException(
							ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED,
							"DisplaySegment.extractFromRaw");
				}
				default:
				{
					throw e;
				}
			}
		}
		finally
		{
			// The pooled buffer is handed back on every path, including both rethrows above.
			MainPool.returnByteBuffer(byteData);
		}
	}

	/**
	 * Build a raw packet from the display segment header held in the passed
	 * buffer, or return null if not enough data remains.
	 */
	public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf bb,
			int remainingLength) throws BiNuException
	{
		// Make sure there's enough data for a display segment header.
		PUPRawPacket packet = null;
		// With fewer than 8 bytes left, nothing is read from bb and null is returned.
		if (remainingLength >= MIN_PKT_LENGTH_BYTES)
		{
			try
			{
				if (remainingLength >= MIN_PKT_LENGTH_BYTES)
				{
					// Determine the requisite data. We recognise the display
					// packet, so if we just output the same number of bits, we
					// would actually be outputting the header.

					int iAssociatedId = bb.peekBits(ID_SIZE, ID_OFFSET);
					byte bPktData[] = new byte[MIN_PKT_LENGTH_BYTES];
					// Exactly the 64 header bits are copied, which is enough for extractFromRaw to
					// read every field.
					bb.readBytes(bPktData, MIN_PKT_LENGTH_BYTES);

					// Construct a packet.
					packet = new PUPRawPacket();
					packet.initialise(iAssociatedId, typeCode, subType,
							bPktData);
				}
			}
			catch (BiNuException e)
			{
				switch (e.getCode())
				{
					// We converted the packet to a byte buffer but the packet
					// length wasn't long enough.
					case ErrorCodes.ERROR_BUFFER_UNDERFLOW:
					{
						throw new BiNuException(
								ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED,
								"DisplaySegment.makeRaw");
					}
					default:
					{
						throw e;
					}
				}
			}
		}
		return packet;
	}

}
