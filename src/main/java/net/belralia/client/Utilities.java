package net.belralia.client;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * Static helpers shared by the parsers, the engine and the drawing code.
 */
public class Utilities
{
	/** Ints per entry of a segment list: sub type, id, coord type, x, y. */
	public static final int SEGMENT_ENTRY_SIZE = 5;

	public static String stringFromUTF8(final byte[] aBytes)
	{
		return aBytes == null ? null : new String(aBytes, StandardCharsets.UTF_8);
	}

	/**
	 * Reads aCount 41-bit segment list entries (sub type 2, id 12, coord type 1, signed x 13,
	 * signed y 13) into {subType, id, coordType, x, y} per entry.
	 */
	public static int[] readSegmentList(final int aCount, final ByteBuf aBuf) throws BiNuException
	{
		final int[] bList = new int[aCount * SEGMENT_ENTRY_SIZE];

		for (int i = 0; i < bList.length; i += SEGMENT_ENTRY_SIZE)
		{
			bList[i] = aBuf.readBits(PUPPacket.COMPONENT_SEGMENT_SUB_TYPE_SIZE);
			bList[i + 1] = aBuf.readBits(PUPPacket.ID_SIZE);
			bList[i + 2] = aBuf.readBits(PUPPacket.COMPONENT_SEGMENT_COORD_TYPE_SIZE);
			bList[i + 3] = aBuf.readBits(PUPPacket.COORDINATE_SIZE);
			bList[i + 4] = aBuf.readBits(PUPPacket.COORDINATE_SIZE);
		}

		return bList;
	}

	/**
	 * The entry index of segment aId in a list from readSegmentList, or -1.
	 */
	public static int findSegmentIndex(final int aId, final int[] aList)
	{
		if (aList != null)
		{
			for (int i = 1; i < aList.length; i += SEGMENT_ENTRY_SIZE)
			{
				if (aList[i] == aId)
				{
					return i / SEGMENT_ENTRY_SIZE;
				}
			}
		}

		return -1;
	}

	/**
	 * Builds the segment a COMPONENT_START raw packet describes, by its sub type.
	 */
	public static SegmentBase createSegment(final PUPRawPacket aRaw) throws BiNuException
	{
		switch (aRaw.iSubType)
		{
			case ClientEnumerations.COMPONENT_DISPLAY_SEG: return new DisplaySegment(aRaw);
			case ClientEnumerations.COMPONENT_MENU_SEG: return new MenuSegment(aRaw);
			case ClientEnumerations.COMPONENT_NATIVE_SCREEN_SEG: return new NativeScreenSegment(aRaw);
			case ClientEnumerations.COMPONENT_SCROLL_AREA: return new ScrollArea(aRaw);
			case ClientEnumerations.COMPONENT_SCROLL_BAR: return new ScrollBar(aRaw);
			case ClientEnumerations.COMPONENT_EXTERNAL: return new ExternalAppSegment(aRaw);
			case ClientEnumerations.COMPONENT_REPLACEMENT: return new ReplaceableSegment(aRaw);
			default: throw new BiNuException(ErrorCodes.ERROR_INVALID_SEGMENT_SUB_TYPE);
		}
	}

	/**
	 * Inflates zlib data; -26 when the data is not a complete zlib stream.
	 */
	public static byte[] unzip(final byte[] aData) throws BiNuException
	{
		if (aData == null)
		{
			return null;
		}

		final Inflater bInflater = new Inflater();
		final ByteArrayOutputStream bOut = new ByteArrayOutputStream(aData.length * 4);
		final byte[] bChunk = new byte[4096];

		try
		{
			bInflater.setInput(aData);

			while (!bInflater.finished())
			{
				final int bCount = bInflater.inflate(bChunk);

				if (bCount == 0 && (bInflater.needsInput() || bInflater.needsDictionary()))
				{
					throw new BiNuException(ErrorCodes.ERROR_UNZIP_FAILED, "Utilities.unzip");
				}

				bOut.write(bChunk, 0, bCount);
			}
		}
		catch (final DataFormatException e)
		{
			throw new BiNuException(ErrorCodes.ERROR_UNZIP_FAILED, "Utilities.unzip");
		}
		finally
		{
			bInflater.end();
		}

		return bOut.toByteArray();
	}

	/**
	 * Scales three 3-bit channels (0..7) to 0xRRGGBB.
	 */
	public static int makeColor(final int aRed, final int aGreen, final int aBlue)
	{
		return (scale(aRed) << 16) | (scale(aGreen) << 8) | scale(aBlue);
	}

	private static int scale(final int aChannel)
	{
		return (aChannel & 7) * 255 / 7;
	}
}
