/*
 * Decodes a payload packet that carries image, text, audio or compressed data, arriving whole or
 * split into numbered parts, and exposes it to the cache through ICacheable. make peeks the header
 * bits to learn the payload length, partitioning and type, and checks that header plus data are
 * fully buffered. Only then does it run the private constructor, whose initialise call consumes
 * the header, the optional image details, the padding and the data bytes. calculateHeaderSize
 * gives the header size for both paths, so the peek offsets in make must stay in step with the
 * read order in initialise.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ICacheable;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * Represents the PUP Payload Packet: Image|Video|Audio
 */

public class PUPPayloadPacket extends PUPPacket implements ICacheable
{
	/**
	 * iPayloadLength comes from 12 bits, so it is at most 4095 bytes. iPartIndx is 7 bits and is
	 * read only for partitioned packets; iNumParts is also 7 bits and is read only on part 0.
	 */
	public int iPayloadType;
	public int iPayloadLength;
	public byte[] iPayloadData;
	public int iPartIndx;
	public int iNumParts;
	public boolean iIsPartitioned;
	
	// optional fields
	public int iWidth;
	public int iHeight;
	public boolean iUsesAlpha;
	public boolean iIsHighColor;
		
	/**
	 * Contructs an empty Payload PUP Packet.
	 */
	
	public PUPPayloadPacket() 
	{
		super();
	}
	
	/**
	 * Contructs an empty Payload PUP Packet with the given id.
	 */
	
	public PUPPayloadPacket(final int aId) 
		throws BiNuException
	{
		// Only the id is set; the other fields keep their defaults and no data array is created.
		iId = aId;
	}

	/**
	 * Contructs a Payload PUP Packet from the internal data of the ByteBuf instance.
	 */
	
	private PUPPayloadPacket(final ByteBuf aBuf) 
		throws BiNuException
	{
		initialise(aBuf);
	}
	
	/**
	 * Header size in bytes, depending on partitioning and payload type.
	 */
	
	private static int calculateHeaderSize(final boolean aIsPartitioned, final int aPayloadType, final int aPartIndx)
	{
		// Sizes are whole-byte sums of the header bits. For a whole packet, 4+12+16+1 bits plus a
		// 4-bit type gives 37. Adding 20 detail bits and 7 padding bits gives 64 (8 bytes); adding
		// only 3 padding bits gives 40 (5 bytes).
		int bRes = 0;
		
		if (!aIsPartitioned)
		{
			bRes = requiresPayloadDetails(aPayloadType) ? 8 : 5;
		}
		else 
		{
			// A first part adds a 7-bit index, a 7-bit part count and a 4-bit type, for 51 bits.
			// With 20 detail bits and 1 padding bit that is 72 (9 bytes); with 5 padding bits it
			// is 56 (7 bytes). Later parts carry only the 7-bit index, 40 bits (5 bytes).
			if (aPartIndx == 0)
			{
				bRes = requiresPayloadDetails(aPayloadType) ? 9 : 7;
			}
			else
			{
				bRes = 5;
			}
		}
		
		return bRes;
	}
	
	/**
	 * Used to read the Payload PUP Packet from the ByteBuf instance.
	 */
	
	private void initialise(final ByteBuf aBuf)
		throws BiNuException
	{
		try
		{
			iTypeCode = aBuf.readBits(TYPE_SIZE);
			// The data array is sized from this length before the rest of the header is read, and
			// it is filled by the final step.
			iPayloadLength = aBuf.readBits(12); // height and width are retrieved separately: for images, audios, etc.
			iPayloadData = new byte[iPayloadLength];
			iId = aBuf.readBits(LARGE_ID_SIZE);
			iIsPartitioned = aBuf.readBits(1) != 0;
			
			int bTotalHeaderSize = 0;
			
			if (!iIsPartitioned)
			{
				iPayloadType = aBuf.readBits(4);
				
				final int bCurrHdrSize = calculateHeaderSize(iIsPartitioned,iPayloadType,0);
				
				if (requiresPayloadDetails(iPayloadType))
				{
					readPayloadDetails(iPayloadType,aBuf);
					// Padding brings the header to a byte boundary: 37 + 20 + 7 = 64 bits.
					aBuf.readBits(7); // padding
				}
				else 
				{
					aBuf.readBits(3); // padding
				}
				
				bTotalHeaderSize = bCurrHdrSize;
			}
			else
			{
				iPartIndx = aBuf.readBits(7);
				
				if (iPartIndx == 0) /* first part of the partition */
				{
					iNumParts = aBuf.readBits(7);
					iPayloadType = aBuf.readBits(4);
					
					final int bCurrHdrSize = calculateHeaderSize(iIsPartitioned,iPayloadType,iPartIndx);
					
					if (requiresPayloadDetails(iPayloadType))
					{	
						readPayloadDetails(iPayloadType,aBuf);
						// 51 + 20 + 1 = 72 bits, the 9-byte first-part header.
						aBuf.readBits(1); // padding (alignment by length)
				
					}
					else
					{
						aBuf.readBits(5); // padding
					}
					
					bTotalHeaderSize = bCurrHdrSize;
				}
				else
				{
					// Later parts carry no payload type, so iPayloadType is not read. 0 is passed
					// because calculateHeaderSize ignores the type when the part index is
					// non-zero.
					bTotalHeaderSize = calculateHeaderSize(iIsPartitioned,0,iPartIndx);
				}
				
			} // if-else
			
			// Example: a whole PNG payload of 100 data bytes gives iLen = 8 + 100 = 108.
			iLen = bTotalHeaderSize + iPayloadLength;
			
			// The data follows the header directly; an underflow here is reported like any header
			// underflow.
			aBuf.readBytes(iPayloadData,iPayloadLength);
		
		} // try
		catch (final BiNuException e)
		{
			if (e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
			{
				throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED,"PayloadPacket.initialise");
			}
			else
			{
				throw e;
			}
		}
		
	}
	
	/**
	 * Checks if an incoming ByteBuf instance contains a Payload PUP Packet,
	 * and creates a Payload PUP Packet.
	 */
	
	public static PUPPayloadPacket make(final ByteBuf aBuf, final int aAvailBytes) 
		throws BiNuException
	{
		PUPPayloadPacket bPup = null;
		
		// Five bytes cover the first 40 bits. That is enough to peek the length at bit 4, the
		// partition flag at bit 32, and the 4-bit type or 7-bit part index at bit 33.
		if (aAvailBytes < 5)
		{
			return null;
		}
		
		try
		{
			final int bPayloadLength = aBuf.peekBits(12,4);
		
			final boolean bIsPartitioned = aBuf.peekBits(1,32) != 0;
			
			if (!bIsPartitioned)
			{
				final int bPayloadType = aBuf.peekBits(4,33);
				
				final int bHeaderSize = calculateHeaderSize(bIsPartitioned,bPayloadType,0);
				
				if (requiresPayloadDetails(bPayloadType))
				{
					// Example: a whole JPEG with length 200 needs at least 208 bytes; otherwise
					// make returns null and reads nothing.
					if (aAvailBytes < bHeaderSize)
					{
						return null;
					}
					
					if (aAvailBytes < (bPayloadLength + bHeaderSize))
					{
						return null;
					}
				}
				else
				{
					if (aAvailBytes < (bPayloadLength + bHeaderSize))
					{
						return null;
					}
				}
			
			}
			else
			{
				
				final int bPartIndx = aBuf.peekBits(7,33);
				
				if (bPartIndx == 0) /* first part of a partition */
				{
					
					// Seven bytes reach past bit 51, covering the part count at bits 40..46 and
					// the payload type at bit 47.
					if (aAvailBytes < 7)
					{
						return null;
					}
						
					final int bPayloadType = aBuf.peekBits(4,47);
						
					final int bHeaderSize = calculateHeaderSize(bIsPartitioned,bPayloadType,bPartIndx);
					
					if (requiresPayloadDetails(bPayloadType))
					{
						if (aAvailBytes < bHeaderSize)
						{
							return null;
						}
						
						if (aAvailBytes < (bPayloadLength + bHeaderSize))
						{
							return null;
						}
					}
					else
					{
						if (aAvailBytes < (bPayloadLength + bHeaderSize))
						{
							return null;
						}
					}
					
				}
				else // subsequent parts of the partition
				{
					
					final int bHeaderSize = calculateHeaderSize(bIsPartitioned,0,bPartIndx);
					
					if (aAvailBytes < (bPayloadLength + bHeaderSize))
					{
						return null;
					}
				}
			
			} // if-else
			
			// Reached only once the whole packet is known to be buffered, so the constructor's
			// reads stay within the available bytes.
			bPup = new PUPPayloadPacket(aBuf);
		
		} // try
		catch (final BiNuException e)
		{
			if (e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
			{
				throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED,"PayloadPacket.make");
			}
			else
			{
				throw e;
			}
		}
		
		return bPup;
	}


	/**
	 * Creates a Payload PUP Packet from the ByteBuf instance.
	 * Does not check if the ByteBuf has enough bytes to create the entire packet
	 */
	
	public static PUPPayloadPacket makeNoPeek(final ByteBuf aBuf) 
		throws BiNuException
	{
		// The caller must already know the whole packet is present; a short buffer surfaces as
		// ERROR_PUP_UNMARSHAL_FAILED from initialise.
		return new PUPPayloadPacket(aBuf);
	}
	
	/**
	 * True for the three image types, whose headers carry width, height and colour flags; isImage
	 * tests the same set.
	 */
	public static boolean requiresPayloadDetails(final int aPayloadType)
	{
		boolean bRes = false;
			
		switch (aPayloadType)
		{
			
			case ClientEnumerations.PAYLOAD_TYPE_IMAGE_BINU:
			case ClientEnumerations.PAYLOAD_TYPE_IMAGE_JPEG:
			case ClientEnumerations.PAYLOAD_TYPE_IMAGE_PNG:
				bRes = true;
			break;
			
			default:
			break;
			
		}

		return bRes;
		
	}
	
	private void readPayloadDetails(final int aPayloadType, final ByteBuf aBuf)
		throws BiNuException
	{
		try
		{
			switch (aPayloadType)
			{
				case ClientEnumerations.PAYLOAD_TYPE_IMAGE_BINU:
				case ClientEnumerations.PAYLOAD_TYPE_IMAGE_JPEG:
				case ClientEnumerations.PAYLOAD_TYPE_IMAGE_PNG:
					// 20 bits in all, in this order: 9 for width, 9 for height, a high-colour flag
					// and an alpha flag. Width and height therefore lie in 0..511.
					iWidth = aBuf.readBits(9);
					iHeight = aBuf.readBits(9);
					iIsHighColor = aBuf.readBits(1) != 0;
					iUsesAlpha = aBuf.readBits(1) != 0;
				break;
					
				default:
				break;
			}
		} // try
		catch (final BiNuException e)
		{
			if (e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
			{
				throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED,"GlyphAttributesPacket.initialise");
			}
			else
			{
				throw e;
			}
		}
		
	}
	
	public void load(final byte[] aTable)
		throws BiNuException
	{
	}

	public byte[] getBytes()
		throws BiNuException
	{
		return null;
	}

	/**
	 * {@see net.belralia.client.caching.ICacheable}
	 */
	 
	public int getId()
	{
		return iId;
	}
	
	/**
	 * Adds a fixed 40 to the data length, so iPayloadData must already be set, as it is after
	 * decoding.
	 */
	public long totalSizeInBytes()
	{
		return 40 + iPayloadData.length;
	}

	public int getCacheGroupType()
	{
		return 0;
	}

    public boolean isCompressedText() {
        return (iPayloadType == ClientEnumerations.PAYLOAD_TYPE_TEXT_COMPRESSED);
    }

    public boolean isCompressedPackets() {
        return (iPayloadType == ClientEnumerations.PAYLOAD_TYPE_COMPRESSED_PACKETS);
    }

    /**
     * Covers both plain and compressed text, so a compressed-text payload answers true to both
     * isText and isCompressedText.
     */
    public boolean isText() {
        boolean bRes = false;

        switch (iPayloadType)

        {
            case ClientEnumerations.PAYLOAD_TYPE_TEXT_PLAIN:
            case ClientEnumerations.PAYLOAD_TYPE_TEXT_COMPRESSED:
                bRes = true;
                break;

            default:
                break;

        }

        return bRes;
    }

    public boolean isImage() {
        boolean bRes = false;

        switch (iPayloadType)

        {
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_BINU:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_JPEG:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_PNG:
                bRes = true;
                break;

            default:
                break;

        }

        return bRes;
    }

    public boolean isAudio() {
        boolean bRes = false;

        switch (iPayloadType)

        {
            case ClientEnumerations.PAYLOAD_TYPE_AUDIO_MIDI:
            case ClientEnumerations.PAYLOAD_TYPE_AUDIO_WAV:
            case ClientEnumerations.PAYLOAD_TYPE_AUDIO_MP3:
            case ClientEnumerations.PAYLOAD_TYPE_AUDIO_TONE_SEQ:
                bRes = true;
                break;

            default:
                break;

        }

        return bRes;
    }

}
