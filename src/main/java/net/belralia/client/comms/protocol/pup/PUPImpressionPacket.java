/*
 * Decodes an impression packet: type, sub type, id, a back-request flag, an expires-on-use flag
 * and a list of segments. The public constructor decodes from the buffer at once. makeRaw instead
 * reads the id and the segment count and returns null until the whole packet is available. It then
 * copies the packet's bytes, together with the id, type code and sub type, into a PUPRawPacket for
 * later decoding. Buffer underflow is rethrown as an unmarshal failure.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

public class PUPImpressionPacket extends PUPPacket
{
   /**
    * The fixed part in bits: 4 + 3 + 12 + 1 + 1 + 7 = 28, ending with the segment count.
    */
   private static final int BASE_SIZE_BITS             =   4 + 3 + 12 + 1 + 1 + 7;
   /**
    * Four bytes are 32 bits, enough to cover everything up to the end of the segment count at bit
    * 28.
    */
   private static final int MIN_BYTES_SEGMENT_COUNT    =   4;
   protected static final int SEGMENT_COUNT_SIZE        =   7;

   protected static final int EXPIRY_FLAG_SIZE         =   1;
   protected static final int BACK_REQUEST_FLAG_SIZE   =   1;                                          // must be one bit
   /**
    * 4 + 3 + 12 + 1 + 1 = 21, so the count follows the type, sub type, id and both flags.
    */
   protected static final int SEGMENT_COUNT_OFFSET     =   4 + 3 + 12 + BACK_REQUEST_FLAG_SIZE + EXPIRY_FLAG_SIZE;   
   protected static final int ID_OFFSET                =   4 + 3;   

   public      boolean     iIsBackRequest;
   public      boolean     iExpiresOnUse;
   public      int[]       iSegs;

   private static int calcLen( int numSegs )
   {
      // With no segments this is (28 + 7) >> 3 = 4 bytes.
      return (BASE_SIZE_BITS + (numSegs * COMPONENT_SEGMENT_SIZE_BITS) + 7 ) >> 3;
   }

   public PUPImpressionPacket( ByteBuf aBuf) throws BiNuException
   {
      extract( aBuf );
   }

   private void extract( ByteBuf aBuf) throws BiNuException 
   {
	   
	   try
	   {
		  iTypeCode = aBuf.readBits( TYPE_SIZE );
	
		  iSubType = aBuf.readBits( SUB_TYPE_SIZE );
	
		  iId = aBuf.readBits( ID_SIZE );
		  iIsBackRequest = ( aBuf.readBits( BACK_REQUEST_FLAG_SIZE ) == 1 );
		  iExpiresOnUse  = ( aBuf.readBits( EXPIRY_FLAG_SIZE )       == 1 );
	
		  int numSegs = aBuf.readBits( SEGMENT_COUNT_SIZE );
	
		  // numSegs comes from a 7-bit field, so it is at most 127.
		  iSegs = Utilities.readSegmentList( numSegs, aBuf );
	
		  iLen = calcLen( numSegs ); 
		  
	   }
		catch (BiNuException eBiNu)
		{
			if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
				throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "ImpressionPacket.extract" );
			else
				throw eBiNu;
		}
	    
   }

   public static PUPRawPacket makeRaw( int aTypeCode, int aSubType, ByteBuf aBuf, int aAvailable ) throws BiNuException
   {

      boolean tooBigData = true;

      PUPRawPacket ret = null;

      //
      // Really we need to read to array the full length and then read that array
      // however we just want to optimise the dynamic memory taken.
      //

      if(aAvailable >= MIN_BYTES_SEGMENT_COUNT)
         tooBigData = false;

      try
      {
   
         int expectedLen = 0;
         int numSegs;
         int segId = 0;
         if( tooBigData == false )
         {
            // The peeked id is passed to the raw packet together with the type code and sub type.
            segId = aBuf.peekBits( ID_SIZE, ID_OFFSET );
            numSegs = aBuf.peekBits( SEGMENT_COUNT_SIZE, SEGMENT_COUNT_OFFSET );
            expectedLen =  calcLen( numSegs );
            tooBigData = (aAvailable < expectedLen);
         }

         if( !tooBigData )
         {
            // Whenever this branch runs, calcLen has set expectedLen in the block above.
            byte[] tmpArray = new byte[ expectedLen ];

            aBuf.readBytes( tmpArray, tmpArray.length );
            
            ret  = new PUPRawPacket();

            ret.initialise( segId, aTypeCode, aSubType, tmpArray );
         }

      }
      catch (BiNuException eBiNu)
      {
         if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
            throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "ImpressionPacket.makeRaw" );
         else
            throw eBiNu;
      }
      
      return ret;  
      
   }
}
