package net.belralia.client.comms;

import java.util.Arrays;

import net.belralia.client.Engine;
import net.belralia.client.EnvironmentDesciptor;
import net.belralia.client.IRecoverySys;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.Statistics;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.BackstackPacket;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * The link to the page server. startSystem connects on a comms thread, sends the pre-login,
 * reads the HTTP answer, lets the Engine log in and then reads PUP packets until the link fails
 * or stopSystem is called. Page parts go to the StreamAssembler, everything else to the Engine;
 * errors go to the RecoverySys. Each start has its own generation, so a thread of an earlier
 * start neither reads on the new link nor reports anything.
 */
public class CommsSys implements ICommsSys
{
	private static final int	RX_BUFFER_SIZE		= 16384;

	private static final int	RX_BUFFER_MAX		= 1 << 20;

	// The 4-bit type code no packet uses.
	private static final int	UNUSED_TYPE_CODE	= 13;

	private static final byte[]	HTTP_HEADER_END		= { '\r', '\n', '\r', '\n' };

	private Engine				engine;

	private ICommsSocket		socket;

	private IRecoverySys		recovery;

	private Transmitter			transmitter;

	private StreamAssembler		streamAssembler;

	private Thread				commsThread;

	private volatile boolean	stopped = true;

	private volatile int		generation;

	private int					connectAttempts;

	public CommsSys(Engine aEngine, ICommsSocket aSocket, IRecoverySys aRecovery)
	{
		engine			= aEngine;
		socket			= aSocket;
		recovery		= aRecovery;
		transmitter		= new Transmitter(this, aSocket);
		streamAssembler	= new StreamAssembler(this);
	}

	// Lifecycle

	public synchronized void startSystem() throws BiNuException
	{
		if(!stopped)
			stopSystem();

		final int aGeneration = ++generation;
		stopped = false;
		streamAssembler.reset();
		commsThread = new Thread(() -> runComms(aGeneration), "CommsSys");
		commsThread.setPriority(engine.getEnvironmentDescriptor().commsPriority);
		commsThread.start();
	}

	/**
	 * Reports nothing afterwards: the send thread is stopped (its queue's last flush goes out
	 * before the socket closes) and the receive thread ends on the closed socket.
	 */
	public synchronized void stopSystem()
	{
		stopped = true;
		transmitter.stop();
		socket.close();
		if(commsThread != null)
		{
			commsThread.interrupt();
			commsThread = null;
		}
		transmitter.clearSendQueue();
		streamAssembler.reset();
	}

	public void tripReset()
	{
		// Requests queued before the reset are of no use any more.
		transmitter.clearSendQueue();
	}

	public void startSystemReset(int action, int reason) throws BiNuException
	{
		// Drops what is still queued and any page half assembled before the reset.
		transmitter.clearSendQueue();
		streamAssembler.reset();
	}

	public void completeSystemReset()
	{
		// Pages started while the reset was in progress are not completed.
		streamAssembler.reset();
	}

	private boolean isLive(int aGeneration)
	{
		return !stopped && aGeneration == generation;
	}

	/**
	 * The comms thread: connect, pre-login, then the receive loop. Any failure ends it and is
	 * reported, unless this start has been stopped or superseded.
	 */
	private void runComms(int aGeneration)
	{
		try
		{
			EnvironmentDesciptor anEnv = engine.getEnvironmentDescriptor();
			engine.onConnectAttemptStarted(connectAttempts++ > 0);
			socket.connect(this, anEnv.serverAddress, anEnv.serverPort);
			if(!isLive(aGeneration))
				return;
			transmitter.start();
			transmitter.sendPreLoginHTTP(anEnv.serverAddress, engine.getLoadId());

			byte[] aBuffer = new byte[RX_BUFFER_SIZE];
			int aUsed = 0;
			int aHeaderEnd = -1;
			while(aHeaderEnd < 0)
			{
				if(aUsed == aBuffer.length)
					throw new BiNuException(ErrorCodes.ERROR_INVALID_HTTP_LOGIN_RESPONSE);
				aUsed += readSome(aGeneration, aBuffer, aUsed);
				aHeaderEnd = indexOf(aBuffer, aUsed, HTTP_HEADER_END);
			}
			long aLoadId = parsePreLoginAnswer(new String(aBuffer, 0, aHeaderEnd, "US-ASCII"));
			aHeaderEnd += HTTP_HEADER_END.length;
			aUsed -= aHeaderEnd;
			System.arraycopy(aBuffer, aHeaderEnd, aBuffer, 0, aUsed);

			engine.onConnected(aLoadId);

			// Receive loop: unused bytes (a packet not yet complete) stay at the buffer start.
			while(isLive(aGeneration))
			{
				if(aUsed > 0)
				{
					int aConsumed = processBytes(aBuffer, aUsed);
					aUsed -= aConsumed;
					System.arraycopy(aBuffer, aConsumed, aBuffer, 0, aUsed);
				}
				if(aUsed == aBuffer.length)
				{
					if(aBuffer.length >= RX_BUFFER_MAX)
						throw new BiNuException(ErrorCodes.ERROR_INVALID_PACKET_TYPE);
					aBuffer = Arrays.copyOf(aBuffer, aBuffer.length * 2);
				}
				aUsed += readSome(aGeneration, aBuffer, aUsed);
			}
		}
		catch(OutOfMemoryError ooM)
		{
			if(isLive(aGeneration))
			{
				engine.onCommsFailed(new BiNuException(ErrorCodes.ERROR_OUT_OF_MEMORY));
				recovery.onOutOfMemoryError(ooM);
			}
		}
		catch(BiNuException be)
		{
			if(isLive(aGeneration))
			{
				engine.onCommsFailed(be);
				recovery.onBiNuException(be);
			}
		}
		catch(Exception ex)
		{
			if(isLive(aGeneration))
			{
				engine.onCommsFailed(new BiNuException(ErrorCodes.ERROR_COMMS_GENERAL, ex.toString()));
				recovery.onException(ex);
			}
		}
	}

	/**
	 * Reads at least one byte into aBuffer from aOffset and counts it.
	 */
	private int readSome(int aGeneration, byte[] aBuffer, int aOffset) throws BiNuException
	{
		long aStart = System.currentTimeMillis();
		int aCount = socket.read(aBuffer, aOffset, aBuffer.length - aOffset);
		if(!isLive(aGeneration))
			throw new BiNuException(ErrorCodes.ERROR_SOCKET_INTERRUPTED);
		if(aCount < 0)
			throw new BiNuException(ErrorCodes.ERROR_SOCKET_END_OF_STREAM_DETECTED);
		Statistics.numberCommsReads++;
		Statistics.totalTimeCommsReads += System.currentTimeMillis() - aStart;
		Statistics.numberBytesReceived += aCount;
		return aCount;
	}

	private static int indexOf(byte[] aBytes, int aLength, byte[] aPattern)
	{
		for(int i = 0; i + aPattern.length <= aLength; i++)
		{
			int j = 0;
			while(j < aPattern.length && aBytes[i + j] == aPattern[j])
				j++;
			if(j == aPattern.length)
				return i;
		}
		return -1;
	}

	/**
	 * The answer must be "HTTP/x 200 ..."; returns its LoadId header, or the kept LoadId when it
	 * has none.
	 */
	private long parsePreLoginAnswer(String aHeader) throws BiNuException
	{
		String[] aLines = aHeader.split("\r\n");
		String[] aStatus = aLines[0].trim().split(" +");
		if(aStatus.length < 2 || !aStatus[0].startsWith("HTTP/") || !aStatus[1].equals("200"))
			throw new BiNuException(ErrorCodes.ERROR_INVALID_HTTP_LOGIN_RESPONSE, aLines[0]);

		long aLoadId = engine.getLoadId();
		for(int i = 1; i < aLines.length; i++)
		{
			int aColon = aLines[i].indexOf(':');
			if(aColon > 0 && aLines[i].substring(0, aColon).trim().equalsIgnoreCase(ClientEnumerations.HTTP_LOAD_ID))
			{
				try
				{
					aLoadId = Long.parseLong(aLines[i].substring(aColon + 1).trim());
				}
				catch(NumberFormatException nfe)
				{
					throw new BiNuException(ErrorCodes.ERROR_INVALID_HTTP_LOGIN_RESPONSE, aLines[i]);
				}
			}
		}
		return aLoadId;
	}

	// Receiving

	/**
	 * Makes and routes packets from the first aLength bytes until the next one is incomplete;
	 * returns the number of bytes used. Errors of the link or the stream (comms codes, bad
	 * packets) are thrown; any other error of handling one packet is reported and the next
	 * packet handled, so a reset can still talk to the server.
	 */
	public int processBytes(byte[] aBytes, int aLength) throws BiNuException
	{
		ByteBuf aBuf = MainPool.getByteBuffer();
		try
		{
			aBuf.initialise(aLength == aBytes.length ? aBytes : Arrays.copyOf(aBytes, aLength));
			PUPPacket aPacket;
			while(!stopped && (aPacket = PUPPacket.make(aBuf)) != null)
			{
				Statistics.numberPacketsReceived++;
				try
				{
					routePacket(aPacket);
				}
				catch(BiNuException be)
				{
					if(ErrorCodes.isCommsError(be.getCode()))
						throw be;
					handleException(be);
				}
				catch(RuntimeException re)
				{
					handleException(re);
				}
				catch(OutOfMemoryError ooM)
				{
					handleOutOfMemory(ooM);
				}
			}
			if(aBuf.bytes() > 0 && aBuf.peekBits(PUPPacket.TYPE_SIZE, PUPPacket.TYPE_OFFSET) == UNUSED_TYPE_CODE)
				throw new BiNuException(ErrorCodes.ERROR_INVALID_PACKET_TYPE);
			return aLength - aBuf.bytes();
		}
		finally
		{
			MainPool.returnByteBuffer(aBuf);
		}
	}

	private void routePacket(PUPPacket aPacket) throws BiNuException
	{
		if(aPacket instanceof PUPRawPacket)
		{
			PUPRawPacket aRaw = (PUPRawPacket)aPacket;
			switch(aRaw.iTypeCode)
			{
				case PUPPacket.COMPONENT_START:
					// Sub type 0 starts an impression, the others a segment of that kind.
					if(aRaw.iSubType == ClientEnumerations.COMPONENT_IMPRESSION)
						streamAssembler.impressionStarted(aRaw);
					else
						streamAssembler.segmentStarted(aRaw);
					break;

				case PUPPacket.ARTIFACT:
					streamAssembler.segmentArtifactReceived(aRaw);
					break;

				case PUPPacket.GEOMETRY:
					streamAssembler.geometryDefinitionReceived(aRaw);
					break;

				case PUPPacket.NAV_MAP:
					streamAssembler.navMapReceived(aRaw);
					break;

				case PUPPacket.GLYPH:
					engine.glyphReceived(aRaw);
					break;

				default:
					break;
			}
		}
		else if(aPacket instanceof PUPPayloadPacket)
			streamAssembler.payloadPacketReceived((PUPPayloadPacket)aPacket);
		else if(aPacket instanceof PUPDictPacket)
			engine.dictionaryReceived((PUPDictPacket)aPacket);
		else if(aPacket instanceof BackstackPacket)
			engine.backStackReceived((BackstackPacket)aPacket);
		else if(aPacket instanceof PUPCommsPacket)
		{
			PUPCommsPacket aComms = (PUPCommsPacket)aPacket;
			try
			{
				if(aComms.iType == PUPPacket.COMPONENT_END)
				{
					// Kind 0 ends an impression (with its sub type), any other kind a segment.
					if(aComms.iInt0 == ClientEnumerations.COMPONENT_IMPRESSION)
						streamAssembler.impressionCompleted(aComms.iInt1, aComms.iInt2);
					else
						streamAssembler.segmentCompleted(aComms.iInt1);
				}
				else
					engine.commsPacketReceived(aComms);
			}
			finally
			{
				// The Engine handles the packet within the call, so it goes back to the pool.
				PUPUnMarshaller.returnPacket(aComms);
			}
		}
	}

	// Callbacks of StreamAssembler and Transmitter

	public void impressionReceived(Impression aImpression) throws BiNuException
	{
		engine.impressionReceived(aImpression);
	}

	public void segmentReceived(SegmentBase aSegment) throws BiNuException
	{
		engine.segmentReceived(aSegment);
	}

	public void imageReceived(PUPPayloadPacket aPayload) throws BiNuException
	{
		engine.imageReceived(aPayload);
	}

	public void textPayloadReceived(PUPPayloadPacket aPayload) throws BiNuException
	{
		engine.textPayloadReceived(aPayload);
	}

	public void audioPayloadReceived(PUPPayloadPacket aPayload) throws BiNuException
	{
		engine.audioPayloadReceived(aPayload);
	}

	/**
	 * Errors of the send thread and the socket, and packet handling errors; ignored once stopped.
	 */
	public void handleException(Exception aException)
	{
		if(stopped)
			return;
		if(aException instanceof BiNuException)
			recovery.onBiNuException((BiNuException)aException);
		else
			recovery.onException(aException);
	}

	public void handleOutOfMemory(OutOfMemoryError aError)
	{
		if(!stopped)
			recovery.onOutOfMemoryError(aError);
	}

	// Sending

	public void sendLogin(String host, long loadId, long sessionId, int userId, boolean trusted, int width, int height,
			int scaleFactor, boolean scalePanels, boolean sendHiRes, int colourDepth, int screenCols, int screenRows,
			byte osCode, int osMinorVer, String userIdString, int clientVer, long clientBuild, String language,
			String szTimeZone, String szResolution, boolean bTouchDevice, boolean bIsKioskModel, String deviceId,
			long timeNow, long timeZoneOff, boolean bPrint, String szZoomFactor, String szUserAgent,
			short maxDownloadWidth, boolean emulate, String szPassword, boolean bReset, boolean skipPreferences)
			throws BiNuException
	{
		// Positional into Transmitter.login; its extra command (2nd) and procFeatures (32nd) are 0.
		transmitter.login(host, 0, loadId, sessionId, userId, trusted, width, height, scaleFactor, scalePanels,
				sendHiRes, colourDepth, screenCols, screenRows, osCode, osMinorVer, userIdString, clientVer,
				clientBuild, language, szTimeZone, szResolution, bTouchDevice, bIsKioskModel, deviceId, timeNow,
				timeZoneOff, bPrint, szZoomFactor, szUserAgent, maxDownloadWidth, 0, emulate, szPassword, bReset,
				skipPreferences);
	}

	public void sendSizeChangedNotification(int width, int height) throws BiNuException
	{
		transmitter.sendSizeChangedNotification(width, height);
	}

	public void sendPopupNavigationNotification(int parentBoxId) throws BiNuException
	{
		transmitter.sendNavNotification(parentBoxId, ClientEnumerations.NAV_NOTIFY_POPUP, false);
	}

	public void sendImpressionNavigationNotification(int impressionId, boolean isBack) throws BiNuException
	{
		transmitter.sendNavNotification(impressionId, ClientEnumerations.NAV_NOTIFY_IMPRESSION, isBack);
	}

	public void sendResetNotification(int action, int reason) throws BiNuException
	{
		transmitter.sendResetNotification(action, reason);
	}

	public void sendSegmentActionNotification(int segment) throws BiNuException
	{
		transmitter.sendNavNotification(segment, ClientEnumerations.NAV_NOTIFY_SEGMENT_ACTION, false);
	}

	public void sendLocationInfo(double latitude, double longitude) throws BiNuException
	{
		transmitter.sendLocationInfo(latitude, longitude);
	}

	public void sendPingRequest(int clientPingId) throws BiNuException
	{
		// No segment ids travel with the ping; the time is in seconds.
		transmitter.sendPingRequest(clientPingId, (int)(System.currentTimeMillis() / 1000), 0, null, 0);
	}

	public void sendStatus(int reason, long[] cacheStatii) throws BiNuException
	{
		transmitter.sendStatus(reason, cacheStatii);
	}

	public void sendGlyphRequests(int count, short[] glyphUrnIds) throws BiNuException
	{
		transmitter.requestGlyphs(count, glyphUrnIds);
	}

	public void sendPayloadRequests(int sendCount, short[] payloadUrnIds) throws BiNuException
	{
		transmitter.requestPayloads(sendCount, payloadUrnIds);
	}

	public void sendBackStackRequest(int currentImpressionId) throws BiNuException
	{
		transmitter.requestBackStack(currentImpressionId);
	}

	public void sendSegmentRequests(int count, short[] segmentUrnIds) throws BiNuException
	{
		transmitter.requestSegments(count, segmentUrnIds);
	}

	public void sendLogout() throws BiNuException
	{
		transmitter.logout();
	}

	public void sendParameter(int parameterId, int value) throws BiNuException
	{
		transmitter.sendParameter(parameterId, value);
	}

	public void sendImpressionRequest(int impressionId, boolean isBack) throws BiNuException
	{
		transmitter.requestImpression(impressionId, isBack);
	}

	public void sendDictionaryRequests(int count, short[] dictionaryUrnIds) throws BiNuException
	{
		transmitter.requestDictionaries(count, dictionaryUrnIds);
	}

	public void sendTextEntrySubmission(int formId, boolean escapeFlag, byte[] keyFlags, String[] charVals)
			throws BiNuException
	{
		transmitter.sendTextEntrySubmission(formId, escapeFlag, keyFlags, charVals);
	}

	public void sendFileUploadNotification(int ordinal, int size, String fileName, String mime) throws BiNuException
	{
		transmitter.sendFileUploadNotification(ordinal, size, fileName, mime);
	}

	public void sendStatistics(int[][] stats) throws BiNuException
	{
		transmitter.sendStatistics(stats);
	}

	public void sendErrorNotification(int errCode, String message, String stacktrace)
	{
		transmitter.sendErrorNotification(errCode, message, stacktrace);
	}

	public void sendLTSResetNotification() throws BiNuException
	{
		transmitter.sendLTSResetNotification(ClientEnumerations.LTS_RESET_RSN_STORE_FULL);
	}
}
