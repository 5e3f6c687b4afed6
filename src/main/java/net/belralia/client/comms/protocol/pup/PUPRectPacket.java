package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Rectangle;
import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

/*---------------------------------------------------------------------------
 *
 * Client Packet to handle a Rectangle
 *
 */
public class PUPRectPacket extends PUPPacket
{
	// The error check code to check that the packet has a reasonable amount of bytes
	// for this packet type
	private static final int MIN_BYTES_RECTANGLE_COUNT = 2;

	// Bit sizes for the rectangle count and rectangle fields
	protected static final int RECTANGLE_COUNT_SIZE = 4;
	/**
	 * Each rectangle is 69 bits: x and y at 13 bits each, width and height at 12 each, a 4-bit
	 * radius, four 1-bit corner flags, three 3-bit colours and 2 padding bits. This must match the
	 * read order in initialise.
	 */
	protected static final int RECTANGLE_SIZE_BITS = 69;
	protected static final int CORNER_RADIUS_SIZE = 4;
	protected static final int CORNER_FLAG_SIZE = 1;

	// Bit offsets
	protected static final int RECTANGLE_COUNT_OFFSET = 7;

	// Run time data items
	public Rectangle[] iRects;

	/*--------------------------------------------------------------------
	 * Static Functions
	 */
	public static PUPRawPacket makeRaw (int inTypeCode, int inSubType, ByteBuf inByteBuf, int length)
			throws BiNuException
	{
		// Stays null when the whole packet is not yet buffered. Only a peek has happened by then,
		// so no bytes have been read.
		PUPRawPacket rawPacket = null;
		// Do we have at least the class id + rectangle count of data
		if (length >= MIN_BYTES_RECTANGLE_COUNT)
		{
			try
			{
				// peek to see if we have all data or not
				int recCount = inByteBuf.peekBits(RECTANGLE_COUNT_SIZE,
						RECTANGLE_COUNT_OFFSET);
				// For example, 2 rectangles give 138 + 7 + 4 = 149 bits, which rounds up to 19
				// bytes. A count of 0 gives 2 bytes, matching MIN_BYTES_RECTANGLE_COUNT.
				int packetSize = calcLen(recCount);
				// Is the length we want available?
				if (length >= packetSize)
				{
					byte[] entire = new byte[packetSize];
					inByteBuf.readBytes(entire, packetSize);
					rawPacket = new PUPRawPacket();
					rawPacket.initialise(inTypeCode, inSubType, entire);
				}
			}
			catch (BiNuException e)
			{
				// Running out of data means a malformed packet,
				// otherwise rethrow the exception
				if (e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
				{
					throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "RectanglePacket.makeRaw");
				}
				else
				{
					throw e;
				}
			}
		}
		return rawPacket;
	}

	// Calculate the packet length given various items
	private static int calcLen (int inRecCount)
	{
		// header and count bits, rounded up to whole bytes
		int total = (inRecCount * RECTANGLE_SIZE_BITS) + RECTANGLE_COUNT_OFFSET + RECTANGLE_COUNT_SIZE + 7;
		// Adding 7 before the shift rounds a partial final byte up to a whole byte.
		return total >> 3;
	}

	/**
	 * Expects the buffer at the start of the packet, since the type and sub type are read again
	 * here. Running out of data (-3) is reported as -48.
	 */
	public void initialise (ByteBuf inByteBuf)
		throws BiNuException
	{
		try
		{
			// Get the class id & sub id (so we know what packet we are)
			iTypeCode = inByteBuf.readBits(TYPE_SIZE);
			iSubType = inByteBuf.readBits(SUB_TYPE_SIZE);
			// Get the rectangle count
			int rectCount = inByteBuf.readBits(RECTANGLE_COUNT_SIZE);

			// Create array of rects
			iRects = new Rectangle[rectCount];
			// The count field is 4 bits, so at most 15 rectangles are read. A negative bit count
			// reads the coordinate as signed.
			int loopCount = 0;
			while (rectCount-- > 0)
			{
				// Read x,y values (signed)
				int x = inByteBuf.readBits(COORDINATE_SIZE);
				int y = inByteBuf.readBits(COORDINATE_SIZE);
				// Read width and height
				int width = inByteBuf.readBits(DIMENSION_SIZE);
				int height = inByteBuf.readBits(DIMENSION_SIZE);

				// Read corner radius
				byte cornerRadius = inByteBuf.readBitsAsByte(CORNER_RADIUS_SIZE);
				// Read corner flags
				boolean topLeftCorner = (inByteBuf.readBitsAsByte(CORNER_FLAG_SIZE) != 0);
				boolean topRightCorner = (inByteBuf.readBitsAsByte(CORNER_FLAG_SIZE) != 0);
				boolean bottomLeftCorner = (inByteBuf.readBitsAsByte(CORNER_FLAG_SIZE) != 0);
				boolean bottomRightCorner = (inByteBuf.readBitsAsByte(CORNER_FLAG_SIZE) != 0);

				// Read colour values
				byte red = inByteBuf.readBitsAsByte(COLOUR_SIZE);
				byte green = inByteBuf.readBitsAsByte(COLOUR_SIZE);
				byte blue = inByteBuf.readBitsAsByte(COLOUR_SIZE);
				// Skip padding
				inByteBuf.readBitsAsByte(2);
				// Get the colour
				int colour = Utilities.makeColor(red, green, blue);

				// Create a rectangle
				Rectangle newRec = new Rectangle();
				newRec.initialise(x, y, width, height, topLeftCorner, topRightCorner,
								bottomLeftCorner, bottomRightCorner, cornerRadius,
								colour);
				// Add to array
				iRects[loopCount++] = newRec;
			}
			// Set the length in bytes of this packet
			iLen = calcLen(iRects.length);
		}
		catch (BiNuException e)
		{
			if (e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
			{
				throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "RectanglePacket.initialise");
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

	public void reset ()
	{
		// Drops the rectangles so the object can be initialised again.
		iLen = 0;
		// Clear array of rects
		iRects = null;
	}
}
