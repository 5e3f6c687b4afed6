package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public class ReplaceableSegment extends SegmentBase {

    // Constants for parsing data-
    private static final int REPLACEABLE_SEGMENTID_SIZE = 12;
    /**
     * Bit layout: 7 skipped, 12 id, 12 replacement id, 3 duration type and 6 duration, giving 40
     * bits, which is exactly the 5 bytes of MIN_PKT_LENGTH_BYTES.
     */
    private static final int DURATION_TYPE_SIZE = 3;
    private static final int DURATION_SIZE = 6;
    private static final int ID_SIZE = 12;
    private static final int ID_OFFSET = 7;

    // Minimum packet length
    private static final int MIN_PKT_LENGTH_BYTES = 5;

    public boolean isValid;   // valid or not     - it can mean that the segment is being deleted

    // Data send by the server
    public int iReplacementSegId;
    public int iDurationType;
    public int iDuration;

    // Construct instance from a raw packet extracted from a screen build
    public ReplaceableSegment(PUPRawPacket rawPacket) throws BiNuException {
        super(ClientEnumerations.COMPONENT_REPLACEMENT);
        extractFromRaw(rawPacket, this);
    }

    // Create an instance from a raw packet
    private static void extractFromRaw(PUPRawPacket rawPacket, ReplaceableSegment replaceableSeg) throws BiNuException {

        ByteBuf buf = null;

        try {
            replaceableSeg.rawPacketData = rawPacket.getBytes();
            buf = MainPool.getByteBuffer();
            buf.initialise(replaceableSeg.rawPacketData);

            // Skips the leading 7 bits so the id starts at bit offset 7, the same offset makeRaw
            // peeks.
            buf.readBits(ID_OFFSET);
            replaceableSeg.iId = buf.readBits(ID_SIZE);
            replaceableSeg.iReplacementSegId = buf.readBits(REPLACEABLE_SEGMENTID_SIZE);
            replaceableSeg.iDurationType = buf.readBits(DURATION_TYPE_SIZE);
            replaceableSeg.iDuration = buf.readBits(DURATION_SIZE);

            // Set only after every field has been read without error.
            replaceableSeg.isValid = true;

            // Zero packets as it is possible to inflate a single packet
            // more than once
            replaceableSeg.setPacketCount(0);

        } catch (BiNuException ex) {

            // fix to ensure client does not crash if server sends a
            // segment with invalid packet length
            if (ex.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW) {

                // raise BiNuException code -48
                throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "ReplaceableSegment.extractFromRaw");
            }
            else throw ex;

        }
        catch (OutOfMemoryError oom) {
            // The pooled buffer is returned in finally on every exit, including after the -3 remap
            // to -48.
            throw oom;
        }
        finally {
            MainPool.returnByteBuffer(buf);
        }
    }

    // Create a ReplaceableSegment raw packet from the current bit iHead position in an instance of ByteBuf
    public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf buf, int len) throws BiNuException {

        PUPRawPacket retValue = null;

        // ---------------------------------------------------------------
        // Create a ReplaceableSegment packet iff enough data is available
        // ---------------------------------------------------------------
        if (len >= MIN_PKT_LENGTH_BYTES) {

            // Returns null when fewer than 5 bytes are available. In that case readBytes is never
            // called.
            try {
                // Read the segment id from the bit buffer
                int id = buf.peekBits(ID_SIZE, ID_OFFSET);

                // Copy minimum length bytes from this segment
                byte[] copy = new byte[MIN_PKT_LENGTH_BYTES];
                // Copies exactly the fixed 5-byte segment. The id was taken from these same bytes
                // just before.
                buf.readBytes(copy, MIN_PKT_LENGTH_BYTES);

                // Create a PUPRawPacket using the copied data
                retValue = new PUPRawPacket();
                retValue.initialise(id, typeCode, subType, copy);
            }
            catch (BiNuException ex) {
                // fix to ensure client does not crash if server sends a
                // segment with invalid encoded int length size
                if (ex.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW) {
                    
                    // raise BiNuException code -48
                    throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "ReplaceableSegment.makeRaw");
                }
                else throw ex;

            }

        }

        return retValue;
    }

}
