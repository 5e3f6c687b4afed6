package net.belralia.client;

/**
 * A bounded stack of (id, object) entries. Pushing onto a full stack drops the bottom (oldest)
 * entry, as a back stack should. Not synchronised: callers lock around it.
 */
public class ADTStack
{
	private final int[] ids;
	private final Object[] objects;
	private int size;

	public ADTStack(final int aCapacity)
	{
		ids = new int[aCapacity];
		objects = new Object[aCapacity];
	}

	public void push(final int aId, final Object aObject)
	{
		if (ids.length == 0)
		{
			return;
		}

		if (size == ids.length)
		{
			System.arraycopy(ids, 1, ids, 0, size - 1);
			System.arraycopy(objects, 1, objects, 0, size - 1);
			size--;
		}

		ids[size] = aId;
		objects[size] = aObject;
		size++;
	}

	public void push(final int aId)
	{
		push(aId, null);
	}

	/**
	 * The top object without removing it, or null when empty.
	 */
	public Object peek()
	{
		return size == 0 ? null : objects[size - 1];
	}

	/**
	 * Removes the top entry and returns its object, or null when empty.
	 */
	public Object popObject()
	{
		if (size == 0)
		{
			return null;
		}

		final Object bObject = objects[--size];
		objects[size] = null;
		return bObject;
	}

	/**
	 * Removes the top entry and returns its id, or -1 when empty.
	 */
	public int pop()
	{
		if (size == 0)
		{
			return -1;
		}

		objects[--size] = null;
		return ids[size];
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	public boolean isFull()
	{
		return size == ids.length;
	}

	public int getCapacity()
	{
		return ids.length;
	}

	public void reset()
	{
		java.util.Arrays.fill(objects, null);
		size = 0;
	}
}
