/*
 * Decodes the next packet from a ByteBuf and holds the bit widths, offsets and type codes that the
 * packet classes share. make peeks the 4-bit type code at bit 0 and first tries the component-end
 * unmarshaller. It then turns page artifacts and glyphs into raw packets through
 * PUPRawPacket.make, and falls back to the per-type builders only when that yields nothing. A null
 * result means no packet was built from the bytes on hand, and a buffer underflow from any builder
 * is reported as an unmarshal failure.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.comms.PUPUnMarshaller;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

/**
 * PUPPacket is used to define the generic form of a PUP packet.
 * All PUP packets are modelled here with the appropriate subclasses defined by Type and SubType
 */
public abstract class PUPPacket
{
	/**
	 * Header fields shared by every packet. A value of -1 in the first three marks a field not yet
	 * read, and iLen is the packet's length in bytes once decoded.
	 */
	public int iId;
	public int iTypeCode;
	public int iSubType;
	public int iLen;
	
	public PUPPacket()
	{
		iId = -1;
		iTypeCode = -1;
		iSubType = -1;
		iLen = 0;
	}

    /**
     * Type codes are read as TYPE_SIZE (4) bits, so each lies in 0..15.
     */
    public static final int PAYLOAD = 0x00;
    public static final int GLYPH = 0x01;
    public static final int DICTIONARY = 0x02;
    public static final int ARTIFACT = 0x03;
    public static final int BACKSTACK = 0x04;
    public static final int CONTROL = 0x05;
    public static final int GEOMETRY = 0x06;
    public static final int NAV_MAP = 0x07;
    public static final int COMPONENT_START = 0x08;
    public static final int COMPONENT_END = 0x0F;
	public static final int LOGIN_REPLY = 0x09;
	public static final int RESET_COMMAND = 0x0A;
    public static final int IMPRESSION_PUSH = 0x0B;
    public static final int PARAMETER_CMD = 0x0C;
    public static final int STATISTIC_QUERY = 0x0E;
    public static final int TYPE_SIZE = 4;

    /**
     * Glyph Artifact SubTypes
     */

    public static final int ARTIFACT_GLYPH_SEQ = 0x02;
    public static final int ARTIFACT_GLYPH_SEQ_ATTRS = 0x03;

    /**
     * Artifact SubTypes
     */

    public static final int ARTIFACT_IMAGE_SEQ = 0x00;
    public static final int ARTIFACT_RECTANGLE = 0x01;
    public static final int ARTIFACT_TEXT_ENTRY_FIELD = 0x04;
    public static final int ARTIFACT_RAW_TEXT_SEQ = 0x05;
	
	/**
	 * Component segment Sub Type size
	 */

	public static final int COMPONENT_SEGMENT_SUB_TYPE_SIZE = 2;

    /**
     * Control SubTypes
     */
    public static final int CTRL_PING_REPLY = 0;
    public static final int CTRL_SEND_LOCATION = 1;
    public static final int CTRL_SEND_STATUS = 2;
	public static final int CTRL_SERVER_BANDWIDTH_PING = 3;

	/**
	 * Sizes
	 */
	
	public static final int ID_SIZE = 12;
	public static final int LARGE_ID_SIZE = 16;
	public static final int OLD_COORD_SIZE = -11;
	public static final int COORDINATE_SIZE = -13;
	public static final int DIMENSION_SIZE = 12;
	public static final int COLOUR_SIZE = 3;
	public static final int ALPHA_CHANNEL_SIZE = 2;
	
	/**
	 * Offsets
	 */
	
	public static final int TYPE_OFFSET = 0;
	/**
	 * The 3-bit sub type follows the 4-bit type code, so it starts at bit 4.
	 */
	public static final int SUB_TYPE_OFFSET = TYPE_OFFSET + TYPE_SIZE;
	
	/**
	 * Sub types
	 */
	
	public static final int SUB_TYPE_SIZE = 3;

	public static final int COMPONENT_SEGMENT_COORD_TYPE_SIZE = 1;
	public static final int COMPONENT_SEGMENT_SIZE_BITS = 41;
	public static final int NET_TYPE_SIZE = 7;
	
	/**
	 * Checks for the artifacts that can be rendered by a BiNu VM.
	 **/

	private static boolean isPageArtifact(final int aTypeCode)
	{
		// GLYPH is left out here; make adds it separately, so glyphs also take the raw path.
		switch (aTypeCode)
		{
			case COMPONENT_START:
			case COMPONENT_END:
			case ARTIFACT:
			case GEOMETRY:
			case NAV_MAP:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Creates a PUPPacket from the specified buffer.
	 */
	
	public static PUPPacket make(final ByteBuf aBuf)
		throws BiNuException
	{
		PUPPacket bPup = null;
		
		// Counted once and passed on, so every builder judges completeness against the same byte
		// count.
		final int bAvail = aBuf.bytes();
		
		if (bAvail == 0)
		{
			return null;
		}
		
		try
		{
			// Peeked, not read, so each builder below still finds the type code at bit 0 and reads
			// the packet from its start.
			final int bTypeCode = aBuf.peekBits(TYPE_SIZE,TYPE_OFFSET);
			
			/**
			 * Try to make all artifacts into raw packets: only page glyphs and page artifacts
			 */
			
			if (bTypeCode == COMPONENT_END)
			{
				// If this yields null, COMPONENT_END still counts as a page artifact, so the raw
				// path below also gets a try.
				bPup = PUPUnMarshaller.unmarshalComponentEnd(aBuf);
			}
			
			if (bPup == null && (isPageArtifact(bTypeCode) || bTypeCode == GLYPH))
			{
				// The raw packet keeps the packet's bytes undecoded for PUPRawPacket.inflate. Null
				// here means the bytes are short or the raw path has no case for this type or sub
				// type.
				final PUPRawPacket bPupRaw = PUPRawPacket.make(aBuf,bAvail);
				if (bPupRaw != null)
				{
					bPup = bPupRaw;
					// iLen is set to the number of bytes the raw packet stores.
					bPup.iLen = bPupRaw.getBytes().length;
				}
			}
			
			if (bPup == null)
			{
				// Reached for non-page types, and for page types the raw path could not build.
				// Those page codes have no case here, so they fall to default and give null.
				switch (bTypeCode)
				{
				
					case PAYLOAD:
						bPup = PUPPayloadPacket.make(aBuf,bAvail);
					break;

					case DICTIONARY:
						bPup = PUPDictPacket.make(aBuf,bAvail);
					break;

					case BACKSTACK:
						bPup = BackstackPacket.make(aBuf,bAvail);
					break;
					case CONTROL:
						bPup = PUPUnMarshaller.unmarshalControlInstruction(aBuf);
					break;
						
					case LOGIN_REPLY:
						bPup = PUPUnMarshaller.unmarshalLoginReply(aBuf);
					break;
					
					case RESET_COMMAND:
						bPup = PUPUnMarshaller.unmarshalResetCommand(aBuf);
					break;
					
					case IMPRESSION_PUSH:
						bPup = PUPUnMarshaller.unmarshalImpressionPush(aBuf);
					break;
					
					case PARAMETER_CMD:
						bPup = PUPUnMarshaller.unmarshalParameterCommand(aBuf);
					break;
					
					case STATISTIC_QUERY:
						bPup = PUPUnMarshaller.unmarshalStatsQuery(aBuf);
					break;
					
					default: 
					break;				
				} // switch
			
			}
			
			if (bPup != null)
			{
				// Called only after a packet was built.
				aBuf.skipPadBits();
			}
			
		} // try
		catch (final BiNuException e)
		{
			// An underflow from any builder becomes ERROR_PUP_UNMARSHAL_FAILED tagged with this
			// method; every other code is rethrown unchanged.
			if (e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
			{
				throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED,"PUPPacket.make");
			}
			else
			{
				throw e;
			}
		}
		
		return bPup;
	}
	
	/**
	 * The base form has no serialised bytes; PUPRawPacket overrides this to return its stored
	 * array.
	 */
	public byte[] getBytes()
		throws BiNuException
	{
		return null;
	}
		
} // PUPPacket
