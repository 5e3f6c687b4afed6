package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * Scroll area holding a list of child segment ids. The 7-bit count allows at most 127 children.
 */
public class ScrollArea extends SegmentBase {

    // General segment members
    public int[] iSegs;

    // Segment specific members-
    public int  iHStepSize;
    public int  iVStepSize;
    public int  iNumSegs;
    public int  iVirtualWidth;
    public int  iVirtualHeight;
    public int  iMode;
    public boolean iHasVariableHeightChildren;

    // Values for iMode
    public static final int SCROLL_PIXELS = 0;
    public static final int SCROLL_SEG_HIGHLIGHT = 1;
    public static final int SCROLL_SEG_NO_HIGHLIGHT = 2;

    // Constants defining the sizes and offsets
    // of the fixed size fields
    protected static final int ID_OFFSET = 7;
    protected static final int ID_SIZE = 12;
    protected static final int WIDTH_SIZE = 12;
    protected static final int HEIGHT_SIZE = 12;
    protected static final int MODE_SIZE = 2;
    protected static final int HORIZONTAL_STEP_SIZE = 12;
    protected static final int VERTICAL_STEP_SIZE = 12;
    /**
     * 69 = 7 + 12 + 12 + 12 + 2 + 12 + 12, which puts the count field straight after the vertical
     * step.
     */
    protected static final int SEGMENT_COUNT_OFFSET = 69;
    protected static final int SEGMENT_COUNT_SIZE = 7;
    protected static final int VIRTUAL_WIDTH_SIZE = 16;
    protected static final int VIRTUAL_HEIGHT_SIZE = 16;
    // Constants defining the number of bits used to represent some
    // base data. This number does not include the bits
    // required for the child segment ids
    private static final int BASE_SIZE_BITS =
        ID_OFFSET + ID_SIZE + WIDTH_SIZE + HEIGHT_SIZE + MODE_SIZE + HORIZONTAL_STEP_SIZE + VERTICAL_STEP_SIZE + SEGMENT_COUNT_SIZE + VIRTUAL_WIDTH_SIZE + VIRTUAL_HEIGHT_SIZE;

    /**
     * Bytes needed to reach the end of the count field: (76 + 7) >> 3 = 10.
     */
    private static final int MIN_BYTES_SEGMENT_COUNT =
        ((ID_OFFSET + ID_SIZE + WIDTH_SIZE + HEIGHT_SIZE + MODE_SIZE + HORIZONTAL_STEP_SIZE + VERTICAL_STEP_SIZE + SEGMENT_COUNT_SIZE + 7) >> 3);

    // Construct instance from a raw packet extracted from a screen build
    public ScrollArea(PUPRawPacket rawPacket) throws BiNuException {
        super(ClientEnumerations.COMPONENT_SCROLL_AREA);
        extractFromRaw(rawPacket, this);
    }

    // Create an instance from a raw packet
    private static void extractFromRaw(PUPRawPacket rawPacket, ScrollArea theArea) throws BiNuException {
        ByteBuf buf = null;

        try {
            theArea.rawPacketData = rawPacket.getBytes();

            // Copy used rawPacketData into a ByteBuf
            buf = MainPool.getByteBuffer();
            buf.initialise(theArea.rawPacketData);

            // Extract the data and initialize member variables
            buf.readBits(ID_OFFSET);
            theArea.iId = buf.readBits(ID_SIZE);
            // Always 0 for this segment type; makeRaw is given the type code and sub type, not a
            // dictionary id.
            theArea.dictionaryId = 0;
            theArea.iWidth = buf.readBits(WIDTH_SIZE);
            theArea.iHeight = buf.readBits(HEIGHT_SIZE);
            theArea.iMode =buf.readBits(MODE_SIZE);

            theArea.iHStepSize = buf.readBits(HORIZONTAL_STEP_SIZE);
            theArea.iVStepSize = buf.readBits(VERTICAL_STEP_SIZE);
            theArea.iNumSegs = buf.readBits(SEGMENT_COUNT_SIZE);
            theArea.iVirtualWidth = buf.readBits(VIRTUAL_WIDTH_SIZE);
            theArea.iVirtualHeight = buf.readBits(VIRTUAL_HEIGHT_SIZE);

            // a virtual height of zero means the height is unbound
            if(theArea.iVirtualHeight == 0) {
                // Height cannot be finalised while the content height is unbound.
                theArea.iHasVariableHeightChildren = true;
                theArea.iHeightFinalised = false;
            }
            // Consumes the child ids for iNumSegs entries right after the fixed fields.
            theArea.iSegs = Utilities.readSegmentList(theArea.iNumSegs, buf);

            theArea.setPacketCount(0);
        } catch (BiNuException ex) {
            // fix to ensure client does not crash if server sends a
            // segment with invalid encoded number of segments
            if (ex.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW) {

                // raise BiNuException code -48
                throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED , "ScrollArea.extractFromRaw");
            }
            else throw ex;
        }
        catch (OutOfMemoryError oom) {
            throw oom;
        }
        finally {
            MainPool.returnByteBuffer(buf);
        }
    }

    // Create a ScrollArea raw packet from the current bit iHead position in an instance of ByteBuf
    public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf buf, int len) throws BiNuException {

        PUPRawPacket retValue = null;

        // Returns null, without calling readBytes, when even the count cannot be read or when len
        // is short of the full length from calcLen.
        if(len >= MIN_BYTES_SEGMENT_COUNT) {
            try {
                int numberOfSegs = buf.peekBits(SEGMENT_COUNT_SIZE, SEGMENT_COUNT_OFFSET);

                // Calculate the number of bytes the data for this segment requires
                int dataBytes = calcLen(numberOfSegs);

                // if it takes up less than what is left then get the data and create the packet
                if( len >= dataBytes) {
                    // If we can use the packet, then get the id
                    int id = buf.peekBits(ID_SIZE, ID_OFFSET);

                    // Copy the data for this segment
                    byte[] copy = new byte[dataBytes];
                    // Copies exactly the computed length, so the buffer ends at the start of the
                    // next segment.
                    buf.readBytes(copy, dataBytes);

                    retValue = new PUPRawPacket();

                    // Create the packet
                    retValue.initialise(id, typeCode, subType, copy);
                }
            } catch (BiNuException ex) {
                // fix to ensure client does not crash if server sends a
                // segment with invalid encoded number of segments
                if (ex.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW) {

                    // raise BiNuException code -48
                    throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "ScrollArea.makeRaw");
                }
                else throw ex;
            }
        }

        return retValue;
    }

    // Predicates
    public boolean requiresScrollBar() {
        // An unbound (zero) virtual height always needs a bar; otherwise a bar is needed only when
        // the content is taller than the view.
        return (iVirtualHeight == 0) ? true : iHeight < iVirtualHeight;
    }

    public boolean usesSegment(int segId) {
        boolean retValue = false;

        if(Utilities.findSegmentIndex(segId, iSegs) != -1) {
            retValue = true;
        }
        return retValue;
    }

    private static int calcLen(int numberOfSegments) {

        // Fixed part of 108 bits plus 41 bits per child, rounded up to whole bytes. For example, 3
        // children give (108 + 123 + 7) >> 3 = 29 bytes, and 0 children give 14 bytes.
        int bits = BASE_SIZE_BITS + numberOfSegments * PUPPacket.COMPONENT_SEGMENT_SIZE_BITS;
        bits += 7;
        bits = bits >> 3;
        // rounded up to whole bytes
        return bits;
    }

}
