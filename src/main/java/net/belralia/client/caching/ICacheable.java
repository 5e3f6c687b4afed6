package net.belralia.client.caching;

import net.belralia.shared.BiNuException;

/**
 * An object the Engine keeps in one of its caches.
 */
public interface ICacheable
{
	public int getId();

	/**
	 * 0 payload, 1 segment, 2 dictionary, 3 impression.
	 */
	public int getCacheGroupType();

	public long totalSizeInBytes();

	public byte[] getBytes() throws BiNuException;

	public void load(byte[] aData) throws BiNuException;
}
