/*
 * Decodes a bit-packed external-application segment from a raw packet, and cuts such a segment out
 * of a byte stream into a new raw packet. Both paths use one layout: 7 skipped bits, a 12-bit id,
 * a 3-bit application type and a 10-bit byte count, followed by that many bytes of UTF-8 parameter
 * text.
 */
package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public class ExternalAppSegment extends SegmentBase
{
   // Class State
   public int iLength;
   public int iApplicationType;
   public String iParameter;

   // Class Invariants
   private static final int ID_OFFSET = 7;
   private static final int ID_SIZE = 12;

   private static final int APPLICATION_TYPE_SIZE = 3;

   /**
    * Bit offset of the length field: 7 + 12 + 3 = 22.
    */
   private static final int PARAMETER_LENGTH_OFFSET = (ID_OFFSET + ID_SIZE + APPLICATION_TYPE_SIZE);
   private static final int PARAMETER_LENGTH_SIZE = 10;

   /**
    * The four header fields total 7 + 12 + 3 + 10 = 32 bits, so this is 4 bytes, and the parameter
    * bytes that follow start on a byte boundary.
    */
   private static final int MIN_PKT_LENGTH_BYTES = ((PARAMETER_LENGTH_OFFSET + PARAMETER_LENGTH_SIZE) / 8) ;

   public ExternalAppSegment( PUPRawPacket aPacket ) throws BiNuException
   {
      super(ClientEnumerations.COMPONENT_EXTERNAL);
      extractFromRaw( aPacket, this );
   }

   private static void extractFromRaw( PUPRawPacket aPacket, ExternalAppSegment aSegment ) throws BiNuException
   {
      ByteBuf pBB = null;
      
      try
      {
         // The raw bytes are kept on the segment as well as being parsed.
         byte[] pData = aSegment.rawPacketData = aPacket.getBytes();
         
         // The buffer comes from a pool, and the finally block hands it back on every exit path,
         // exceptions included.
         pBB = MainPool.getByteBuffer();
         
         pBB.initialise( pData );
         
         // Extract the segment details.
         pBB.readBits( ID_OFFSET ); // SKIP.
         aSegment.iId = pBB.readBits( ID_SIZE );
         
         aSegment.iApplicationType = pBB.readBits( APPLICATION_TYPE_SIZE );
         
         // Ten bits cap the parameter at 1023 bytes.
         aSegment.iLength = pBB.readBits( PARAMETER_LENGTH_SIZE );
         
         // A zero count gives a null parameter.
         if( aSegment.iLength != 0 )
         {
            byte[] pTmp = new byte[aSegment.iLength];
            
            pBB.readBytes( pTmp, aSegment.iLength );
            
            // Decode the UTF-8 parameter.
            aSegment.iParameter = Utilities.stringFromUTF8( pTmp );
         }
         else
         {
            aSegment.iParameter = null;
         }
         aSegment.setPacketCount(0);
         
      }
      catch( BiNuException e)
      {
         // Running out of data here means the packet is shorter than its declared fields, so it is
         // reported as an unmarshal failure; other error codes pass through unchanged.
         if( e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW ) throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "ExternalAppSegment.extractFromRaw" );
         else throw e;
      }
      catch( OutOfMemoryError e )
      {
         throw e;
      }
      finally
      {
         MainPool.returnByteBuffer( pBB );
      }
   }

   public static PUPRawPacket makeRaw( int aTypeCode, int aSubType, ByteBuf aBB, int iSpace ) throws BiNuException
   {
      PUPRawPacket pRet = null;

      // Returns null without consuming anything when fewer than 4 bytes are available, or when the
      // whole segment does not fit in the space given.
      if( iSpace >= MIN_PKT_LENGTH_BYTES )
      {
         try
         {
            // Peeks the length field without advancing the stream, so that the whole segment,
            // header included, can be copied below; a length of 20 gives 24 bytes to copy.
            int iSegLength = aBB.peekBits( PARAMETER_LENGTH_SIZE, PARAMETER_LENGTH_OFFSET );

            iSegLength += MIN_PKT_LENGTH_BYTES;

            if( iSpace >= iSegLength )
            {
               // The id is also peeked before readBytes consumes the segment.
               int id = aBB.peekBits( ID_SIZE, ID_OFFSET );
               
               byte[] pData = new byte[iSegLength];

               aBB.readBytes( pData, iSegLength );

               pRet = new PUPRawPacket();

               pRet.initialise( id, aTypeCode, aSubType, pData );
            }
         }
         catch( BiNuException e)
         {
            if( e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW ) throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "ExternalAppSegment.makeRaw" );
            else throw e;
         }
      }
      return( pRet );
   }
}
