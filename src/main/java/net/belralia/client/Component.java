package net.belralia.client;

import net.belralia.client.caching.ICacheable;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

/**
 * Base of impressions and segments: an id, the raw packets that define it, and the focus index
 * the interaction model keeps for it.
 */
public abstract class Component implements ICacheable
{
	public int iId;
	public int iLogicalIndex = -1;
	public PUPRawPacket iStartPacketRaw;
	public PUPRawPacket iNavMapPacketRaw;
	public PUPRawPacket iGeometryPacketRaw;

	/**
	 * @param aType one of the ClientEnumerations COMPONENT_* values.
	 */
	public Component(int aType)
	{
	}

	public int getId()
	{
		return iId;
	}

	public boolean hasKeyMap()
	{
		return iNavMapPacketRaw != null;
	}

	public boolean hasGeometryDefinition()
	{
		return iGeometryPacketRaw != null;
	}

	public void addNavMap(PUPRawPacket aRaw)
	{
		iNavMapPacketRaw = aRaw;
	}

	public void addGeometryDefinition(PUPRawPacket aRaw)
	{
		iGeometryPacketRaw = aRaw;
	}
}
