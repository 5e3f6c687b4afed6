package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * Bit layout: 7 skipped, 12 id, 1 orientation, 12 + 3 dimensions, 13 thumb position, 12 thumb size
 * and 7 packet count. That is 67 bits, rounded up to the 9 bytes of MIN_PKT_LENGTH_BYTES.
 */
public class ScrollBar extends SegmentBase {

    // Constants defining the sizes and offsets of the fixed size fields
    private static final int ID_OFFSET = 7;
    private static final int ID_SIZE  = 12;
    private static final int SHORT_DIMENSION_SIZE = 3;
    private static final int LONG_DIMENSION_SIZE  = 12;
    // you need to do this because the thumb position might be negative
    private static final int THUMB_POSITION_SIZE  = -13;
    private static final int THUMB_SIZE_SIZE     = 12;
    private static final int CHILD_PACKET_COUNT_SIZE = 7;

    // Minimum packet length
    private static final int MIN_PKT_LENGTH_BYTES = 9;

    // Data send by the server
    public  int iThumbPos;
    public  int iThumbSize;
    public  boolean iIsHorizontal;

    // Construct instance from a raw packet extracted from a screen build
    public ScrollBar(PUPRawPacket rawPacket) throws BiNuException {
        super(ClientEnumerations.COMPONENT_SCROLL_BAR);
        extractFromRaw(rawPacket, this);
    }

    // Create an instance from a raw packet
    private static void extractFromRaw(PUPRawPacket rawPacket, ScrollBar theBar) throws BiNuException {

        ByteBuf buf = null;
        try {
            theBar.rawPacketData = rawPacket.getBytes();

            // Copy used rawPacketData into a ByteBuf
            buf = MainPool.getByteBuffer();
            buf.initialise(theBar.rawPacketData);

            // Extract the data and initialize member variables
            buf.readBits(ID_OFFSET);
            theBar.iId = buf.readBits(ID_SIZE);

            // Orientation decides which dimension gets the 12-bit long field and which gets the
            // 3-bit short field.
            theBar.iIsHorizontal = (buf.readBits(1) == 1);
            if(theBar.iIsHorizontal) {
                theBar.iWidth = buf.readBits(LONG_DIMENSION_SIZE);
                theBar.iHeight = buf.readBits(SHORT_DIMENSION_SIZE);
            }
            else {
                theBar.iWidth = buf.readBits(SHORT_DIMENSION_SIZE);
                theBar.iHeight = buf.readBits(LONG_DIMENSION_SIZE);
            }
            theBar.iThumbPos = buf.readBits(THUMB_POSITION_SIZE);
            theBar.iThumbSize = buf.readBits(THUMB_SIZE_SIZE);
            // Unlike the other segments here, the child packet count is taken from the data rather
            // than set to 0.
            theBar.setPacketCount(buf.readBits(CHILD_PACKET_COUNT_SIZE));

        } catch (BiNuException ex) {

            // fix to ensure client does not crash if server sends a
            // segment with invalid encoded int length size
            if (ex.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW) {

                // raise BiNuException code -48
                throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED , "ScrollBar.extractFromRaw");
            }
            throw ex;
        }
        catch (OutOfMemoryError oom) {
            throw oom;
        }
        finally {
            MainPool.returnByteBuffer(buf);
        }
    }

    // Create a ScrollBar raw packet from the current bit iHead position in an instance of ByteBuf
    public static PUPRawPacket makeRaw(int typeCode, int subType, ByteBuf buf, int len) throws BiNuException {

        PUPRawPacket retValue = null;

        if(len >= MIN_PKT_LENGTH_BYTES) {

            try {
                // Read the segment id from the bit buffer
                int id = buf.peekBits(ID_SIZE, ID_OFFSET);

                // Copy minimum length bytes from this segment
                byte[] copy = new byte[MIN_PKT_LENGTH_BYTES];
                // Copies exactly 9 bytes. With fewer available, null is returned and nothing is
                // read.
                buf.readBytes(copy, MIN_PKT_LENGTH_BYTES);

                // Create a PUPRawPacket using the copied data
                retValue = new PUPRawPacket();
                retValue.initialise(id, typeCode, subType, copy);

            } catch (BiNuException ex) {

                // fix to ensure client does not crash if server sends a
                // segment with invalid encoded int length size
                if (ex.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW) {
                    throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED , "ScrollBar.makeRaw");
                }
                else throw ex;
            }
        }

        return retValue;
    }

}
