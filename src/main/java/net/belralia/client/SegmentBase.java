package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;

/**
 * Base of all segments: the header bytes, the size, and the artifact packets that follow the
 * header in the stream.
 */
public abstract class SegmentBase extends Component
{
	public byte[] rawPacketData;
	public int iWidth;
	public int iHeight;
	public boolean iHeightFinalised = true;
	public boolean iVariableHeight;
	public int dictionaryId;

	private PUPRawPacket[] rawPackets = new PUPRawPacket[0];
	private int rawPacketCount;

	public SegmentBase(int aType)
	{
		super(aType);
	}

	/**
	 * Sizes the artifact list for the count the header announces; more may still be added.
	 */
	public void setPacketCount(int aCount)
	{
		rawPackets = new PUPRawPacket[aCount];
		rawPacketCount = 0;
	}

	public synchronized void addRawPacket(PUPRawPacket aRaw)
	{
		if (rawPacketCount == rawPackets.length)
		{
			PUPRawPacket[] grown = new PUPRawPacket[rawPackets.length * 2 + 1];
			System.arraycopy(rawPackets, 0, grown, 0, rawPacketCount);
			rawPackets = grown;
		}
		rawPackets[rawPacketCount++] = aRaw;
	}

	/**
	 * The artifacts received so far, in arrival order.
	 */
	public synchronized PUPRawPacket[] getRawPackets()
	{
		if (rawPacketCount != rawPackets.length)
		{
			PUPRawPacket[] exact = new PUPRawPacket[rawPacketCount];
			System.arraycopy(rawPackets, 0, exact, 0, rawPacketCount);
			return exact;
		}
		return rawPackets;
	}

	public int getCacheGroupType()
	{
		return 1;
	}

	public byte[] getBytes()
	{
		return rawPacketData;
	}

	public void load(byte[] aData)
	{
		rawPacketData = aData;
	}

	/**
	 * 8 bytes plus the header, plus 5 bytes and the length of each artifact, key map and geometry.
	 */
	public synchronized long totalSizeInBytes()
	{
		long size = 8L + (rawPacketData != null ? rawPacketData.length : 0);
		for (int i = 0; i < rawPacketCount; i++)
			size += 5L + rawPackets[i].getBytes().length;
		if (hasKeyMap())
			size += 5L + iNavMapPacketRaw.getBytes().length;
		if (hasGeometryDefinition())
			size += 5L + iGeometryPacketRaw.getBytes().length;
		return size;
	}
}
