/*
 * Holds a page packet as its still-encoded bytes so it can be kept, decoded later and reused
 * through an object pool. make peeks the type and sub type, and for glyphs and some artifact kinds
 * works out the full length from a few header fields. Once that many bytes are present, it copies
 * exactly that many out of the buffer. Rectangles, glyph sequence attributes, component starts,
 * geometry and navigation maps are built by their own makeRaw methods instead. inflate later
 * replays the stored bytes through a pooled ByteBuf into the matching decoded packet, and reset
 * clears the fields for pooled reuse.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.DisplaySegment;
import net.belralia.client.ExternalAppSegment;
import net.belralia.client.MenuSegment;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.NavigationMap;
import net.belralia.client.ReplaceableSegment;
import net.belralia.client.ScrollArea;
import net.belralia.client.ScrollBar;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;
import net.belralia.shared.IPoolable;

public class PUPRawPacket extends PUPPacket implements IPoolable
{
	/**
	 * The packet's bytes starting from its first byte, type code included, as copied by make.
	 */
	private byte[] rawBytes;

	public boolean persisted;
	
	/**
	 * Creates a raw PUP packet from the ByteBuf instance, if enough bytes are available.
	 */
	
	public static PUPRawPacket make(final ByteBuf aBuf, final int aAvailBytes)
		throws BiNuException
	{
		byte[] bPacketBuf = null;
		PUPRawPacket bPup = null;
		
		int bPacketLen = 0;
		int bPacketId = -1;
		int bSubType = 0;
		
		boolean bCanMakePacket = false;

		try
		{		
			// Peeked, like every field below, so the buffer is not read until the length check
			// passes.
			final int bPktType = aBuf.peekBits(TYPE_SIZE,TYPE_OFFSET);
			
			switch (bPktType)
			{
			
				case GLYPH : 
					if (aAvailBytes >= PUPGlyphPacket.MIN_LEN_BYTES)
					{
						// Only glyphs get an id here: 16 bits at bit 4. Every other raw packet
						// built by the copy step keeps -1.
						bPacketId = aBuf.peekBits(LARGE_ID_SIZE,4);
						final int bInnerHeight = aBuf.peekBits(6,32);
						// calcLen takes the 6-bit field at bit 26 and the 6-bit field at bit 32.
						// The glyph is copied only if all calcLen bytes are buffered.
						bPacketLen = PUPGlyphPacket.calcLen(aBuf.peekBits(6,26),
															bInnerHeight);
						if (aAvailBytes >= bPacketLen)
						{
							bCanMakePacket = true;
						}
					}
				break;
			
				case ARTIFACT :
					
					bSubType = aBuf.peekBits(SUB_TYPE_SIZE,SUB_TYPE_OFFSET);
					
					switch (bSubType)
					{
						case ARTIFACT_RECTANGLE :
							// These delegates return their own result directly and skip the copy
							// step below.
							return PUPRectPacket.makeRaw(bPktType,bSubType,aBuf,aAvailBytes);
							
						case ARTIFACT_IMAGE_SEQ :
							if (aAvailBytes >= PUPImgSeqPacket.MIN_PKT_LENGTH_BYTES)
							{
								final int bNumInlineGlyphs = aBuf.peekBits(7,36);
								bPacketLen = PUPImgSeqPacket.calcLen((byte)aBuf.peekBits(7,29),
																	 (byte)bNumInlineGlyphs);
								if (aAvailBytes >= bPacketLen)
								{
									bCanMakePacket = true;
								}
							}//if
							
						break;
						
						case ARTIFACT_GLYPH_SEQ :
							// More than three bytes covers the fields peeked at bits 7, 13 and 19,
							// which end at bit 23.
							if (aAvailBytes > 3)
							{
								bPacketLen = 
									PUPGlyphSeqPacket.calcLen(aBuf.peekBits(6,7),
															  aBuf.peekBits(6,13),
															  (byte)aBuf.peekBits(5,19));
								
								if (aAvailBytes >= bPacketLen)
								{
									bCanMakePacket = true;
								}

							}//if
						break;
						
						case ARTIFACT_GLYPH_SEQ_ATTRS :
							return PUPGlyphSeqAttrsPacket.makeRaw(bPktType,bSubType,aBuf,aAvailBytes);
							
						case ARTIFACT_TEXT_ENTRY_FIELD :
							// Seven bytes reach bit 50, covering the 16-bit field at bit 34.
							if (aAvailBytes >= 7)
							{
								bPacketLen = 
									PUPTxtEntryFldPacket.calcLen(aBuf.peekBits(8,26),
																 aBuf.peekBits(16,34));
								if (aAvailBytes >= bPacketLen)
								{
									bCanMakePacket = true;
								}
							}
						break;
						
						case ARTIFACT_RAW_TEXT_SEQ :
							// The 7-bit id count sits at bit 63, in the 9-byte header; a packet
							// with no ids is the header alone.
							if (aAvailBytes >= 9)
							{
								bPacketLen = PUPRawTextPacket.calcLen(aBuf.peekBits(7,63));
								if (aAvailBytes >= bPacketLen)
								{
									bCanMakePacket = true;
								}
							}
						break;
					
						default :
						break;
					}
					
				break;
						
				case COMPONENT_END :	
				// This type has no raw form here, so bCanMakePacket stays false and null is
				// returned.
				break;

				case COMPONENT_START : /* 0x08 (8) */
					
					bSubType = aBuf.peekBits(SUB_TYPE_SIZE,SUB_TYPE_OFFSET);

					switch (bSubType)
					{
						case ClientEnumerations.COMPONENT_IMPRESSION : return PUPImpressionPacket.makeRaw(bPktType,bSubType,aBuf,aAvailBytes);
						case ClientEnumerations.COMPONENT_DISPLAY_SEG : return DisplaySegment.makeRaw(bPktType,bSubType,aBuf,aAvailBytes);
						case ClientEnumerations.COMPONENT_MENU_SEG : return MenuSegment.makeRaw(bPktType,bSubType,aBuf,aAvailBytes);
						case ClientEnumerations.COMPONENT_NATIVE_SCREEN_SEG : return NativeScreenSegment.makeRaw(bPktType,bSubType,aBuf,aAvailBytes);
						case ClientEnumerations.COMPONENT_SCROLL_AREA : return ScrollArea.makeRaw(bPktType,bSubType,aBuf,aAvailBytes);
						case ClientEnumerations.COMPONENT_SCROLL_BAR : return ScrollBar.makeRaw(bPktType,bSubType,aBuf,aAvailBytes);
						case ClientEnumerations.COMPONENT_EXTERNAL : return ExternalAppSegment.makeRaw(bPktType,bSubType,aBuf,aAvailBytes);
						case ClientEnumerations.COMPONENT_REPLACEMENT : return ReplaceableSegment.makeRaw(bPktType,bSubType,aBuf,aAvailBytes);
						default : break;
					}

				break;

				case GEOMETRY : /* 0x06 */
					// bSubType is still 0 here, since no sub type is peeked for geometry or
					// navigation maps.
					return PUPGeometryPacket.makeRaw(bPktType,bSubType,aBuf,aAvailBytes);

				case NAV_MAP :	/* 0x07 (7) */
					return NavigationMap.makeRaw(bPktType,bSubType,aBuf,aAvailBytes);
				
			} // switch
			
			// The result is null when the type or sub type has no case or the bytes are short, and
			// nothing is read from aBuf. Example: a raw text packet with 3 ids needs 9 + 3*2 = 15
			// bytes.
			if (bCanMakePacket)
			{
				bPacketBuf = new byte[bPacketLen];
				
				if (bPacketLen != 0)
				{
					// This read consumes the packet from aBuf; a zero length skips it and keeps an
					// empty array.
					aBuf.readBytes(bPacketBuf,bPacketLen);
				}
				
				bPup = new PUPRawPacket();
				bPup.initialise(bPacketId,bPktType,bSubType,bPacketBuf);
			}
		
		} // try
		catch (final BiNuException e)
		{
			if (e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
			{
				throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED,"PUPRawPacket.make");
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
		
		return bPup;
	}

	public byte[] getBytes()
	{
		return rawBytes;
	}

	/**
	 * encapsulate the raw packet data
	 */
	
	public void initialise(final int aId, final int aTypeCode, final int aSubType, final byte[] aRawData)
	{
		// Stores the given array itself, not a copy.
		iId = aId;
		iTypeCode = aTypeCode;
		iSubType = aSubType;
		rawBytes = aRawData;
	}

	/**
	 * encapsulate the raw packet data without an id.
	 */
	
	public void initialise(final int aTypeCode, final int aSubType, final byte[] aRawData)
	{
		initialise(-1,aTypeCode,aSubType,aRawData);
	}

	/**
	 * inflates the raw data into a PUPPacket
	 */

	public PUPPacket inflate()
		throws BiNuException
	{
		// Decodes rawBytes with the same readers used for live data, since the stored bytes start
		// at the type code. Rectangles and image sequences are decoded into the objects held in
		// MainPool.rectPacket and MainPool.imageSeqPacket, and that shared object is the result.
		// Glyphs and glyph sequences come from MainPool getters, while text entry fields, raw text
		// and impressions are newly made. Every other type and sub type pair gives null, glyph
		// sequence attributes included.
		PUPPacket bPup = null;
		
		final ByteBuf bIn = MainPool.getByteBuffer();
		try
		{	
			bIn.initialise(rawBytes);

			switch (iTypeCode)
			{
				case GLYPH : 
					final PUPGlyphPacket bTxtImgPkt = MainPool.getTxtImgPacket();
					bTxtImgPkt.initialise(bIn);
					bPup = bTxtImgPkt;
				break;
				
				case ARTIFACT :
					
						switch (iSubType)
						{
							case ARTIFACT_RECTANGLE :
								MainPool.rectPacket.initialise(bIn);
								bPup = MainPool.rectPacket;
							break;

							case ARTIFACT_IMAGE_SEQ :
								MainPool.imageSeqPacket.initialise(bIn);
								bPup = MainPool.imageSeqPacket;
							break;
							
							case ARTIFACT_GLYPH_SEQ :
								final PUPGlyphSeqPacket bTxtSeqPacket = MainPool.getTxtSeqPacket();
								bTxtSeqPacket.initialise(bIn);
								bPup = bTxtSeqPacket;
							break;
							
							case ARTIFACT_GLYPH_SEQ_ATTRS :
								break;
								
							case ARTIFACT_TEXT_ENTRY_FIELD :
								bPup = PUPTxtEntryFldPacket.makeNoPeek(bIn); 
							break;
							
							case ARTIFACT_RAW_TEXT_SEQ :
								bPup = PUPRawTextPacket.makeNoPeek(bIn);
							break;
							
							default : break;
						}
				break;
				
				case COMPONENT_START :
					switch (iSubType)
					{
						case ClientEnumerations.COMPONENT_IMPRESSION:
								bPup = new PUPImpressionPacket(bIn);
						break;
						
						default : break;
					}
				break;
				
				default : break;
			}

		} // try 
		catch (final BiNuException e)
		{
		    throw e;
		}
		catch (final OutOfMemoryError e)
		{
			throw e;
		}
		finally
		{
			// Runs on success and on any exception, so the borrowed buffer is always handed back
			// to MainPool.
			MainPool.returnByteBuffer(bIn);
		}

		return bPup;
	}

	/**
	 * Returns iId, iTypeCode and iSubType to the constructor's -1 values and drops the byte array;
	 * iLen and persisted keep their values.
	 */
	public void reset()
	{
		this.iId = -1;
		this.iTypeCode = -1;
		this.iSubType = -1;
		this.rawBytes = null;
	}

}
