/*
 * Rebuilds streamed content: impressions and segments are built on two small stacks as their
 * start, part and end packets arrive, and partitioned payloads are joined part by part. A pair of
 * states, currentState and lastState, decides whether geometry and nav-map packets go to the top
 * impression or the top segment, and is restored one level when a segment ends. Finished
 * impressions, segments and payloads go to CommsSys, and compressed payloads are unzipped and fed
 * back through commsSys.processBytes. Every method except the constructor is synchronized on this
 * object, and reset drops all partial work.
 */
package net.belralia.client.comms;

import net.belralia.client.ADTStack;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.Utilities;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

public class StreamAssembler
{
    /**
     * Assembly states; geometry and nav-map packets are dropped while the state is IDLE.
     */
    private static final int                IDLE                   = 0;
    
    private static final int                ASSEMBLING_IMPRESSION  = 1;
    
    private static final int                ASSEMBLING_SEGMENT     = 2;
    
    private CommsSys                        commsSys;
    
    /**
     * Both stacks are created with size 2; a start packet that arrives while a stack reports full
     * is ignored.
     */
    private ADTStack                        impressionConstructionStack;
    
    private ADTStack                        segmentConstructionStack;

    /**
     * lastState keeps a single level of history, which segmentCompleted uses to go back to the
     * state active before the segment began.
     */
    private volatile int                    lastState;
    
    private volatile int                    currentState;

    /**
     * The partitioned payload being joined, holding the bytes of parts 0..n received so far; null
     * means no partition is in progress.
     */
    private PUPPayloadPacket                constructionPacket;
    
    public StreamAssembler(CommsSys theCommsSys)
    {
        
        commsSys = theCommsSys;
        
        impressionConstructionStack = new ADTStack(2);
        segmentConstructionStack = new ADTStack(2);
        
        lastState = IDLE;
        currentState = IDLE;
    
    }

    /**
     * Unzips a compressed-packets payload and passes the bytes to commsSys.processBytes; a null
     * result from unzip is dropped without error.
     */
    private synchronized void inflatePacketPayload(PUPPayloadPacket thePayload) throws BiNuException
    {
        byte[] deflatedBytes = thePayload.iPayloadData;
        byte[] realBytes = Utilities.unzip(deflatedBytes);
        if(realBytes != null)
            commsSys.processBytes(realBytes, realBytes.length);
    }
    
    /**
     * Clears constructionPacket before dispatching, so no delivered payload stays behind as
     * partial state; an unknown type throws ERROR_INVALID_PAYLOAD_TYPE after that clear.
     */
    private synchronized void raisePayloadEvent(PUPPayloadPacket thePayload) throws BiNuException
    {
        constructionPacket = null;
        if(thePayload.isImage())
            commsSys.imageReceived(thePayload);
        else if(thePayload.isText())
            commsSys.textPayloadReceived(thePayload);
        else if(thePayload.isCompressedPackets())
            inflatePacketPayload(thePayload);
        else if(thePayload.isAudio())
            commsSys.audioPayloadReceived(thePayload);
        else
            throw new BiNuException(ErrorCodes.ERROR_INVALID_PAYLOAD_TYPE);
    }
    
    /**
     * Sends the packet to the top of whichever stack the current state names; in IDLE, or when the
     * top is null, the packet is dropped.
     */
    public synchronized void geometryDefinitionReceived(PUPRawPacket theRawPacket)
    {
        switch(currentState)
        {
            case ASSEMBLING_SEGMENT:
                
                SegmentBase aSegment = (SegmentBase)segmentConstructionStack.peek();
                if(aSegment != null)
                    aSegment.addGeometryDefinition(theRawPacket);
                
                break;
            
            case ASSEMBLING_IMPRESSION:
                
                Impression anImpression = (Impression)impressionConstructionStack.peek();
                if(anImpression != null)
                    anImpression.addGeometryDefinition(theRawPacket);
                
                break;
            
            case IDLE:
            default:
                
                // Do nothing
                break;
        }
    }
    
    /**
     * Pops until it finds the impression with this id and discards any entries above it; for
     * example, with 5 pushed before 7, completing 5 pops and drops 7 first. On a match the state
     * becomes IDLE and the impression is delivered; with no match every popped entry is discarded
     * and the state stays as it was.
     */
    public synchronized void impressionCompleted(int theImpressionId, int theImpressionSubType) throws BiNuException
    {
        Impression anImpression = null;
        
        boolean aContinue = true;
        Object anObject = impressionConstructionStack.popObject();
        while(anObject != null && aContinue)
        {
            anImpression = (Impression)anObject;
            if(anImpression.iId == theImpressionId)
            {
                aContinue = false;
                anImpression.iImpressionSubType = theImpressionSubType;
                // IDLE is set directly here instead of being restored from lastState, as
                // segmentCompleted does.
                lastState = currentState;
                currentState = IDLE;
                commsSys.impressionReceived(anImpression);
            }
            else
            {
                anImpression = null;
                anObject = impressionConstructionStack.popObject();
            }
        }
    }
    
    public synchronized void impressionStarted(PUPRawPacket theRawPacket) throws BiNuException
    {
        // When the stack is not full, the new impression becomes the target for geometry and
        // nav-map packets.
        if(!impressionConstructionStack.isFull())
        {
            Impression anImpression = new Impression(theRawPacket);
            impressionConstructionStack.push(theRawPacket.iId, anImpression);
            
            lastState = currentState;
            currentState = ASSEMBLING_IMPRESSION;
        }
    }
    
    public synchronized void navMapReceived(PUPRawPacket theRawPacket)
    {
        switch(currentState)
        {
            case ASSEMBLING_SEGMENT:
                
                SegmentBase aSegment = (SegmentBase)segmentConstructionStack.peek();
                if(aSegment != null)
                    aSegment.addNavMap(theRawPacket);
                
                break;
            
            case ASSEMBLING_IMPRESSION:
                
                Impression anImpression = (Impression)impressionConstructionStack.peek();
                if(anImpression != null)
                    anImpression.addNavMap(theRawPacket);
                
                break;
            
            case IDLE:
            default:
                
                // Do nothing
                break;
        }
    }

    /**
     * Unpartitioned payloads are delivered at once. A partition starts only with part 0, and later
     * parts are joined only if they carry the same id and the next index; a same-id part out of
     * order is dropped while the partial stays. A part 0 with a new id replaces the partial, and
     * any other stray part is dropped.
     */
    public synchronized void payloadPacketReceived(PUPPayloadPacket thePayloadPkt) throws BiNuException
    {
        try
        {       
            if(!thePayloadPkt.iIsPartitioned)
            {
                raisePayloadEvent(thePayloadPkt);
            }
            else if(constructionPacket == null)
            {
                if(thePayloadPkt.iPartIndx == 0)
                    constructionPacket = thePayloadPkt;
            }
            else
            {                                      
                if(thePayloadPkt.iId == constructionPacket.iId)
                {                       
                    // Packet part is not (or no longer) out of sequence..
                    if(thePayloadPkt.iPartIndx == constructionPacket.iPartIndx+1)
                    {
                        // Complete construction packet data...
                        thePayloadPkt.iNumParts     = constructionPacket.iNumParts;
                        // Copied forward from the stored partial, which began as part 0, so every
                        // later part ends up with part 0's size, colour and type fields.
                        thePayloadPkt.iWidth        = constructionPacket.iWidth;
                        thePayloadPkt.iHeight       = constructionPacket.iHeight;
                        thePayloadPkt.iIsHighColor  = constructionPacket.iIsHighColor;
                        thePayloadPkt.iUsesAlpha    = constructionPacket.iUsesAlpha;
                        thePayloadPkt.iPayloadType  = constructionPacket.iPayloadType;
                        
                        // Reassemble data fragments into a complete packet...
                        thePayloadPkt.iPayloadLength += constructionPacket.iPayloadLength;
                        // Lengths add up: with 3 parts of 100, 100 and 50 bytes the joined array
                        // is 200 after part 1 and 250 after part 2, and index 2 = iNumParts-1 then
                        // triggers delivery.
                        byte[] aByteArray = new byte[thePayloadPkt.iPayloadLength];
                        // The earlier bytes go first, and this part's bytes are placed right after
                        // them.
                        System.arraycopy(constructionPacket.iPayloadData, 0, aByteArray, 0, constructionPacket.iPayloadData.length);
                        System.arraycopy(thePayloadPkt.iPayloadData, 0, aByteArray, constructionPacket.iPayloadData.length, thePayloadPkt.iPayloadData.length);
                        thePayloadPkt.iPayloadData = aByteArray;
                        
                        // Reassembly complete; Raise event/cache packet - otherwise store again
                        if(thePayloadPkt.iPartIndx == (constructionPacket.iNumParts-1))
                            raisePayloadEvent(thePayloadPkt);
                        else
                            constructionPacket = thePayloadPkt;
                    }
                }
                else
                {
                    if(thePayloadPkt.iPartIndx == 0)
                        constructionPacket = thePayloadPkt;
                }
            }       
        }
        catch(OutOfMemoryError ooMEx)
        {
            throw ooMEx;
        }
        catch(BiNuException be)
        {
            throw be;
        }
    }
    
    /**
     * Partial impressions, segments and payloads are discarded without being delivered.
     */
    public synchronized void reset()
    {
        impressionConstructionStack.reset();
        segmentConstructionStack.reset();
        constructionPacket  = null;
        lastState 			= IDLE;
        currentState 		= IDLE;
    }
    
    /**
     * Added to the top segment whatever the current state; with no segment in progress the packet
     * is dropped.
     */
    public synchronized void segmentArtifactReceived(PUPRawPacket theRawPacket)
    {
        SegmentBase aSegment = (SegmentBase)segmentConstructionStack.peek();
        if(aSegment != null)
            aSegment.addRawPacket(theRawPacket);
    }
    
    /**
     * Uses the same pop-until-match as impressionCompleted, but on a match it swaps currentState
     * and lastState: IDLE, then an impression, then a segment, then this completion leaves
     * ASSEMBLING_IMPRESSION. Only one level is kept, so after two nested segments the outer one's
     * completion leaves ASSEMBLING_SEGMENT.
     */
    public synchronized void segmentCompleted(int theSegmentId) throws BiNuException
    {
        SegmentBase aSegment = null;
        
        boolean aContinue = true;
        Object anObject = segmentConstructionStack.popObject();
        while(anObject != null && aContinue)
        {
            aSegment = (SegmentBase)anObject;
            if(aSegment.getId() == theSegmentId)
                aContinue = false;
            else
            {
                aSegment = null;
                anObject = segmentConstructionStack.popObject();
            }
        }
        
        if(aSegment != null)
        {
            // Return to the state that was active before the segment started
            int aNextState = lastState;
            lastState = currentState;
            currentState = aNextState;
            commsSys.segmentReceived(aSegment);
        }
    }

    public synchronized void segmentStarted(PUPRawPacket theRawPacket) throws BiNuException
    {
        try
        {
            if(!segmentConstructionStack.isFull())
            {
                // Utilities.createSegment can return null, in which case nothing is pushed and the
                // state is unchanged.
                SegmentBase aSegment = Utilities.createSegment(theRawPacket);
                if(aSegment != null)
                {
                    segmentConstructionStack.push(theRawPacket.iId, aSegment);
                    
                    lastState = currentState;
                    currentState = ASSEMBLING_SEGMENT;
                }
            }
        }
        catch(BiNuException be)
        {
            throw be;
        }
    }
}
