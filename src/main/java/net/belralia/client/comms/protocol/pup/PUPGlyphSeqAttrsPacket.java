/*
 * Handles glyph sequence attribute packets, which are always 6 bytes long. makeRaw copies those
 * bytes into a PUPRawPacket once all of them are available and returns null before that.
 * initialise later decodes the raw bytes into position, increment, direction and colour. It does
 * this through a ByteBuf borrowed from MainPool and gives the buffer back to the pool whether or
 * not decoding fails.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

public class PUPGlyphSeqAttrsPacket extends PUPPacket
{
   
   protected static final int INCREMENT_SIZE   = 6;
   protected static final int DIRECTION_SIZE   = 1;
   /**
    * Declared in this class, so reads here use 3 bits per colour component even if a superclass
    * has its own COLOUR_SIZE.
    */
   protected static final int COLOUR_SIZE      = 3;
   protected static final int MIN_PKT_LENGTH_BYTES = 6;

   public      int      iX;
   public      int      iY;
   public      int      iIncr;
   public      boolean  iIsHorizontal;
   public      int      iColor;

   public static PUPRawPacket makeRaw( int aTypeCode, int aSubType, ByteBuf aBuf, int aAvailable ) throws BiNuException
   {

      boolean tooBigData = true;
      PUPRawPacket ret = null;

      try
      {
         
         if( aAvailable >= MIN_PKT_LENGTH_BYTES )
            tooBigData = false;

         if( !tooBigData )
         {
            byte[] tmpArray = new byte[MIN_PKT_LENGTH_BYTES];

            aBuf.readBytes( tmpArray, tmpArray.length );
            
            ret  = new PUPRawPacket();

            ret.initialise( aTypeCode, aSubType, tmpArray );
         }

      }
      catch (BiNuException eBiNu)
      {
         if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
            throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "GlyphAttributesPacket.makeRaw" );
         else
            throw eBiNu;
      }
      
      return ret;    
  }

   public void initialise( PUPRawPacket aPkt )  throws BiNuException  
   {
      
      ByteBuf buff = MainPool.getByteBuffer();

      try
      {

         buff.initialise( aPkt.getBytes() );

         iTypeCode      = buff.readBits( TYPE_SIZE );
         iSubType       = buff.readBits( SUB_TYPE_SIZE );
         iX             = buff.readBits( OLD_COORD_SIZE );
         iY             = buff.readBits( OLD_COORD_SIZE );
         iIncr          = buff.readBits( INCREMENT_SIZE );
         // Any nonzero direction bit means horizontal.
         iIsHorizontal  = ( buff.readBitsAsByte( DIRECTION_SIZE ) != 0 );
         iColor         = Utilities.makeColor( buff.readBitsAsByte( COLOUR_SIZE ), buff.readBitsAsByte( COLOUR_SIZE ), buff.readBitsAsByte( COLOUR_SIZE ) );

         // The length is fixed and does not depend on the decoded values.
         iLen = MIN_PKT_LENGTH_BYTES;
      }
      catch (BiNuException eBiNu)
      {
         if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
            throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "GlyphAttributesPacket.initialise" );
         else
            throw eBiNu;
      }
      catch ( OutOfMemoryError eOOM )
      {
         throw eOOM;
      }
      finally
      {
         // Runs on every exit, so the pooled buffer is returned even when an error is rethrown.
         MainPool.returnByteBuffer( buff );
      }

   }

   /**
    * Nothing to clear, since initialise overwrites every field.
    */
   public void reset(){};

}
