package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPImpressionPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/**
 * Represents what a user experiences when we "go to a page", or
 * perform a navigation action, it's the content of the screen.
 * 
 */
public class Impression extends Component
{
    private PUPImpressionPacket startPacket;
    public int iX;
    public int iY;
    public int iImpressionSubType = ClientEnumerations.IMPRESSION_TYPE_STANDARD;
	public boolean iExpiresOnUse;
	public boolean iHasExpired;
    public boolean iIsBackRequest;

    public Impression( int aImpId )
    {
        super(ClientEnumerations.COMPONENT_IMPRESSION);
        this.iId = aImpId;
        iExpiresOnUse = false;
        iHasExpired = false;
    }

    public int getCacheGroupType()
    {
        return 3;
    }

    /**
     * Constructs an impression based on its raw start packet.
     * 
     * @param aStartPkt Defines the Impression's identifier and flags.
     * @throws BiNuException
     */

    public Impression( PUPRawPacket aStartPkt ) throws BiNuException
    {
        super(ClientEnumerations.COMPONENT_IMPRESSION);
        // The startPacket field stays null here, so getStartPacket and getSegmentInfo need
        // prepare() to have run first.
        iStartPacketRaw = aStartPkt;

        // Start packet inflated to find the impression identifier.
        PUPImpressionPacket startPkt = (PUPImpressionPacket)iStartPacketRaw.inflate();

        // Set the essentials up front.
        iId = startPkt.iId;

        iIsBackRequest = startPkt.iIsBackRequest;

        iExpiresOnUse = startPkt.iExpiresOnUse;

        iHasExpired = false;
    }
    
    public byte[] getBytes() throws BiNuException
    {
    	return( null );
    }

    public void load( byte[] pData ) throws BiNuException
    {
    }
    
    public int[] getSegmentInfo()
    {
    	return( startPacket.iSegs );
    }

    public PUPImpressionPacket getStartPacket()
    {
    	return( startPacket );
    }

	// Form a properly structured instance of this instance.
	//
	public void prepare() throws BiNuException
	{
		// The start packet is inflated only once, and later calls reuse it.
		if( startPacket == null )
		{
			startPacket = (PUPImpressionPacket)iStartPacketRaw.inflate();
		}
		
		this.iId = startPacket.iId;
	}

    /**
     * All three raw packets are stored before prepare() so that the start packet can be inflated.
     */
    public void setAndPrepare( PUPRawPacket aStartPkt, PUPRawPacket aNavMapPkt, PUPRawPacket aDefPkt ) throws BiNuException
    {
		this.iStartPacketRaw = aStartPkt;
		this.iNavMapPacketRaw = aNavMapPkt;
        this.iGeometryPacketRaw = aDefPkt;
		// a new start packet is inflated again
		this.startPacket = null;

		prepare();
    }


    public long totalSizeInBytes()
    {
    	// The size is 8 bytes plus the start packet, 5 bytes plus the length for each optional
    	// packet, and 1 more byte. A 20-byte start packet with a 30-byte key map gives 8 + 20 + 5
    	// + 30 + 1 = 64.
    	long size = 8L + iStartPacketRaw.getBytes().length;
    	
    	if( hasKeyMap() ) size += 5L + this.iNavMapPacketRaw.getBytes().length;

    	if( hasGeometryDefinition()) size += 5L + this.iGeometryPacketRaw.getBytes().length;
    	
    	size += 1L;
    	
    	return( size );
    }
}
