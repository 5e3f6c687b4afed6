package net.belralia.platform.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.belralia.client.comms.CommsSys;
import net.belralia.client.comms.ICommsSocket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

/**
 * The TCP link to the page server (java.net.Socket). Created by name from the environment
 * descriptor, so it keeps a public no-arg constructor. Each connect opens a fresh socket; close
 * may come from another thread and ends a connect or read in progress.
 */
public class CommsSocket implements ICommsSocket
{
	private static final int		CONNECT_TIMEOUT_MS = 15000;

	private volatile Socket			socket;

	private volatile InputStream	input;

	private volatile OutputStream	output;

	private volatile CommsSys		commsSys;

	public CommsSocket()
	{
	}

	public void connect(CommsSys aCommsSys, String aHost, int aPort) throws BiNuException
	{
		close();
		commsSys = aCommsSys;
		Socket aSocket = new Socket();
		// Kept before connecting, so close() can abort a connect that hangs.
		socket = aSocket;
		try
		{
			aSocket.setTcpNoDelay(true);
			aSocket.connect(new InetSocketAddress(aHost, aPort), CONNECT_TIMEOUT_MS);
			input = aSocket.getInputStream();
			output = aSocket.getOutputStream();
		}
		catch(IOException | RuntimeException ex)
		{
			close();
			throw new BiNuException(ErrorCodes.ERROR_SOCKET_CONNECT, "Cannot connect to " + aHost + ":" + aPort);
		}
	}

	/**
	 * A failed write, or one without a connection, is reported to the comms system as -202.
	 */
	public void transmit(byte[] aBytes, int aLength)
	{
		OutputStream anOutput = output;
		try
		{
			if(anOutput == null)
				throw new IOException("not connected");
			anOutput.write(aBytes, 0, aLength);
			anOutput.flush();
		}
		catch(IOException ex)
		{
			CommsSys aCommsSys = commsSys;
			if(aCommsSys != null)
				aCommsSys.handleException(new BiNuException(ErrorCodes.ERROR_SOCKET_TX));
		}
	}

	public int read(byte[] aBuffer, int aOffset, int aLength) throws BiNuException
	{
		InputStream anInput = input;
		if(anInput == null)
			throw new BiNuException(ErrorCodes.ERROR_SOCKET_RX);
		try
		{
			return anInput.read(aBuffer, aOffset, aLength);
		}
		catch(IOException ex)
		{
			throw new BiNuException(ErrorCodes.ERROR_SOCKET_RX);
		}
	}

	public void close()
	{
		Socket aSocket = socket;
		socket = null;
		input = null;
		output = null;
		if(aSocket != null)
		{
			try
			{
				aSocket.close();
			}
			catch(IOException ex)
			{
				// Closed anyway.
			}
		}
	}
}
