package net.belralia.client.comms;

import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.shared.IPoolable;

/**
 * A decoded control-level packet (login reply, control, reset, push, parameter, statistics query,
 * component end). The meaning of the generic fields depends on iType; see PUPUnMarshaller.
 */
public class PUPCommsPacket extends PUPPacket implements IPoolable
{
	public int iType;
	public int iInt0;
	public int iInt1;
	public int iInt2;
	public int iInt3;
	public int iInt5;
	public long iLong0;
	public byte iByte0;
	public short iShort0;
	public boolean iBool0;
	public String[] iStrings;

	public PUPCommsPacket()
	{
		reset();
	}

	public void reset()
	{
		iId = -1;
		iTypeCode = -1;
		iSubType = -1;
		iLen = 0;
		iType = -1;
		iInt0 = 0;
		iInt1 = 0;
		iInt2 = 0;
		iInt3 = 0;
		iInt5 = 0;
		iLong0 = 0;
		iByte0 = 0;
		iShort0 = 0;
		iBool0 = false;
		iStrings = null;
	}
}
