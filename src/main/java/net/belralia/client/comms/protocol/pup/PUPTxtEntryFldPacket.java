package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

/*---------------------------------------------------------------------------
 *
 * Represents a packet that details a text entry field.
 *
 */
public class PUPTxtEntryFldPacket extends PUPPacket
{
	// Basic data
	public final boolean iIsHideValue;
	public final boolean iIsMandatory;
	public final boolean iIsFullScrn;
	public final int iMaxLen;

	// Type information
	public final int iInputType;
	public final boolean iSuppressT9;

	// text entry values
	public final String iName;
	public final String iValue;

	/*--------------------------------------------------------------------
	 * Ctor
	 */
	private PUPTxtEntryFldPacket (ByteBuf inByteBuf)
		throws BiNuException
	{
		super();
		// Every field is final, so each branch below must assign each one exactly once.
		try
		{
			// Get the class id & sub id (so we know what packet we are)
			iTypeCode = inByteBuf.readBits(TYPE_SIZE);
			iSubType = inByteBuf.readBits(SUB_TYPE_SIZE);

			// Get Details
			iIsHideValue = (inByteBuf.readBits(1) == 1);
			iIsMandatory = (inByteBuf.readBits(1) == 1);
			iIsFullScrn = (inByteBuf.readBits(1) == 1);
			iMaxLen = inByteBuf.readBits(16);

			// Name & value lengths
			int nameLen = inByteBuf.readBits(8);
			int valueLen = inByteBuf.readBits(16);

			// Input type
			iInputType = inByteBuf.readBits(4);
			// T9 prediction
			iSuppressT9 = (inByteBuf.readBits(1) == 1);

			// Skip padding
			inByteBuf.readBits(1);

			// Name & value values
			if (nameLen > 0)
			{
				// The bytes are decoded with the platform default charset.
				byte[] bytes = new byte[nameLen];
				inByteBuf.readBytes(bytes, nameLen);
				iName = new String(bytes);
			}
			else
			{
				// A zero length yields null, not an empty string. The same holds for the value.
				iName = null;
			}

			if (valueLen > 0)
			{
				byte[] bytes = new byte[valueLen];
				inByteBuf.readBytes(bytes, valueLen);
				iValue = new String(bytes);
			}
			else
			{
				iValue = null;
			}

			// Set the length in bytes of this packet
			iLen = calcLen(nameLen, valueLen);
		}
		catch (BiNuException e)
		{
			if (e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
			{
				throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "TextEntryFieldPacket.privateCtor");
			}
			else
			{
				throw e;
			}
		}
		catch (OutOfMemoryError e)
		{
			throw e;
		}
	}

	// Fixed 7 byte header plus the name and value bytes
	public static int calcLen(int inNameLen, int inValueLen)
	{
		// The fixed header is 4+3+1+1+1+16+8+16+4+1+1 = 56 bits, or 7 bytes. For example, a name
		// of 5 bytes and a value of 10 bytes give 22.
		return inNameLen + 7 + inValueLen;
	}

	/*--------------------------------------------------------------------
	 * Static Fuctions
	 */
	public static PUPTxtEntryFldPacket make (ByteBuf inByteBuf, int length)
		throws BiNuException
	{
		try
		{
			if (length < 7)
			{
				// Need at least the fixed size header
				return null;
			}

			// peek to see if we have all data or not
			int nameLen = inByteBuf.peekBits(8,
					4 + 3 + 1 + 1 + 1 + 16);
			// These peek offsets must match the constructor's read order. The value length starts
			// right after the 8-bit name length.
			int valueLen = inByteBuf.peekBits(16,
					4 + 3 + 1 + 1 + 1 + 16 + 8);
			int packetLen = calcLen(nameLen, valueLen);
			// Is the length we want available?
			if (length < packetLen)
			{
				// Returns null, not an error, when the buffer holds less than the whole packet.
				return null;
			}

			return new PUPTxtEntryFldPacket(inByteBuf);
		}
		catch (BiNuException e)
		{
			// Running out of data means a malformed packet,
			// otherwise rethrow the exception
			if (e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
			{
				throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "TextEntryFieldPacket.makeRaw");
			}
			else
			{
				throw e;
			}
		}
	}

	// assumes that length is already determined as sufficient
	public static PUPTxtEntryFldPacket makeNoPeek (ByteBuf inByteBuf)
		throws BiNuException
	{
		// Does no length check. Short data surfaces as a -48 exception from the constructor.
		return new PUPTxtEntryFldPacket(inByteBuf);
	}
}
