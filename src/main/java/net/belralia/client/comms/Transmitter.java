/*
 * Sends client packets to the server from a background thread. Each send and request method
 * marshals its arguments with PEPMarshaller and adds the bytes to a bounded queue, and run takes
 * them off one at a time and writes them to the socket. Queue access and the wait/notify handshake
 * use this object's monitor, while each socket write holds the socket's monitor. start launches
 * the thread once, and stop ends it, sends whatever is still queued from the caller's thread and
 * clears the queue; logout is the one sender that skips the queue.
 */
package net.belralia.client.comms;

import net.belralia.client.ADTQueue;
import net.belralia.client.Statistics;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class Transmitter implements Runnable
{
    /**
     * Capacity passed to the send queue; while the queue is full, addToSendQueue enqueues nothing.
     */
    private static final int	SEND_QUEUE_SIZE = 30;
    
    private Thread              sendThread;
    
    private CommsSys            commsSys;
    
    private ICommsSocket        socket;
    
    /**
     * True from construction until start runs and again once stop is called; start and run's loop
     * both check it.
     */
    private boolean             stopped;
    
    private ADTQueue            sendQueue;
    
    /**
     * Last id given to a queued packet; it starts at -1 so the first packet gets 0.
     */
    private int                 localPacketId = -1;

    public Transmitter(CommsSys theCommsSys, ICommsSocket theSocket)
    {
        commsSys 	= theCommsSys;
        socket 		= theSocket;
        sendQueue 	= new ADTQueue(SEND_QUEUE_SIZE);
        stopped 	= true;
    }
    
    /**
     * Enqueues the packet and wakes the sending thread. Ids run 0, 1, 2 and so on and wrap: at
     * Integer.MAX_VALUE - 1 the next increment gives MAX_VALUE, which % MAX_VALUE turns into 0, so
     * ids never go negative. On a full queue it returns false, and the callers here ignore that
     * result, so such a packet is not sent.
     */
    private synchronized boolean addToSendQueue(byte[] thePacket) 
    {    	
    	boolean aResult = false;
    	
    	try 
    	{
    		if(!sendQueue.isFull()) 
    		{
    			localPacketId = (++localPacketId)%Integer.MAX_VALUE;
    			aResult = sendQueue.enqueue(localPacketId, -1, thePacket);	    		
    			notify();
    		}
    	} 
    	catch(Exception e) 
    	{
    		e.printStackTrace();
    	}
    	return aResult;
    }
    
    /**
     * Empties the queue on the calling thread; stop uses it after telling the sender to stop. An
     * error ends the flush early, and any packets still queued are then cleared by stop's reset.
     */
    private synchronized void flushQueue() 
    {    	
    	try 
    	{
    		while(!sendQueue.isEmpty()) 
    		{
    			Object anObject = sendQueue.dequeueObject();
    			if(anObject != null) 
    			{
    				byte[] aPacket = (byte[])anObject;
    				sendPacket(aPacket);
    			}
    		}
    	} 
    	catch(OutOfMemoryError ooE) { /* Do nothing... */ }
    	catch(Exception e) { /* Do nothing... */ }
    }
    
    /**
     * Writes one packet at a time under the socket's lock, not this object's, so callers can
     * enqueue during a slow write.
     */
    private void sendPacket(byte[] thePacket)
    {
        synchronized(socket)
        {
            // The counters are updated inside the socket lock, so run, flushQueue and logout do
            // not interleave their updates here.
            Statistics.numberPacketsSent++;
            Statistics.numberBytesSent+= thePacket.length;
            // Transmit.
            long aStartTime = System.currentTimeMillis();
            // Elapsed wall-clock milliseconds around the transmit call are added to
            // totalTimeCommsWrites.
            socket.transmit(thePacket, thePacket.length);
            long anEndTime = System.currentTimeMillis();
            Statistics.numberCommsWrites++;
            Statistics.totalTimeCommsWrites += (anEndTime - aStartTime);
        }
    }
    
    /**
     * Discards queued packets and restarts the ids so the next packet gets 0; holding this
     * object's lock keeps it from interleaving with an enqueue or with a take in run.
     */
    public synchronized void clearSendQueue() 
    {
    	sendQueue.reset();
    	localPacketId = -1;
    }
    
    public void login(String theHost, int theCommand, long theLoadId, long theSessionId, int theUserId,
            boolean theTrusted, int theWidth, int theHeight, int theScaleFactor, boolean theScalePanels,
            boolean theSendHiRes, int theColourDepth, int theScreenCols, int theScreenRows, byte theOsCode,
            int theOsMinorVer, String theUserIdString, int theClientVer, long theClientBuild, String theLanguage,
            String theTimeZone, String theResolution, boolean theTouchDevice, boolean theIsKioskModel,
            String theDeviceId, long theTimeNow, long theTimeZoneOff, boolean thePrint, String theZoomFactor,
            String theUserAgent, short theMaxDownloadWidth, int theProcFeatures, boolean theEmulate,
            String thePassword, boolean theReset, boolean theSkipPreferences) throws BiNuException
    {
        // theScaleFactor is narrowed to short, so values above 32767 wrap; for example 40000
        // becomes -25536.
        byte[] aPacket = PEPMarshaller.marshalLogin(theHost, theCommand, theLoadId, theSessionId, theUserId,
                theTrusted, theWidth, theHeight, (short)theScaleFactor, theScalePanels, theSendHiRes,
                theColourDepth, theScreenCols, theScreenRows, theOsCode, theOsMinorVer, theUserIdString,
                theClientVer, theClientBuild, theLanguage, theTimeZone, theResolution, theTouchDevice,
                theIsKioskModel, theDeviceId, theTimeNow, theTimeZoneOff, thePrint, theZoomFactor, theUserAgent,
                theMaxDownloadWidth, theProcFeatures, theEmulate, thePassword, theReset, theSkipPreferences);
        addToSendQueue(aPacket);
    }
    
    /**
     * Writes the logout packet at once on the caller's thread, ahead of anything still queued, and
     * ignores marshalling failures.
     */
    public void logout()
    {
		try 
		{			
			byte[] aPacket = PEPMarshaller.marshalLogoutEvent();
	        sendPacket(aPacket);
		} 
		catch(BiNuException e) { /* Do nothing... */ }
    }
    
    public void requestBackStack(int theImpressionId) throws BiNuException
    {
        // The impression id is narrowed to short and sent as a list of one id; requestImpression
        // below does the same and also passes the back flag.
        byte[] aPacket = PEPMarshaller.marshalResourceRequest(ClientEnumerations.REQUEST_BACKSTACK, 1, new short[]
        { (short)theImpressionId });
        addToSendQueue(aPacket);
    }
    
    public void requestDictionaries(int theNumberOfIds, short[] theIds) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalResourceRequest(ClientEnumerations.REQUEST_DICTIONARY, theNumberOfIds, theIds);
        addToSendQueue(aPacket);
    }
    
    public void requestGlyphs(int theNumberOfIds, short[] theIds) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalResourceRequest(ClientEnumerations.REQUEST_GLYPH, theNumberOfIds, theIds);
        addToSendQueue(aPacket);
    }
    
    public void requestImpression(int theImpressionId, boolean isBackRequest) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalResourceRequest(ClientEnumerations.REQUEST_IMPRESSION, 1, new short[]
        { (short)theImpressionId }, isBackRequest);
        addToSendQueue(aPacket);
    }
    
    public void requestPayloads(int theNumberOfIds, short[] theIds) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalResourceRequest(ClientEnumerations.REQUEST_PAYLOAD, theNumberOfIds, theIds);
        addToSendQueue(aPacket);
    }
    
    public void requestSegments(int theNumberOfIds, short[] theIds) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalResourceRequest(ClientEnumerations.REQUEST_SEGMENT, theNumberOfIds, theIds);
        addToSendQueue(aPacket);
    }
    
    /**
     * Holds this object's lock only to wait for and take the next packet, and writes it without
     * the lock, so callers that enqueue do not wait for the socket.
     */
    @Override
    public void run()
    {
        // An interrupt from stop reaches wait as InterruptedException, which is ignored, and the
        // loop then exits because stopped is set.
        while(!stopped)
        {
            try
            {
                Object anObject;
                synchronized(this)
                {
                    // wait releases this monitor so addToSendQueue can enqueue and notify; after
                    // waking, stopped is checked before taking, so a stop during the wait ends the
                    // thread without a send.
                    if(sendQueue.isEmpty())
                        wait();
                
                    if(stopped)
                        return;
                
                    anObject = sendQueue.dequeueObject();
                }
                if(anObject != null)
                {
                    byte[] aPacket = (byte[])anObject;
                    sendPacket(aPacket);
                }
            }
            catch(OutOfMemoryError ooMEx)
            {
            	// Errors are passed to CommsSys and the loop keeps running, since only stopped
            	// ends it.
            	commsSys.handleOutOfMemory(ooMEx);
            }
            // Interrupted while waiting; stay quiet...
            catch(InterruptedException ioEx)
            {
                // Do nothing.
            }
            catch(Exception ex)
            {
            	commsSys.handleException(ex);
            }
            finally
            {
                // Yields after every pass, whether it sent, woke idle or failed.
                Thread.yield();
            }
        }
    }
    
	/**
	 * Catches Throwable, so reporting an error can never raise another one to the caller.
	 */
	public void sendErrorNotification(int theErrorCode, String theMessage, String theStackTrace) 
	{
		try 
		{		
			byte[] aPacket = PEPMarshaller.marshalErrorNotification(theErrorCode, theMessage, theStackTrace);
			addToSendQueue(aPacket);
		} 
		catch(Throwable thr) { /* Do nothing... */ }
	}
    
    public void sendFileUploadNotification(int theOrdinal, int theSize, String theFileName, String theMimeType) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalFileUploadNotification(theOrdinal, theSize, theFileName, theMimeType);
        addToSendQueue(aPacket);
    }
    
    public void sendLTSResetNotification(int theResetMode) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalLTSResetNotification(theResetMode);
        addToSendQueue(aPacket);
    }
    
    public void sendLocationInfo(double theLatitude, double theLongitude) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalLocationInfo(theLatitude, theLongitude);
        addToSendQueue(aPacket);
    }
    
    public void sendNavNotification(int theComponentId, int theNotifyType, boolean isBack) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalNavigationNotification(theComponentId, theNotifyType, isBack);
        addToSendQueue(aPacket);
    }
    
    public void sendParameter(int theParameterId, int theValue) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalGetParameter(theParameterId, theValue);
        addToSendQueue(aPacket);
    }
    
    public void sendPingRequest(int theId, int theSecs, int theCount, int[] theIds, int theIntsPerEntry)
            throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalPingRequest(theId, theSecs, theCount, theIds, theIntsPerEntry);
        addToSendQueue(aPacket);
    }
    
    public void sendPreLoginHTTP(String theHost, long theLoadId) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalPreLogin(theHost, theLoadId);
        addToSendQueue(aPacket);
    }
    
    public void sendResetNotification(int theResetAction, int theResetReason) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalResetCommand(theResetAction, theResetReason);
        addToSendQueue(aPacket);
    }
    
    public void sendSizeChangedNotification(int theWidth, int theHeight) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalSizeChangedEvent(theWidth, theHeight);
        addToSendQueue(aPacket);
    }
    
	public void sendStatistics(int[][] statsData) throws BiNuException
	{
	    byte[] aPacket = PEPMarshaller.marshalStatisticsSet(statsData);
	    addToSendQueue(aPacket);
	}
    
    public void sendStatus(int theReason, long[] theCacheStatii) throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalStatus(theReason, theCacheStatii);
        addToSendQueue(aPacket);
    }
    
    public void sendTextEntrySubmission(int theImpressionId, boolean isCancellation, byte[] theTextEntryIds, String[] theTexts)
            throws BiNuException
    {
        byte[] aPacket = PEPMarshaller.marshalTextEntrySubmission(theImpressionId, isCancellation, theTextEntryIds, theTexts);
        addToSendQueue(aPacket);
    }

    public void start()
    {
        // A second start while running does nothing, and the constructor leaves stopped true so
        // the first start goes through.
        if(stopped)
        {
            stopped = false;
            sendThread = new Thread(this, "Transmitter");
            sendThread.start();
        }
    }
    
    public void stop()
    {
        // Order matters: set the flag, interrupt the thread out of wait, then send the rest of the
        // queue on this thread and clear it. A packet the sender has already taken is still
        // written by that thread.
        stopped = true;
        if(sendThread != null)
        {
            try
            {
                sendThread.interrupt();
            }
            catch(Exception ex)
            {
                // Thread is dead; Continue...
            }
            finally
            {
                sendThread = null;
            }
        }
        
        // sendPacket writes one packet at a time, so the flush waits for a write in progress.
        flushQueue();               // Send all remaining traffic to remote host, if enqueued...
        sendQueue.reset();
        // Ids restart so that after a later start the next packet gets 0.
        localPacketId	= -1;
    }	
}
