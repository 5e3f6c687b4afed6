/*
 * Declares the client engine's operations for other client code. They cover impression navigation
 * and its id history, and looking up cached images, impressions, payloads, segments and
 * dictionaries by id. They also cover requesting such items in batches, submitting user input and
 * notifications, and driving start-up, resume, reset and shutdown. Most of the operations that
 * communicate or change state declare BiNuException.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;

public interface IEngine
{
	/**
	 * Three impression ids are exposed separately: the current one, the previous one and the
	 * requested one.
	 */
	public int     getCurrentImpressionId();
	public int     getPreviousImpressionId();
	public int     getRequestedImpressionId();
	public EnvironmentDesciptor getEnvironmentDescriptor();
    public int     getNextImpressionIdFromBackStack();
	public void    tripReset();
	public void		captureStatistics();
    public Img     getImage( int aImageId );
	public boolean hasTouchScreen();
	public void    initialise() throws BiNuException;
	public void    shutDownCommsSys() throws BiNuException;
	public void sendPingRequest( int aId ) throws BiNuException;
	public void    sendStatusUpdate();
	public void    shutDownStorageSys( boolean aPermanent ) throws BiNuException;
    public void    sendLogout() throws BiNuException;
    public void    resume() throws BiNuException;
    public void    play( PUPPayloadPacket aPayload ) throws BiNuException;
    public long  getDeviceId();
    public void    sizeChanged( int width, int height ) throws BiNuException;
	public void    onFirstRenderAchieved();
	public Impression      getImpression( int aId );
	public PUPPayloadPacket      getPayload( int aId );
	public SegmentBase getSegment( int aId );
	public PUPDictPacket getDictionary( int aId );

	public void    onClientStateChanged( int aState );

	public void requestImpression( int aImpId, boolean aIsBackRequest ) throws BiNuException;
    /**
     * Each batch request pairs a count with an array of short ids.
     */
    public void requestSegments( int aCount, short[] aSegList ) throws BiNuException;
    public void requestGlyphs( int aCount, short[] aGlyphSet ) throws BiNuException;
    public void requestPayloads( int aCount, short[] aPayloadSet ) throws BiNuException;
    public void requestDictionaries( int aCount, short[] aDictSet ) throws BiNuException;
    public void requestBackStack() throws BiNuException;

    public void    submitTextEntry( int aImpressionId, boolean aIsAction, byte[] aFieldTypes, String[] aValues ) throws BiNuException;
    public void onImpressionPreNavigation( Impression aImp, boolean aIsBackNav );
    public void onImpressionPostNavigation( boolean aIsBackNav ) throws BiNuException;
    /**
     * A reset is split into start, end and completion calls, and the start and end calls each
     * carry an action code and a reason code.
     */
    public void endSystemReset( int aResetAction, int aResetReason ) throws BiNuException;
    public void startSystemReset( int aResetAction, int aResetReason ) throws BiNuException;
    public void completeSystemReset();
    public void onShutDownStarted() throws BiNuException;
    public void onShutDownCompleted() throws BiNuException;
    public void submitFileUploadNotification( int aSegmentId, int aMaxLen, String aMime,  String aName ) throws BiNuException;
    public void sendSegmentActionNotification( int aSegmentId ) throws BiNuException;
    public void sendPopupNavigationNotification( int aPopupImpressionId ) throws BiNuException;
    /**
     * Like sendStatusUpdate, this declares no checked exception, so callers need no try block.
     */
    public void sendErrorNotification( int aErrCode, String aMsg, String aTitle  );
}
