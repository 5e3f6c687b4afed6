package net.belralia.shared;

/**
 * Reads bit fields, most significant bit first, from a byte array: the reading side of
 * ByteBufferWriter. Reading or peeking past the end throws BiNuException(ErrorCodes.ERROR_BUFFER_UNDERFLOW) and consumes nothing.
 */
public class ByteBuf implements IPoolable
{
	private byte[] data;

	/** Number of valid bytes in data. */
	private int limit;

	/** Absolute bit position of the next read. */
	private int bitPos;

	public void initialise(final byte[] aBytes)
	{
		data = aBytes;
		limit = aBytes == null ? 0 : aBytes.length;
		bitPos = 0;
	}

	/**
	 * Reads |aNumBits| bits (up to 32). A negative count reads a two's-complement signed value.
	 */
	public int readBits(final int aNumBits) throws BiNuException
	{
		final int bValue = peekBits(aNumBits, 0);
		bitPos += Math.abs(aNumBits);
		return bValue;
	}

	public byte readBitsAsByte(final int aNumBits) throws BiNuException
	{
		return (byte)readBits(aNumBits);
	}

	/**
	 * Returns the |aNumBits| bits starting aBitOffset bits after the current position, without
	 * consuming them. A negative count gives a signed value, as in readBits.
	 */
	public int peekBits(final int aNumBits, final int aBitOffset) throws BiNuException
	{
		final int bCount = Math.abs(aNumBits);
		int bPos = bitPos + aBitOffset;

		if (bCount > 32 || aBitOffset < 0 || (long)bPos + bCount > (long)limit * 8)
		{
			throw new BiNuException(ErrorCodes.ERROR_BUFFER_UNDERFLOW);
		}

		long bValue = 0;
		int bLeft = bCount;

		while (bLeft > 0)
		{
			final int bAvail = 8 - (bPos & 7);
			final int bTake = Math.min(bAvail, bLeft);
			final int bBits = ((data[bPos >> 3] & 0xFF) >> (bAvail - bTake)) & ((1 << bTake) - 1);
			bValue = (bValue << bTake) | bBits;
			bPos += bTake;
			bLeft -= bTake;
		}

		if (aNumBits < 0 && bCount < 32 && (bValue & (1L << (bCount - 1))) != 0)
		{
			bValue -= 1L << bCount;
		}

		return (int)bValue;
	}

	/**
	 * Copies aLen bytes into aDest from the current bit position, which need not be byte aligned.
	 */
	public void readBytes(final byte[] aDest, final int aLen) throws BiNuException
	{
		if ((long)bitPos + (long)aLen * 8 > (long)limit * 8)
		{
			throw new BiNuException(ErrorCodes.ERROR_BUFFER_UNDERFLOW);
		}

		if ((bitPos & 7) == 0)
		{
			System.arraycopy(data, bitPos >> 3, aDest, 0, aLen);
			bitPos += aLen * 8;
		}
		else
		{
			for (int i = 0; i < aLen; i++)
			{
				aDest[i] = (byte)readBits(8);
			}
		}
	}

	/**
	 * Reads a 64-bit big-endian value. ByteBufferWriter.writeLong aligns to a byte first, so this
	 * skips any pad bits first too.
	 */
	public long readLong() throws BiNuException
	{
		skipPadBits();

		if (bytes() < 8)
		{
			throw new BiNuException(ErrorCodes.ERROR_BUFFER_UNDERFLOW);
		}

		final long bHigh = readBits(32) & 0xFFFFFFFFL;
		return (bHigh << 32) | (readBits(32) & 0xFFFFFFFFL);
	}

	/**
	 * Whole bytes left to read.
	 */
	public int bytes()
	{
		return Math.max(0, limit * 8 - bitPos) >> 3;
	}

	/**
	 * Moves to the next byte boundary (nothing if already on one).
	 */
	public void skipPadBits()
	{
		bitPos = (bitPos + 7) & ~7;
	}

	public void reset()
	{
		data = null;
		limit = 0;
		bitPos = 0;
	}
}
