package net.belralia.client.caching;

import net.belralia.shared.IPoolable;

/**
 * A reusable byte array that only grows.
 */
public class ByteArray implements IPoolable
{
	public byte[] iBytes;

	public ByteArray(final int aSize)
	{
		iBytes = new byte[aSize];
	}

	/**
	 * Makes iBytes hold at least aLen bytes; the contents are not kept when it grows.
	 */
	public void initialise(final int aLen)
	{
		if (iBytes.length < aLen)
		{
			iBytes = new byte[aLen];
		}
	}

	public void reset()
	{
		java.util.Arrays.fill(iBytes, (byte)0);
	}
}
