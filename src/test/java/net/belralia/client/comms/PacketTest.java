/*
 * Writes packets bit by bit with ByteBufferWriter through the W builder, then decodes them with
 * PUPPacket.make, PUPRawPacket.inflate, the segment constructors and ByteBuf, checking each field
 * and the byte length. The make helper checks that a stream one byte short gives null without
 * consuming anything, and that the full stream is consumed exactly. raw checks the header of a raw
 * packet. assertTruncated rebuilds a raw packet one byte short and expects
 * ERROR_PUP_UNMARSHAL_FAILED. assertCode runs any decode lambda and expects a given error code.
 */
package net.belralia.client.comms;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

import net.belralia.client.*;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.*;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ByteBufferWriter;
import net.belralia.shared.ErrorCodes;

/**
 * Packets written with the project's ByteBufferWriter come back through PUPPacket.make, raw packet
 * inflation and the segment constructors with the fields that were written.
 */
public class PacketTest
{
	/** Bit fields through ByteBufferWriter; fields over 24 bits are written in two parts. */
	private static final class W
	{
		private final ByteBufferWriter w = ByteBufferWriter.getInstance();

		W b(int aValue, int aBits)
		{
			// writeBits is never given more than 24 bits. A wider field is split into its upper
			// aBits-16 bits, written first, and then its low 16. For b(-1, 32) this writes 0xFFFF
			// in 16 bits twice.
			if (aBits > 24)
			{
				b(aValue >>> 16, aBits - 16);
				aBits = 16;
			}
			// The mask, computed in long, keeps the low aBits bits, so a negative value goes in as
			// two's complement of that width: b(-5, 13) writes 8187.
			w.writeBits(aValue & (int)((1L << aBits) - 1), aBits);
			return this;
		}

		W s(String aText)
		{
			byte[] bytes = utf8(aText);
			w.writeBytes(bytes, bytes.length);
			return this;
		}

		W l(long aValue)
		{
			w.writeLong(aValue);
			return this;
		}

		/** One 41-bit segment list entry. */
		W seg(int aSub, int aId, int aCoord, int aX, int aY)
		{
			// The field widths are 2+12+1+13+13, giving 41 bits, so two entries do not end on a
			// byte boundary.
			return b(aSub, 2).b(aId, 12).b(aCoord, 1).b(aX, 13).b(aY, 13);
		}

		byte[] get()
		{
			return w.getBytes();
		}
	}

	private interface Decode
	{
		void run(PUPRawPacket aRaw) throws BiNuException;
	}

	private static W w()
	{
		return new W();
	}

	private static byte[] utf8(String aText)
	{
		return aText.getBytes(StandardCharsets.UTF_8);
	}

	private static ByteBuf buf(byte[] aBytes)
	{
		ByteBuf bBuf = new ByteBuf();
		bBuf.initialise(aBytes);
		return bBuf;
	}

	/**
	 * Decodes aBytes with PUPPacket.make, which must consume all of them; one byte fewer must give
	 * null and consume nothing.
	 */
	private static PUPPacket make(byte[] aBytes) throws BiNuException
	{
		// The copy is one byte short: make must see that the packet is incomplete and return null.
		ByteBuf bShort = buf(Arrays.copyOf(aBytes, aBytes.length - 1));
		assertNull(PUPPacket.make(bShort));
		// bytes() is unchanged, which shows that the failed attempt consumed nothing.
		assertEquals(aBytes.length - 1, bShort.bytes());

		ByteBuf bFull = buf(aBytes);
		PUPPacket bPkt = PUPPacket.make(bFull);
		assertNotNull(bPkt);
		assertEquals(0, bFull.bytes());
		return bPkt;
	}

	private static PUPCommsPacket comms(byte[] aBytes, int aType, int aLen) throws BiNuException
	{
		PUPCommsPacket bPkt = (PUPCommsPacket)make(aBytes);
		assertEquals(aType, bPkt.iType);
		// For these packets iType and iTypeCode both hold the 4-bit header type.
		assertEquals(aType, bPkt.iTypeCode);
		assertEquals(aLen, bPkt.iLen);
		return bPkt;
	}

	/** make gives a raw packet holding exactly aBytes with the given header. */
	private static PUPRawPacket raw(byte[] aBytes, int aType, int aSub, int aId) throws BiNuException
	{
		PUPRawPacket bRaw = (PUPRawPacket)make(aBytes);
		assertEquals(aType, bRaw.iTypeCode);
		assertEquals(aSub, bRaw.iSubType);
		assertEquals(aId, bRaw.iId);
		assertEquals(aBytes.length, bRaw.iLen);
		assertArrayEquals(aBytes, bRaw.getBytes());
		return bRaw;
	}

	/** Decoding the raw packet without its last byte fails with -48. */
	private static void assertTruncated(PUPRawPacket aRaw, Decode aDecode)
	{
		PUPRawPacket bCut = new PUPRawPacket();
		// Same id, type and sub type as the original; only the last byte is dropped.
		bCut.initialise(aRaw.iId, aRaw.iTypeCode, aRaw.iSubType, Arrays.copyOf(aRaw.getBytes(), aRaw.getBytes().length - 1));
		try
		{
			aDecode.run(bCut);
			fail("truncated packet decoded");
		}
		catch (BiNuException e)
		{
			assertEquals(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, e.getCode());
		}
	}

	private static void assertCode(int aCode, Decode aDecode)
	{
		try
		{
			// Every lambda passed here ignores its argument, so null is passed.
			aDecode.run(null);
			fail("no exception");
		}
		catch (BiNuException e)
		{
			assertEquals(aCode, e.getCode());
		}
	}

	@Test
	public void byteBufReadsSignedAndUnalignedFieldsAndStopsAtTheEnd() throws BiNuException
	{
		// 156 bits are written, filling 20 bytes. bytes() counts only whole bytes that have not
		// been touched, so it drops to 18 once the first 13-bit read reaches into two bytes.
		ByteBuf b = buf(w().b(0x1FFF, 13).b(0x1000, 13).b(0x0FFF, 13).b(5, 3).b(-1, 32).b(0xA5, 8).b(0x3C, 8).b(1, 2).l(-2L).get());
		// A negative width reads a signed field, so 0x1FFF in 13 bits is -1 and 0x1000 is -4096.
		// peekBits reads at bit offset 26, the third field, without moving the position, because
		// the next read still gets the first field.
		assertEquals(4095, b.peekBits(-13, 26));
		assertEquals(-1, b.readBits(-13));
		assertEquals(18, b.bytes());
		assertEquals(-4096, b.readBits(-13));
		assertEquals(4095, b.readBits(-13));
		// 5 in three bits is 101, and read signed that is -3.
		assertEquals(-3, b.readBits(-3));
		assertEquals(-1, b.readBits(32));
		byte[] two = new byte[2];
		b.readBytes(two, 2);
		assertArrayEquals(new byte[] {(byte)0xA5, 0x3C}, two);
		assertEquals(1, b.readBits(2));
		assertEquals(-2L, b.readLong());
		assertEquals(0, b.bytes());
		assertCode(ErrorCodes.ERROR_BUFFER_UNDERFLOW, r -> b.readBits(1));

		ByteBuf c = buf(new byte[] {(byte)0xFF, 0x01});
		// c holds 16 bits, but a 9-bit peek at offset 8 would need 17.
		assertCode(ErrorCodes.ERROR_BUFFER_UNDERFLOW, r -> c.peekBits(8, 9));
		assertCode(ErrorCodes.ERROR_BUFFER_UNDERFLOW, r -> c.readBytes(new byte[3], 3));
		// Both failed calls leave the two bytes unread.
		assertEquals(2, c.bytes());
		assertEquals(-1, c.readBitsAsByte(8));
	}

	@Test
	public void payloadPacketsKeepHeaderDetailsAndData() throws BiNuException
	{
		// The header is 64 bits, so 8 bytes, plus 5 data bytes gives iLen 13. In each case below,
		// the 12-bit field after the type is the data's byte count, and the 16-bit field after it
		// is the id.
		PUPPayloadPacket img = (PUPPayloadPacket)make(w().b(0, 4).b(5, 12).b(300, 16).b(0, 1).b(1, 4)
				.b(320, 9).b(200, 9).b(1, 1).b(0, 1).b(0, 7).s("abcde").get());
		assertEquals(300, img.iId);
		assertEquals(1, img.iPayloadType);
		assertEquals(320, img.iWidth);
		assertEquals(200, img.iHeight);
		assertTrue(img.iIsHighColor);
		assertFalse(img.iUsesAlpha);
		assertEquals("abcde", new String(img.iPayloadData, StandardCharsets.UTF_8));
		assertEquals(13, img.iLen);

		// The header is 40 bits, or 5 bytes, plus 3 text bytes gives 8.
		PUPPayloadPacket txt = (PUPPayloadPacket)make(w().b(0, 4).b(3, 12).b(7, 16).b(0, 1).b(3, 4).b(0, 3).s("abc").get());
		assertTrue(txt.isText());
		assertEquals(8, txt.iLen);

		// With the partition bit set, a 7-bit part index and a 7-bit part count come next. The
		// header is 56 bits, or 7 bytes, so the total is 9.
		PUPPayloadPacket first = (PUPPayloadPacket)make(w().b(0, 4).b(2, 12).b(9, 16).b(1, 1).b(0, 7).b(3, 7).b(4, 4).b(0, 5).s("xy").get());
		assertTrue(first.iIsPartitioned);
		assertEquals(3, first.iNumParts);
		assertTrue(first.isCompressedText());
		assertEquals(9, first.iLen);

		// A first image part adds width, height and flags, making a 9-byte header plus one data
		// byte.
		PUPPayloadPacket firstImg = (PUPPayloadPacket)make(w().b(0, 4).b(1, 12).b(9, 16).b(1, 1).b(0, 7).b(2, 7).b(0, 4)
				.b(10, 9).b(20, 9).b(0, 1).b(1, 1).b(0, 1).s("q").get());
		assertEquals(20, firstImg.iHeight);
		assertTrue(firstImg.iUsesAlpha);
		assertEquals(10, firstImg.iLen);

		// A part other than index 0 stops after its index: 5 header bytes and 2 data bytes.
		PUPPayloadPacket later = (PUPPayloadPacket)make(w().b(0, 4).b(2, 12).b(9, 16).b(1, 1).b(2, 7).s("zz").get());
		assertEquals(2, later.iPartIndx);
		assertEquals(7, later.iLen);
	}

	@Test
	public void dictionaryAndBackStackPackets() throws BiNuException
	{
		// Three 16-bit ids follow the 8-bit count 3, and 65535 comes back unsigned. That is 80
		// bits, or 10 bytes.
		PUPDictPacket d = (PUPDictPacket)make(w().b(2, 4).b(77, 12).b(5, 8).b(3, 8).b(1000, 16).b(2, 16).b(65535, 16).get());
		assertEquals(77, d.iId);
		assertTrue(d.isAddendum());
		assertArrayEquals(new int[] {1000, 2, 65535}, d.iImgIds);
		assertEquals(10, d.iLen);

		// The 4-bit count 3 is followed by three 12-bit ids, 56 bits in all. The stack pops the
		// last id first and gives -1 once it is empty.
		BackstackPacket s = (BackstackPacket)make(w().b(4, 4).b(3, 4).b(42, 12).b(10, 12).b(11, 12).b(12, 12).get());
		assertEquals(42, s.iImpressionId);
		assertEquals(7, s.iLen);
		assertEquals(12, s.iBackStack.pop());
		assertEquals(11, s.iBackStack.pop());
		assertEquals(10, s.iBackStack.pop());
		assertEquals(-1, s.iBackStack.pop());
	}

	@Test
	public void controlPacketsDecodeBySubTypeAndFollowEachOnByteBoundaries() throws BiNuException
	{
		// 4+3+9 bits: the 9-bit value fills out two bytes.
		PUPCommsPacket ping = comms(w().b(5, 4).b(0, 3).b(300, 9).get(), 5, 2);
		assertEquals(PUPPacket.CTRL_PING_REPLY, ping.iSubType);
		assertEquals(300, ping.iInt0);
		// Sub types 1 and 2 carry no value, and a padding bit completes the byte.
		assertEquals(PUPPacket.CTRL_SEND_LOCATION, comms(w().b(5, 4).b(1, 3).b(0, 1).get(), 5, 1).iSubType);
		assertEquals(PUPPacket.CTRL_SEND_STATUS, comms(w().b(5, 4).b(2, 3).b(0, 1).get(), 5, 1).iSubType);
		PUPCommsPacket bw = comms(w().b(5, 4).b(3, 3).b(0, 1).b(123456789, 32).get(), 5, 5);
		assertEquals(PUPPacket.CTRL_SERVER_BANDWIDTH_PING, bw.iSubType);
		assertEquals(123456789, bw.iInt0);
		// Sub type 5 is not accepted as a control packet.
		assertCode(ErrorCodes.ERROR_INVALID_CONTROL_PACKET, r -> PUPPacket.make(buf(w().b(5, 4).b(5, 3).b(0, 1).get())));

		// statistics query (11 bits), reset command, ping reply in one stream
		ByteBuf stream = buf(w().b(14, 4).b(3, 7).b(0, 5).b(10, 4).b(0, 1).b(5, 3).b(5, 4).b(0, 3).b(7, 9).get());
		PUPCommsPacket stats = (PUPCommsPacket)PUPPacket.make(stream);
		assertEquals(PUPPacket.STATISTIC_QUERY, stats.iType);
		assertEquals(3, stats.iInt0);
		assertEquals(2, stats.iLen);
		PUPCommsPacket reset = (PUPCommsPacket)PUPPacket.make(stream);
		assertEquals(PUPPacket.RESET_COMMAND, reset.iType);
		assertTrue(reset.iBool0);
		assertEquals(5, reset.iInt0);
		assertEquals(7, ((PUPCommsPacket)PUPPacket.make(stream)).iInt0);
		// The stream is used up, so make returns null instead of failing.
		assertNull(PUPPacket.make(stream));

		assertFalse(comms(w().b(10, 4).b(1, 1).b(0, 3).get(), 10, 1).iBool0);
	}

	@Test
	public void loginReplyCarriesDeviceIdStartPageAndMessage() throws BiNuException
	{
		byte[] msg = utf8("h\u00e9llo");
		PUPCommsPacket p = comms(w().b(9, 4).b(3, 4).b(2, 4).b(0, 4).l(0x0123456789ABCDEFL).b(17, 16).b(0x80, 8)
				.b(0xFFFF, 16).b(msg.length, 8).s("h\u00e9llo").get(), 9, 16);
		assertEquals(3, p.iInt0);
		assertEquals(2, p.iInt1);
		assertEquals(0x0123456789ABCDEFL, p.iLong0);
		assertEquals(17, p.iInt5);
		// 0x80 read as a byte is -128, and 0xFFFF read as a short is -1.
		assertEquals((byte)0x80, p.iByte0);
		assertEquals(-1, p.iShort0);
		assertEquals("h\u00e9llo", p.iStrings[0]);

		PUPCommsPacket ok = comms(w().b(9, 4).b(0, 4).b(0, 4).b(0, 4).l(5L).b(1, 16).b(0, 8).b(0, 16).b(0, 8).get(), 9, 16);
		assertEquals(5L, ok.iLong0);
		// A message length of 0 leaves iStrings null.
		assertNull(ok.iStrings);

		// a message without result 3 is waited for too
		assertEquals("warn", comms(w().b(9, 4).b(0, 4).b(0, 4).b(0, 4).l(5L).b(1, 16).b(0, 8).b(0, 16).b(4, 8).s("warn").get(), 9, 16).iStrings[0]);
	}

	@Test
	public void errorNotificationCutsTextsToTheirEightBitCounts() throws BiNuException
	{
		String text = "x".repeat(300);
		byte[] b = PEPMarshaller.marshalErrorNotification(5, text, text);
		// Bytes 2 and 3 hold the two text lengths. Each is capped at 255, so the 300-character
		// texts give 4+255+255 bytes.
		assertEquals(255, b[2] & 0xFF);
		assertEquals(255, b[3] & 0xFF);
		assertEquals(4 + 255 + 255, b.length);
	}

	@Test
	public void pushParameterAndComponentEndPackets() throws BiNuException
	{
		// 24 header bits plus 5 text bytes gives 8.
		PUPCommsPacket push = comms(w().b(11, 4).b(99, 12).b(5, 8).s("Hello").get(), 11, 8);
		assertEquals(99, push.iInt0);
		assertEquals("Hello", push.iStrings[0]);
		// a pooled packet comes back cleared
		MainPool.returnCommsPacket(push);
		// bare has no text, so iStrings must be null even if the pool hands back push's object.
		PUPCommsPacket bare = comms(w().b(11, 4).b(98, 12).b(0, 8).get(), 11, 3);
		assertEquals(98, bare.iInt0);
		assertNull(bare.iStrings);

		// 100000 needs 17 bits, since 2^17 is 131072. The packet is 32 bits, or 4 bytes. The get
		// packet below is 15 bits and pads to 2 bytes.
		PUPCommsPacket set = comms(w().b(12, 4).b(0, 3).b(7, 7).b(1, 1).b(100000, 17).get(), 12, 4);
		assertEquals(0, set.iInt0);
		assertEquals(7, set.iInt1);
		assertEquals(1, set.iInt2);
		assertEquals(100000, set.iInt3);
		PUPCommsPacket get = comms(w().b(12, 4).b(1, 3).b(9, 7).b(0, 1).get(), 12, 2);
		assertEquals(1, get.iInt0);
		assertEquals(9, get.iInt1);

		// 4+3+12+5 bits makes 3 bytes.
		PUPCommsPacket end = comms(w().b(15, 4).b(1, 3).b(0xABC, 12).b(16, 5).get(), 15, 3);
		assertEquals(1, end.iInt0);
		assertEquals(0xABC, end.iInt1);
		assertEquals(16, end.iInt2);
	}

	@Test
	public void impressionStartInflatesWithItsSegmentList() throws BiNuException
	{
		// A 28-bit header and two 41-bit entries make 110 bits, which rounds up to iLen 14. The
		// entries use the signed 13-bit extremes 4095 and -4096.
		PUPRawPacket r = raw(w().b(8, 4).b(0, 3).b(321, 12).b(1, 1).b(0, 1).b(2, 7)
				.seg(1, 40, 0, -5, 100).seg(3, 41, 1, 4095, -4096).get(), 8, 0, 321);
		PUPImpressionPacket p = (PUPImpressionPacket)r.inflate();
		assertTrue(p.iIsBackRequest);
		assertFalse(p.iExpiresOnUse);
		// Each entry becomes five ints in order, so findSegmentIndex returns the entry number, 1
		// for id 41, and -1 for an id that is not there.
		assertArrayEquals(new int[] {1, 40, 0, -5, 100, 3, 41, 1, 4095, -4096}, p.iSegs);
		assertEquals(1, Utilities.findSegmentIndex(41, p.iSegs));
		assertEquals(-1, Utilities.findSegmentIndex(99, p.iSegs));
		assertEquals(14, p.iLen);
		Impression imp = new Impression(r);
		assertEquals(321, imp.iId);
		assertTrue(imp.iIsBackRequest);
		assertTruncated(r, x -> new Impression(x));
		// An impression start is sub type 0, which createSegment does not take.
		assertCode(ErrorCodes.ERROR_INVALID_SEGMENT_SUB_TYPE, x -> Utilities.createSegment(r));
	}

	/** A segment start of sub type aSub: raw header, createSegment, and -48 when truncated. */
	private static SegmentBase segment(W aBytes, int aSub, int aId) throws BiNuException
	{
		PUPRawPacket r = raw(aBytes.get(), 8, aSub, aId);
		SegmentBase s = Utilities.createSegment(r);
		assertEquals(aId, s.iId);
		assertArrayEquals(r.getBytes(), s.rawPacketData);
		assertTruncated(r, x -> Utilities.createSegment(x));
		return s;
	}

	@Test
	public void segmentStartsBuildEachSegmentSubType() throws BiNuException
	{
		// The height field is 0, which comes back as a variable height that is not yet finalised.
		// The packet is 64 bits in all.
		DisplaySegment d = (DisplaySegment)segment(w().b(8, 4).b(1, 3).b(55, 12).b(66, 12).b(240, 12).b(0, 12).b(3, 9), 1, 55);
		assertEquals(66, d.dictionaryId);
		assertEquals(240, d.iWidth);
		assertTrue(d.iVariableHeight);
		assertFalse(d.iHeightFinalised);

		MenuSegment m = (MenuSegment)segment(w().b(8, 4).b(2, 3).b(0, 1).b(500, 16).b(2, 8).b(3, 8).b(6, 8).s("One").s("Zw\u00f6lf"), 2, 500);
		assertArrayEquals(new String[] {"One", "Zw\u00f6lf"}, m.iItems);

		// The four 8-bit lengths come before their texts, and the zero-length message comes back
		// null.
		NativeScreenSegment te = (NativeScreenSegment)segment(w().b(8, 4).b(3, 3).b(0, 1).b(0, 4).b(77, 12)
				.b(5, 8).b(0, 8).b(2, 8).b(0, 8).b(2, 3).b(0, 5).s("Title").s("OK"), 3, 77);
		assertEquals("Title", te.iTitle);
		assertNull(te.iMsg);
		assertEquals("OK", te.iNavigationLabel);
		assertEquals(2, te.iNumFlds);
		// Six 8-bit lengths (0,1,0,0,3,1) select the texts "m", "u:/" and "t".
		NativeScreenSegment up = (NativeScreenSegment)segment(w().b(8, 4).b(3, 3).b(0, 1).b(1, 4).b(78, 12)
				.b(0, 8).b(1, 8).b(0, 8).b(0, 8).b(3, 8).b(1, 8).b(512, 16).b(5, 4).b(0, 4).s("m").s("u:/").s("t"), 3, 78);
		assertEquals(512, up.iMaxSizeKilobytes);
		assertEquals(5, up.iAllowedFileTypes);
		assertEquals("u:/", up.iUploadUrl);
		assertEquals("t", up.iSecurityToken);
		// The fixed fields alone take 72 bits, so 8 bytes cannot hold even those, and make returns
		// null.
		assertNull(PUPPacket.make(buf(Arrays.copyOf(up.rawPacketData, 8))));

		ScrollArea a = (ScrollArea)segment(w().b(8, 4).b(4, 3).b(90, 12).b(200, 12).b(300, 12).b(1, 2).b(10, 12).b(20, 12)
				.b(1, 7).b(1000, 16).b(0, 16).seg(0, 91, 0, 0, -20), 4, 90);
		assertEquals(300, a.iHeight);
		assertEquals(1, a.iMode);
		assertEquals(20, a.iVStepSize);
		assertEquals(1000, a.iVirtualWidth);
		assertTrue(a.iHasVariableHeightChildren);
		assertArrayEquals(new int[] {0, 91, 0, 0, -20}, a.iSegs);

		// The thumb position is a signed 13-bit field, so -30 round-trips.
		ScrollBar b = (ScrollBar)segment(w().b(8, 4).b(5, 3).b(92, 12).b(0, 1).b(5, 3).b(400, 12).b(-30, 13).b(50, 12).b(0, 7), 5, 92);
		assertFalse(b.iIsHorizontal);
		assertEquals(5, b.iWidth);
		assertEquals(400, b.iHeight);
		assertEquals(-30, b.iThumbPos);
		assertEquals(50, b.iThumbSize);

		// The 10-bit length 7 covers "tel:123".
		ExternalAppSegment e = (ExternalAppSegment)segment(w().b(8, 4).b(6, 3).b(93, 12).b(2, 3).b(7, 10).s("tel:123"), 6, 93);
		assertEquals(2, e.iApplicationType);
		assertEquals("tel:123", e.iParameter);

		ReplaceableSegment rs = (ReplaceableSegment)segment(w().b(8, 4).b(7, 3).b(94, 12).b(95, 12).b(1, 3).b(30, 6), 7, 94);
		assertEquals(95, rs.iReplacementSegId);
		assertEquals(1, rs.iDurationType);
		assertEquals(30, rs.iDuration);
	}

	@Test
	public void pageArtifactsInflateToTheirPackets() throws BiNuException
	{
		// The 4-bit count 1 gives one rectangle. Its four corner bits are read in the order
		// top-left, top-right, bottom-left, bottom-right, and the colour takes three bits per
		// channel. Raw packets in this family carry id -1.
		PUPRawPacket rr = raw(w().b(3, 4).b(1, 3).b(1, 4).b(-7, 13).b(20, 13).b(100, 12).b(50, 12).b(4, 4)
				.b(1, 1).b(0, 1).b(0, 1).b(1, 1).b(7, 3).b(0, 3).b(5, 3).b(0, 2).get(), 3, 1, -1);
		Rectangle rect = ((PUPRectPacket)rr.inflate()).iRects[0];
		assertEquals(-7, rect.iX);
		assertEquals(20, rect.iY);
		assertEquals(100, rect.iWidth);
		assertEquals(50, rect.iHeight);
		assertEquals(4, rect.iCornerRadius);
		assertTrue(rect.iTopLeftRounded && !rect.iTopRightRounded && !rect.iBottomLeftRounded && rect.iBottomRightRounded);
		assertEquals(Utilities.makeColor(7, 0, 5), rect.iColour);
		assertTruncated(rr, x -> x.inflate());

		// The signed 11-bit extremes -1024 and 1023 both round-trip.
		PUPRawPacket ri = raw(w().b(3, 4).b(0, 3).b(-1024, 11).b(1023, 11).b(2, 7).b(1, 7).b(1, 1)
				.b(9, 8).b(0xFF, 8).b(0x12, 8).b(0x34, 8).get(), 3, 0, -1);
		PUPImgSeqPacket is = (PUPImgSeqPacket)ri.inflate();
		assertEquals(-1024, is.iX);
		assertEquals(1023, is.iY);
		assertTrue(is.iIsHorizontal);
		assertArrayEquals(new byte[] {9, -1, 0x12, 0x34}, is.iImageIndices);
		assertTruncated(ri, x -> x.inflate());

		// Each kern is a sign bit followed by a 3-bit size: 1,5 gives -5 and 0,2 gives 2.
		PUPRawPacket rg = raw(w().b(3, 4).b(2, 3).b(2, 6).b(1, 6).b(3, 5).b(0xFF, 8).b(1, 8).b(2, 8).b(7, 8)
				.b(1, 1).b(5, 3).b(0, 1).b(2, 3).get(), 3, 2, -1);
		PUPGlyphSeqPacket gs = (PUPGlyphSeqPacket)rg.inflate();
		assertEquals(2, gs.iNum);
		assertArrayEquals(new byte[] {-1, 1, 2, 7}, Arrays.copyOf(gs.iGlyphIndicesBuff.iBytes, 4));
		assertEquals(-5, gs.calcKern(0));
		assertEquals(2, gs.calcKern(1));
		assertTruncated(rg, x -> x.inflate());

		PUPRawPacket ra = raw(w().b(3, 4).b(3, 3).b(-3, 11).b(400, 11).b(12, 6).b(1, 1).b(1, 3).b(2, 3).b(3, 3).get(), 3, 3, -1);
		PUPGlyphSeqAttrsPacket at = new PUPGlyphSeqAttrsPacket();
		at.initialise(ra);
		assertEquals(-3, at.iX);
		assertEquals(400, at.iY);
		assertEquals(12, at.iIncr);
		assertTrue(at.iIsHorizontal);
		assertEquals(Utilities.makeColor(1, 2, 3), at.iColor);
		assertTruncated(ra, x -> new PUPGlyphSeqAttrsPacket().initialise(x));

		// The name and value lengths, 4 and 3, come before the two texts.
		PUPRawPacket rt = raw(w().b(3, 4).b(4, 3).b(1, 1).b(0, 1).b(1, 1).b(300, 16).b(4, 8).b(3, 16).b(2, 4).b(1, 1).b(0, 1)
				.s("name").s("val").get(), 3, 4, -1);
		PUPTxtEntryFldPacket te = (PUPTxtEntryFldPacket)rt.inflate();
		assertTrue(te.iIsHideValue && !te.iIsMandatory && te.iIsFullScrn && te.iSuppressT9);
		assertEquals(300, te.iMaxLen);
		assertEquals(2, te.iInputType);
		assertEquals("name", te.iName);
		assertEquals("val", te.iValue);
		assertTruncated(rt, x -> x.inflate());

		// Two 16-bit ids follow the 7-bit count 2, and 65535 comes back unsigned.
		PUPRawPacket rx = raw(w().b(3, 4).b(5, 3).b(-2, 11).b(30, 11).b(300, 9).b(40, 9).b(2, 2).b(7, 3).b(7, 3).b(0, 3)
				.b(5, 3).b(1, 2).b(2, 7).b(0, 2).b(1000, 16).b(65535, 16).get(), 3, 5, -1);
		PUPRawTextPacket tx = (PUPRawTextPacket)rx.inflate();
		assertEquals(-2, tx.iX);
		assertEquals(300, tx.iWidth);
		assertEquals(2, tx.iFontSize);
		assertEquals(Utilities.makeColor(7, 7, 0), tx.iFontColour);
		assertTrue(tx.iIsBold && !tx.iIsItalic && tx.iIsUnderlined);
		assertEquals(1, tx.iFontSpacing);
		assertArrayEquals(new int[] {1000, 65535}, tx.iPayloadIds);
		assertTruncated(rx, x -> x.inflate());
		// with no ids the packet is its 9-byte header
		assertEquals(0, ((PUPRawTextPacket)raw(w().b(3, 4).b(5, 3).b(0, 24).b(0, 24).b(0, 8).b(0, 7).b(0, 2).get(), 3, 5, -1).inflate()).iPayloadCount);
	}

	@Test
	public void geometryNavMapAndGlyphPackets() throws BiNuException
	{
		PUPRawPacket rg = raw(w().b(6, 4).b(0, 3).b(0, 2).b(1234, 14).b(2, 4).b(3, 8).b(7, 3).b(7, 3).b(7, 3)
				.b(13, 8).b(1, 1).b(10, 13).b(20, 13).b(2, 4).b(0, 1).b(110, 13).b(1, 1).b(30, 13)
				.b(1, 8).b(0, 1).b(-5, 13).b(-6, 13).b(1, 4).b(1, 1).b(-4, 13).get(), 6, 0, -1);
		// Both areas are read from the same ByteBuf in order after the geometry header. The same
		// lambda is then run on the truncated copy.
		Decode areas = x ->
		{
			ByteBuf b = buf(x.getBytes());
			PUPGeometryPacket g = new PUPGeometryPacket();
			g.initialise(b);
			assertEquals(1, g.borderWidth);
			assertEquals(2, g.numberOfAreas);
			assertEquals(0xFFFFFF, g.highlightColour);
			Area a = new Area();
			g.initialiseArea(5, a, b);
			assertEquals(5, a.componentId);
			assertEquals(13, a.logicalKey);
			assertTrue(a.isFocusable && a.inUse());
			assertArrayEquals(new int[] {10, 110, 110}, Arrays.copyOf(a.xpoints, a.npoints));
			assertArrayEquals(new int[] {20, 20, 50}, Arrays.copyOf(a.ypoints, a.npoints));
			Area a2 = new Area();
			g.initialiseArea(5, a2, b);
			assertFalse(a2.isFocusable);
			assertArrayEquals(new int[] {-5, -9}, Arrays.copyOf(a2.xpoints, a2.npoints));
		};
		areas.run(rg);
		assertTruncated(rg, areas);

		// The 24-bit mask 5 is followed by two targets, each a 2-bit type and a 6-bit id. That is
		// 65 bits, which takes 9 bytes.
		PUPRawPacket rn = raw(w().b(7, 4).b(0, 16).b(0, 1).b(5, 24).b(2, 4).b(1, 2).b(40, 6).b(2, 2).b(63, 6).get(), 7, 0, -1);
		NavigationMap n = new NavigationMap();
		n.initialise(8, true, rn);
		assertEquals(5, n.iMask);
		assertArrayEquals(new int[] {1, 2}, n.iTargetTypes);
		assertArrayEquals(new int[] {40, 63}, n.iTargetIds);
		assertTrue(n.isImpressionMap && n.inUse());
		assertTruncated(rn, x -> new NavigationMap().initialise(8, true, x));

		// The two 6-bit fields 111001 and 100111 are packed from the top of the data bytes and
		// padded with zeros, which gives 0xE6 0x70. The packet is 60 bits, rounded up to iLen 8.
		PUPRawPacket rgl = raw(w().b(1, 4).b(40000, 16).b(9, 6).b(3, 6).b(2, 6).b(1, 5).b(2, 5).b(0x39, 6).b(0x27, 6).get(), 1, 0, 40000);
		PUPGlyphPacket gl = (PUPGlyphPacket)rgl.inflate();
		assertEquals(40000, gl.iId);
		assertEquals(9, gl.iOuterWidth);
		assertEquals(3, gl.iInnerWidth);
		assertEquals(2, gl.iInnerHeight);
		assertEquals(1, gl.iInnerX);
		assertEquals(2, gl.iInnerY);
		assertArrayEquals(new byte[] {(byte)0xE6, 0x70}, Arrays.copyOf(gl.iData.iBytes, 2));
		assertEquals(8, gl.iLen);
		assertTruncated(rgl, x -> x.inflate());
	}

	@Test
	public void unzipInflatesZlibAndRejectsDamagedData() throws BiNuException
	{
		byte[] plain = utf8("page text page text page text");
		Deflater d = new Deflater();
		d.setInput(plain);
		d.finish();
		byte[] zip = new byte[100];
		// deflate returns how many bytes it wrote into the 100-byte array, and the array is cut to
		// that length.
		zip = Arrays.copyOf(zip, d.deflate(zip));
		assertArrayEquals(plain, Utilities.unzip(zip));
		byte[] cut = Arrays.copyOf(zip, zip.length - 3);
		assertCode(ErrorCodes.ERROR_UNZIP_FAILED, r -> Utilities.unzip(cut));
		assertCode(ErrorCodes.ERROR_UNZIP_FAILED, r -> Utilities.unzip(utf8("not zlib")));
		// A full 3-bit channel value of 7 becomes 0xFF.
		assertEquals(0xFF0000, Utilities.makeColor(7, 0, 0));
		assertEquals(0x000000, Utilities.makeColor(0, 0, 0));
	}
}
