/*
 * Hands out and takes back reusable buffers, comms packets and arrays, keeping one stack for each
 * kind. Every get and return method is static synchronized, so all four stacks share the class
 * lock. A get pops the object returned most recently, or makes a new one when its stack is empty.
 * A return resets the object and pushes it, unless the stack already holds MAX_POOLED objects or
 * already holds that object. The two glyph packet getters bypass the stacks and make a new object
 * on each call.
 */
package net.belralia.client.caching;

import java.util.ArrayList;

import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.BackstackPacket;
import net.belralia.client.comms.protocol.pup.PUPGeometryPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPImgSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPRectPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.IPoolable;

/**
 * Pools of reusable objects, shared by all threads. A returned object is reset and handed out
 * again; returning null does nothing. The public instances are single shared packets.
 */
public class MainPool
{
	/**
	 * Limit for each stack. An object returned when its stack is full is still reset, but it is
	 * then left to the garbage collector.
	 */
	private static final int MAX_POOLED = 32;

	private static final int DEFAULT_BYTE_ARRAY_SIZE = 64;

	private static final int DEFAULT_INT_ARRAY_SIZE = 256;

	public static final PUPGeometryPacket geometryPacket = new PUPGeometryPacket();

	public static final PUPRectPacket rectPacket = new PUPRectPacket();

	public static final PUPImgSeqPacket imageSeqPacket = new PUPImgSeqPacket();

	public static final BackstackPacket backStack = new BackstackPacket();

	private static final ArrayList<ByteBuf> byteBuffers = new ArrayList<ByteBuf>();

	private static final ArrayList<PUPCommsPacket> commsPackets = new ArrayList<PUPCommsPacket>();

	private static final ArrayList<UberIntArray> intArrays = new ArrayList<UberIntArray>();

	private static final ArrayList<ByteArray> byteArrays = new ArrayList<ByteArray>();

	/**
	 * Pops from the end, so the last object returned is the first handed out, and no elements have
	 * to shift. It returns null when the stack is empty, so the caller then builds a new object.
	 */
	private static <T> T take(final ArrayList<T> aPool)
	{
		return aPool.isEmpty() ? null : aPool.remove(aPool.size() - 1);
	}

	/**
	 * Not synchronized itself, so it relies on the synchronized callers holding the class lock.
	 * The contains check stops an object returned twice from being stacked twice, which would hand
	 * it to two callers. reset runs before that check, so an object that is dropped is cleared
	 * too.
	 */
	private static <T extends IPoolable> void give(final ArrayList<T> aPool, final T aObject)
	{
		if (aObject != null)
		{
			aObject.reset();

			if (aPool.size() < MAX_POOLED && !aPool.contains(aObject))
			{
				aPool.add(aObject);
			}
		}
	}

	public static synchronized ByteBuf getByteBuffer()
	{
		final ByteBuf bBuf = take(byteBuffers);
		return bBuf != null ? bBuf : new ByteBuf();
	}

	public static synchronized void returnByteBuffer(final ByteBuf aBuf)
	{
		give(byteBuffers, aBuf);
	}

	public static synchronized PUPCommsPacket getCommsPacket()
	{
		final PUPCommsPacket bPkt = take(commsPackets);
		return bPkt != null ? bPkt : new PUPCommsPacket();
	}

	public static synchronized void returnCommsPacket(final PUPCommsPacket aPkt)
	{
		give(commsPackets, aPkt);
	}

	public static synchronized UberIntArray getUberIntArray()
	{
		final UberIntArray bArray = take(intArrays);
		// A new array has storage for 256 elements and length 256. A reused one reports length 0
		// after its reset but keeps the storage it grew to, so its length only has meaning after
		// initialise.
		return bArray != null ? bArray : new UberIntArray(DEFAULT_INT_ARRAY_SIZE);
	}

	public static synchronized void returnUberIntArray(final UberIntArray aArray)
	{
		give(intArrays, aArray);
	}

	public static synchronized ByteArray getByteArray()
	{
		final ByteArray bArray = take(byteArrays);
		// A new array holds 64 bytes. A reused one keeps whatever larger size it grew to, filled
		// with zeros by its reset.
		return bArray != null ? bArray : new ByteArray(DEFAULT_BYTE_ARRAY_SIZE);
	}

	public static synchronized void returnByteArray(final ByteArray aArray)
	{
		give(byteArrays, aArray);
	}

	/**
	 * A new glyph packet for each inflate, so threads never share one.
	 */
	public static PUPGlyphPacket getTxtImgPacket()
	{
		return new PUPGlyphPacket();
	}

	/**
	 * A new glyph sequence packet for each inflate; its reset() gives its index array back here.
	 */
	public static PUPGlyphSeqPacket getTxtSeqPacket()
	{
		return new PUPGlyphSeqPacket();
	}
}
