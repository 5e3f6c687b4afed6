package net.belralia.shared;

/**
 * An object that a pool hands out and takes back: reset() clears it for its next use.
 */
public interface IPoolable
{
	public void reset();
}
