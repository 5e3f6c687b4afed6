/*
 * Decodes an image sequence packet: position, direction and a list of one-byte image references,
 * where an escape byte is followed by two inline bytes. The references and the inline bytes are
 * stored together in iImageIndices in stream order, and iLen is computed from the two counts in
 * the header.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

public class PUPImgSeqPacket extends PUPPacket
{
   
   protected static final int NUMBER_OF_GLYPH_REFS_SIZE = 7;
   protected static final int NUMBER_OF_INLINE_GLYPHS_SIZE = 7;
   protected static final int DIRECTION_SIZE   = 1;
   protected static final int MIN_PKT_LENGTH_BYTES = 6;
   protected static final int INLINE_GLYPH_LENGTH_BYTES = 2;


   public      int      iX;
   public      int      iY;
   public      int      iNum;
   public      boolean  iIsHorizontal;
   public      byte[]   iImageIndices;
   
   public static int calcLen( int numImages, int numGlyphs )
   {
      // The header is 4 + 3 + 11 + 11 + 7 + 7 + 1 = 44 bits; 4 references and 1 inline glyph give
      // (44 + 32 + 16 + 7) >> 3 = 12 bytes.
      return (   ( 4 + 3 + 11 +  
         11 + NUMBER_OF_GLYPH_REFS_SIZE  + NUMBER_OF_INLINE_GLYPHS_SIZE  + DIRECTION_SIZE ) + 
         (numImages * 8   ) + 
         (numGlyphs * 16 ) + 7 ) >> 3;
   }
 
   public void initialise( ByteBuf aBuf )  throws BiNuException   
   {
	   
		try
		{
	
		  iTypeCode   = aBuf.readBits( TYPE_SIZE );
		  iSubType    = aBuf.readBits( SUB_TYPE_SIZE );
		  iX          = aBuf.readBits( OLD_COORD_SIZE );
		  iY          = aBuf.readBits( OLD_COORD_SIZE );
		  iNum        = aBuf.readBits( NUMBER_OF_GLYPH_REFS_SIZE );
		  int numInlineGlyphs = aBuf.readBits( NUMBER_OF_INLINE_GLYPHS_SIZE );
		  iIsHorizontal = (  aBuf.readBits( DIRECTION_SIZE ) != 0 );
	
		  iImageIndices = new byte[iNum + numInlineGlyphs * 2];
		  int j = 0;
	
		  for ( int i = 0 ; i < iNum ; ++i )
		  {
			 byte index = aBuf.readBitsAsByte( 8 );
			 iImageIndices[j++] = index;
	
			 // An all-ones byte equals -1 and marks an escape followed by two inline bytes.
			 if ( index == -1 || index == 255 )
			 {
				iImageIndices[ j++ ] = aBuf.readBitsAsByte( 8 );
				iImageIndices[ j++ ] = aBuf.readBitsAsByte( 8 );
			 }
		  }
	
		  iLen = calcLen( iNum, numInlineGlyphs );

		}
		catch (BiNuException eBiNu)
		{
			if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
				throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "ImageSequencePacket.initialise" );
			else
				throw eBiNu;
		}  	    
   }

   public void reset()
   {
      iImageIndices = null;
   }
}
