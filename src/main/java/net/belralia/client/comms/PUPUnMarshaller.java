/*
 * Decodes server-sent PUP packets from a bit-level ByteBuf into PUPCommsPacket objects taken from
 * MainPool, with one static method per packet kind. Each decoder first compares the bytes left in
 * the buffer with the length that kind needs, peeking ahead without consuming when that length
 * depends on a subtype or an embedded count. When too few bytes remain it reads nothing and
 * returns null; otherwise it reads the fields in wire order, the 4-bit type first, into the
 * packet's generic slots. Buffer underflow is rethrown as ERROR_PUP_UNMARSHAL_FAILED naming the
 * method, other codes pass through unchanged, and every method holds the class lock.
 */
package net.belralia.client.comms;

import net.belralia.client.Utilities;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public class PUPUnMarshaller
{
    /**
     * Minimum lengths in bytes for kinds whose size varies: a parameter command is 2 bytes unless
     * its subcommand is a set, which needs the 4 of PKT_MIN_LEN_SET_PARAMETER_CMD, and an
     * impression push has 3 fixed bytes before its text.
     */
    private static final int             PKT_MIN_LEN_PARAMETER_CMD            = 2;
    
    private static final int             PKT_MIN_LEN_IMPRESSION_PUSH          = 3;
    
    private static final int             PKT_MIN_LEN_SET_PARAMETER_CMD        = 4;
    
    /**
     * Fixed lengths in bytes, each matching the bits its decoder reads; for example a component
     * end is 4+3+12+5 = 24 bits = 3 bytes, and a reset is 4+1+3 = 8 bits = 1 byte.
     */
    private static final int             PKT_LEN_LOCATION_REQUEST             = 1;
    
    private static final int             PKT_LEN_PING_REPLY                   = 2;
    
    private static final int             PKT_LEN_RESET_CMD                    = 1;
    
    private static final int             PKT_LEN_SERVER_BANDWIDTH_PING        = 5;
    
    private static final int             PKT_LEN_STATS_CMD                    = 2;
    
    private static final int             PKT_LEN_STATUS_REQUEST               = 1;
    
    private static final int             PKT_LEN_COMPONENT_END                = 3;
    
    /**
     * Fixed part of a login reply: 128 bits of fields, the last 8 of which give the length of the
     * UTF-8 string that follows.
     */
    private static final int             PKT_LEN_LOGIN_REPLY                  = 16;
    
    /**
     * Width in bits of the leading type field; where a subtype is needed it is peeked at this bit
     * offset, straight after the type.
     */
    private static final int             TYPE_SIZE                            = 4;
    
    private static final int             ID_SIZE                              = 16;
    
    /**
     * Hands a packet back to MainPool under the same class lock that the decoders hold while they
     * take packets from it.
     */
    public static synchronized void returnPacket(PUPCommsPacket pupPacket)
    {
        MainPool.returnCommsPacket(pupPacket);
    }

    /**
     * Needs 3 bytes and reads a 4-bit type and then fields of 3, 12 and 5 bits into iInt0..iInt2,
     * which fills exactly 24 bits.
     */
    public static synchronized PUPCommsPacket unmarshalComponentEnd(ByteBuf bBuf) throws BiNuException
    {
        PUPCommsPacket aCommsPkt = null;
        
        try
        {
            if(bBuf.bytes() >= PKT_LEN_COMPONENT_END)
            {
                // A pool packet is taken only after the length check passes, so a short buffer
                // returns null without using one.
                aCommsPkt = MainPool.getCommsPacket();
                aCommsPkt.iType               = bBuf.readBits(TYPE_SIZE);
    			// This is to obtain the comms packet type.
    			aCommsPkt.iTypeCode			  = aCommsPkt.iType;
                aCommsPkt.iLen                = PKT_LEN_COMPONENT_END;
                aCommsPkt.iInt0               = bBuf.readBits(3);
                aCommsPkt.iInt1               = bBuf.readBits(12);
                aCommsPkt.iInt2               = bBuf.readBits(5);
            }
        }
        catch(BiNuException be)
        {
            // Underflow means the reads ran past the data, so it becomes a decode failure naming
            // this method; every decoder below does the same translation.
            if(be.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
            {
                throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "PUPUnMarshaller.unmarshalComponentEnd");
            }
            else
            {
                throw be;
            }
        }
        
        return aCommsPkt;
    }
    
    /**
     * Dispatches on the subtype that follows the 4-bit type, and each known subtype has its own
     * fixed length; an unknown subtype throws ERROR_INVALID_CONTROL_PACKET instead of returning
     * null.
     */
    public static synchronized PUPCommsPacket unmarshalControlInstruction(ByteBuf bBuf) throws BiNuException
    {
        PUPCommsPacket aCommsPkt = null;
        
        try
        {
            int iBytesLeft = bBuf.bytes();
            
            // The peek comes before any length check, so if peekBits underflows on an empty buffer
            // the catch below reports ERROR_PUP_UNMARSHAL_FAILED.
            switch(bBuf.peekBits(PUPPacket.SUB_TYPE_SIZE, TYPE_SIZE))
            {
                case PUPPacket.CTRL_PING_REPLY:
                    
                    if(iBytesLeft >= PKT_LEN_PING_REPLY)
                    {
                        aCommsPkt = MainPool.getCommsPacket();
                        aCommsPkt.iType               = bBuf.readBits(TYPE_SIZE);
                        aCommsPkt.iSubType            = bBuf.readBits(PUPPacket.SUB_TYPE_SIZE);
                        // This is to obtain the comms packet type.
                    	aCommsPkt.iTypeCode			  = aCommsPkt.iType;
                        aCommsPkt.iLen                = PKT_LEN_PING_REPLY;
                        // The 9-bit value ends the packet, which the check above requires to span
                        // 2 bytes.
                        aCommsPkt.iInt0               = bBuf.readBits(9);
                    }
                    
                    break;
                
                case PUPPacket.CTRL_SEND_LOCATION:
                    
                    if(iBytesLeft >= PKT_LEN_LOCATION_REQUEST)
                    {
                        aCommsPkt = MainPool.getCommsPacket();
                        aCommsPkt.iType               = bBuf.readBits(TYPE_SIZE);
                        aCommsPkt.iSubType            = bBuf.readBits(PUPPacket.SUB_TYPE_SIZE);
                        // A location request carries no data: only the type, the subtype and one
                        // spare bit are read, and no iInt field is set.
                        bBuf.readBits(1); // spare
                        // This is to obtain the comms packet type.
                    	aCommsPkt.iTypeCode			  = aCommsPkt.iType;
                        aCommsPkt.iLen                = PKT_LEN_LOCATION_REQUEST;
                    }
                    
                    break;
                
                case PUPPacket.CTRL_SEND_STATUS:
                    
                    if(iBytesLeft >= PKT_LEN_STATUS_REQUEST)
                    {
                        aCommsPkt = MainPool.getCommsPacket();
                        aCommsPkt.iType               = bBuf.readBits(TYPE_SIZE);
                        aCommsPkt.iSubType            = bBuf.readBits(PUPPacket.SUB_TYPE_SIZE);
                        bBuf.readBits(1); // spare
                        // This is to obtain the comms packet type.
                    	aCommsPkt.iTypeCode			  = aCommsPkt.iType;
                        aCommsPkt.iLen                = PKT_LEN_STATUS_REQUEST;
                    }
                    
                    break;
                
                case PUPPacket.CTRL_SERVER_BANDWIDTH_PING:
                    
                    if(iBytesLeft >= PKT_LEN_SERVER_BANDWIDTH_PING)
                    {
                        aCommsPkt = MainPool.getCommsPacket();
                        aCommsPkt.iType               = bBuf.readBits(TYPE_SIZE);
                        aCommsPkt.iSubType            = bBuf.readBits(PUPPacket.SUB_TYPE_SIZE);
                        // This is to obtain the comms packet type.
                    	aCommsPkt.iTypeCode			  = aCommsPkt.iType;
                        // After the spare bit a full 32-bit value goes into iInt0, which makes
                        // this the longest of the four control packets at 5 bytes.
                        bBuf.readBits(1); // spare
                        aCommsPkt.iLen                = PKT_LEN_SERVER_BANDWIDTH_PING;
                        aCommsPkt.iInt0               = bBuf.readBits(32);
                    }
                    
                    break;
                
                default:
                    throw new BiNuException(ErrorCodes.ERROR_INVALID_CONTROL_PACKET);
            }
        }
        catch(BiNuException be)
        {
            if(be.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
            {
                throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "PUPUnMarshaller.unmarshalControlInstruction");
            }
            else
            {
                throw be;
            }
        }
        
        return aCommsPkt;
    }
    
    /**
     * Variable length: 3 fixed bytes (a 4-bit type, a 12-bit iInt0 and an 8-bit count) followed by
     * that many bytes of UTF-8 text.
     */
    public static synchronized PUPCommsPacket unmarshalImpressionPush(ByteBuf bBuf) throws BiNuException
    {
        PUPCommsPacket aCommsPkt = null;
        
        try
        {
            int iBytesLeft = bBuf.bytes();
            
            if(iBytesLeft >= PKT_MIN_LEN_IMPRESSION_PUSH)
            {
                // Peeks the 8-bit count at bit offset 16, just after the type and the 12-bit
                // field, without consuming it; for example a count of 10 makes the packet 13
                // bytes, and with only 12 available the method returns null.
                int iPacketLen = PKT_MIN_LEN_IMPRESSION_PUSH + bBuf.peekBits(8, 16);
                
                if(iBytesLeft >= iPacketLen)
                {
                    aCommsPkt = MainPool.getCommsPacket();
                    aCommsPkt.iType               = bBuf.readBits(TYPE_SIZE);
                    // This is to obtain the comms packet type.
                	aCommsPkt.iTypeCode			  = aCommsPkt.iType;
                    // Unlike the fixed-length decoders, iLen here includes the text bytes.
                    aCommsPkt.iLen                = iPacketLen;
                    aCommsPkt.iInt0               = bBuf.readBits(12);
                    aCommsPkt.iInt1               = bBuf.readBits(8);
                    
                    // A zero count reads no text and leaves iStrings unassigned.
                    if(aCommsPkt.iInt1 > 0)
                    {
                        byte[] baStringBytes = new byte[aCommsPkt.iInt1];
                        bBuf.readBytes(baStringBytes, aCommsPkt.iInt1);
                        
                        aCommsPkt.iStrings = new String[]{Utilities.stringFromUTF8(baStringBytes)};
                    }
                }
            }
        }
        catch(BiNuException be)
        {
            if(be.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
            {
                throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "PUPUnMarshaller.unmarshalImpressionPush");
            }
            else
            {
                throw be;
            }
        }
        
        return aCommsPkt;
    }
    
    /**
     * The fixed 16 bytes are 4+4+4+4 bits, a 64-bit long, and then 16, 8, 16 and 8 bits, which
     * makes 128 bits in all; the last of these fields is the length of the trailing string.
     */
    public static synchronized PUPCommsPacket unmarshalLoginReply(ByteBuf bBuf) throws BiNuException
    {
        PUPCommsPacket aCommsPkt = null;
        
        try
        {
            
            int iBytesLeft = bBuf.bytes();
            
            if(iBytesLeft >= PKT_LEN_LOGIN_REPLY)
            {
                // The 16 fixed bytes and the string whose length they end with, whatever the result.
                int iPacketLen = bBuf.peekBits(8, 120);
                
                // Bit offset 120 is the 16th byte, the one read later into iInt2; for example a
                // value of 20 requires 36 bytes before anything is consumed.
                iPacketLen = iPacketLen + PKT_LEN_LOGIN_REPLY;
                
                if(iBytesLeft >= iPacketLen)
                {
                    aCommsPkt = MainPool.getCommsPacket();
                    aCommsPkt.iType               = bBuf.readBits(TYPE_SIZE);
                    // This is to obtain the comms packet type.
                	aCommsPkt.iTypeCode			= aCommsPkt.iType;
                    // iLen records only the fixed 16 bytes, and the string length stays in iInt2.
                    aCommsPkt.iLen                = PKT_LEN_LOGIN_REPLY;
                    aCommsPkt.iInt0               = bBuf.readBits(4);
                    aCommsPkt.iInt1               = bBuf.readBits(4);
                    bBuf.readBits(4); // spare
                    aCommsPkt.iLong0              = bBuf.readLong();
                    aCommsPkt.iInt5               = bBuf.readBits(16);
                    // The casts keep the low 8 and 16 bits, so a 16-bit value of 0x8000 or more
                    // becomes a negative short.
                    aCommsPkt.iByte0		        = (byte)bBuf.readBits(8);
                    aCommsPkt.iShort0             = (short)bBuf.readBits(16);
                    aCommsPkt.iInt2               = bBuf.readBits(8); // login string length
                    
                    if(aCommsPkt.iInt2 > 0)
                    {
                        byte[] baStringBytes = new byte[aCommsPkt.iInt2];
                        bBuf.readBytes(baStringBytes, aCommsPkt.iInt2);
                        
                        aCommsPkt.iStrings = new String[]{Utilities.stringFromUTF8(baStringBytes)};
                    }
                }
            }
            
        }
        catch(BiNuException be)
        {
            if(be.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
            {
                throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "PUPUnMarshaller.unmarshalLoginReply");
            }
            else
            {
                throw be;
            }
        }
        
        return aCommsPkt;
    }

    /**
     * The length depends on the subcommand peeked after the type: a set needs 4 bytes and adds a
     * 17-bit iInt3, giving 4+3+7+1+17 = 32 bits, while any other subcommand needs 2 bytes and
     * reads 15 bits.
     */
    public static synchronized PUPCommsPacket unmarshalParameterCommand(ByteBuf bBuf) throws BiNuException
    {
        
        PUPCommsPacket aCommsPkt = null;
        
        try
        {
            
            int iBytesLeft = bBuf.bytes();
            
            if(iBytesLeft >= PKT_MIN_LEN_PARAMETER_CMD)
            {
                int iSubCommand = bBuf.peekBits(PUPPacket.SUB_TYPE_SIZE, TYPE_SIZE);
                int iPacketLen = (iSubCommand == ClientEnumerations.PARAM_SUB_TYPE_SET) ? PKT_MIN_LEN_SET_PARAMETER_CMD : PKT_MIN_LEN_PARAMETER_CMD;
                
                if(iBytesLeft >= iPacketLen)
                {
                    aCommsPkt = MainPool.getCommsPacket();
                    aCommsPkt.iType               = bBuf.readBits(TYPE_SIZE);
                    // This is to obtain the comms packet type.
                	aCommsPkt.iTypeCode			  = aCommsPkt.iType;
                    aCommsPkt.iLen                = iPacketLen;
                    aCommsPkt.iInt0               = bBuf.readBits(3);
                    aCommsPkt.iInt1               = bBuf.readBits(7);
                    aCommsPkt.iInt2               = bBuf.readBits(1);
                    
                    // Only a set carries the 17-bit value, which matches the larger length chosen
                    // above.
                    if(iSubCommand == ClientEnumerations.PARAM_SUB_TYPE_SET)
                    {
                        aCommsPkt.iInt3           = bBuf.readBits(17);
                    }
                    
                }
            }
            
        }
        catch(BiNuException be)
        {
            if(be.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
            {
                throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "PUPUnMarshaller.unmarshalParameterCommand");
            }
            else
            {
                throw be;
            }
        }
        
        return aCommsPkt;
    }

    /**
     * One byte: after the type comes a flag bit stored inverted in iBool0, so a 0 bit gives true,
     * and then a 3-bit value in iInt0.
     */
    public static synchronized PUPCommsPacket unmarshalResetCommand(ByteBuf bBuf) throws BiNuException
    {
        
        PUPCommsPacket aCommsPkt = null;
        
        try
        {
            
            if(bBuf.bytes() >= PKT_LEN_RESET_CMD)
            {
                aCommsPkt = MainPool.getCommsPacket();
                aCommsPkt.iType               = bBuf.readBits(TYPE_SIZE);
                // This is to obtain the comms packet type.
                aCommsPkt.iTypeCode			  = aCommsPkt.iType;
                aCommsPkt.iLen                = PKT_LEN_RESET_CMD;
                aCommsPkt.iBool0              = (bBuf.readBits(1) == 0);
                aCommsPkt.iInt0               = bBuf.readBits(3);
            }
            
        }
        catch(BiNuException be)
        {
            if(be.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
            {
                throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "PUPUnMarshaller.unmarshalResetCommand");
            }
            else
            {
                throw be;
            }
        }
        
        return aCommsPkt;
    }

    /**
     * Requires 2 bytes, then reads the 4-bit type and a 7-bit value into iInt0.
     */
    public static synchronized PUPCommsPacket unmarshalStatsQuery(ByteBuf bBuf) throws BiNuException
    {
        
        PUPCommsPacket aCommsPkt = null;
        
        try
        {
            
            if(bBuf.bytes() >= PKT_LEN_STATS_CMD)
            {
                aCommsPkt = MainPool.getCommsPacket();
                aCommsPkt.iType               = bBuf.readBits(TYPE_SIZE);
                // This is to obtain the comms packet type.
                aCommsPkt.iTypeCode			  = aCommsPkt.iType;
                aCommsPkt.iLen                = PKT_LEN_STATS_CMD;
                aCommsPkt.iInt0               = bBuf.readBits(7);
            }
            
        }
        catch(BiNuException e)
        {
            if(e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW)
            {
                throw new BiNuException(ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "PUPUnMarshaller.unmarshalStatsQuery");
            }
            else
            {
                throw e;
            }
        }
        
        return aCommsPkt;
    }
}
