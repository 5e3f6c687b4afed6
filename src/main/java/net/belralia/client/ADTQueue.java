package net.belralia.client;

/**
 * A bounded first-in first-out queue of objects. Not synchronised: callers lock around it.
 */
public class ADTQueue
{
	private final Object[] items;
	private int head;
	private int size;

	public ADTQueue(final int aCapacity)
	{
		items = new Object[aCapacity];
	}

	/**
	 * Adds aObject at the tail; false when the queue is full. The id and tag name the entry for
	 * the caller only; the queue keeps just the object.
	 */
	public boolean enqueue(final int aId, final int aTag, final Object aObject)
	{
		if (isFull())
		{
			return false;
		}

		items[(head + size) % items.length] = aObject;
		size++;
		return true;
	}

	/**
	 * Removes and returns the head object, or null when empty.
	 */
	public Object dequeueObject()
	{
		if (size == 0)
		{
			return null;
		}

		final Object bObject = items[head];
		items[head] = null;
		head = (head + 1) % items.length;
		size--;
		return bObject;
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	public boolean isFull()
	{
		return size == items.length;
	}

	public int getSize()
	{
		return size;
	}

	public void reset()
	{
		java.util.Arrays.fill(items, null);
		head = 0;
		size = 0;
	}
}
