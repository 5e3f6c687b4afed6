package net.belralia.client.comms;

import net.belralia.shared.BiNuException;

/**
 * The byte stream to the server. transmit declares no checked exception: a failed write is
 * reported to the comms system as a comms error.
 */
public interface ICommsSocket
{
	public void connect(CommsSys aCommsSys, String aHost, int aPort) throws BiNuException;
	public void transmit(byte[] aBytes, int aLength);
	// Reads what is there into aBuffer from aOffset; returns the count, or -1 at the end of the stream.
	public int read(byte[] aBuffer, int aOffset, int aLength) throws BiNuException;
	public void close();
}
