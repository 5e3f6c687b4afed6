package net.belralia.client.caching;

import java.util.Arrays;

import net.belralia.shared.IPoolable;

/**
 * A reusable int array whose used length can change; the storage only grows.
 */
public class UberIntArray implements IPoolable
{
	/** Number of elements in use. */
	public int length;

	private int[] elements;

	public UberIntArray(final int aSize)
	{
		elements = new int[aSize];
		length = aSize;
	}

	/**
	 * Sets the used length to aCount, all elements 0.
	 */
	public void initialise(final int aCount)
	{
		if (elements.length < aCount)
		{
			elements = new int[aCount];
		}
		else
		{
			Arrays.fill(elements, 0, aCount, 0);
		}

		length = aCount;
	}

	public int getElement(final int aIndex)
	{
		return elements[aIndex];
	}

	public void setElement(final int aIndex, final int aValue)
	{
		elements[aIndex] = aValue;
	}

	public void reset()
	{
		length = 0;
	}
}
