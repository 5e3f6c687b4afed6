package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

/**
 * Represents a raw text sequence artifact PUP packet.
 */

public class PUPRawTextPacket extends PUPPacket
{
	public int iX;
	public int iY;
	public int iWidth; /* in pixels */
	public int iHeight;	/* in pixels */
	public int iFontSize; /* 2 bits */
	public int iFontColour;

	public int iFontEffects; /* 3 bits */
	
	public boolean iIsBold;
	public boolean iIsItalic;
	public boolean iIsUnderlined;

	public int iFontSpacing;
	public int iPayloadCount;
	
	public int[] iPayloadIds; /* 16 bits each */
	
	/**
	 * Contructs a Raw Text PUP Packet from the internal data of the ByteBuf instance.
	 */
	
	private PUPRawTextPacket(final ByteBuf aBuf)
		throws BiNuException
	{
		try
		{
			iTypeCode = aBuf.readBits(PUPPacket.TYPE_SIZE);
			iSubType = aBuf.readBits(SUB_TYPE_SIZE);
			
			// The payload count read below starts at bit 63, the same offset PUPRawPacket.make
			// peeks it from.
			iX = aBuf.readBits(OLD_COORD_SIZE);
			iY = aBuf.readBits(OLD_COORD_SIZE);
			iWidth = aBuf.readBits(9);
			iHeight = aBuf.readBits(9);
			
			iFontSize = aBuf.readBits(2);
			iFontColour = Utilities.makeColor(aBuf.readBitsAsByte(COLOUR_SIZE), aBuf.readBitsAsByte(COLOUR_SIZE), aBuf.readBitsAsByte(COLOUR_SIZE));
			iFontEffects = aBuf.readBits(3);
			
			// Bit 0 means bold, bit 1 italic and bit 2 underlined; for example, a value of 5 gives
			// bold and underlined.
			iIsBold = (iFontEffects & 0x1) == 1;
			iIsItalic = (iFontEffects & 0x2) == 0x2;
			iIsUnderlined = (iFontEffects & 0x4) == 0x4;
			iFontSpacing = aBuf.readBits(2);
			
			// The count is 7 bits, so there are at most 127 ids, giving 9 + 254 = 263 bytes.
			iPayloadCount = aBuf.readBits(7);
			
			aBuf.readBits(2); // padding to make packet start on a byte boundary
			
			iPayloadIds = new int[iPayloadCount];
			
			for (int bPayloadIter = 0; bPayloadIter < iPayloadCount; ++ bPayloadIter)
			{
				 iPayloadIds[bPayloadIter] = aBuf.readBits(LARGE_ID_SIZE);
			}
			
			iLen = calcLen(iPayloadCount);
			
		} // try
		catch (final BiNuException e) 
		{
			if (e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
			{
				throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED,"RawTextPacket.privateCtor");
			}
			else
			{
				throw e;
			}
		}
		catch (final OutOfMemoryError e)
		{
			throw e;
		}
	}
		
	public static int calcLen(final int aPayloadCount)
	{
		// A 9-byte fixed part (70 bits plus 2 padding bits) and 2 bytes per 16-bit id; for
		// example, 3 ids give 15 bytes.
		return 9 + aPayloadCount*2; /* in bytes */
	}
	
	/**
	 * Checks if an incoming ByteBuf instance contains a Raw Text PUP Packet,
	 * and creates a Raw Text PUP Packet.
	 */
	
	public static PUPRawTextPacket make(final ByteBuf aBuf, final int aAvailBytes)
		throws BiNuException
	{
		
		// The 9-byte header, then the whole length from calcLen with the count at bit 63.
		if (aAvailBytes < 9 || aAvailBytes < calcLen(aBuf.peekBits(7, 63)))
		{
			return null;
		}
		
		return new PUPRawTextPacket(aBuf);
	}

	/**
	 * Does not check the available bytes of the buffer.
	 */

	public static PUPRawTextPacket makeNoPeek(final ByteBuf aBuf)
		throws BiNuException
	{
		return new PUPRawTextPacket(aBuf);
	}

}
